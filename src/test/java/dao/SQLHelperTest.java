/*
 * Checks that SQLHelper brings a database of any older version to the same columns as a newly
 * created one, and that itemOtherOrderRepository reads back a row it inserted. For each version
 * from 1 to 18, the test builds that version's schema from SCHEMA and stores the version number.
 * It then opens the database through SQLHelper so that the upgrade runs, and compares each table's
 * column names, types and primary-key positions with those of a fresh database.
 * columnsAfterOpening deletes the database after reading it, so every pass starts empty.
 */
package dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SQLHelperTest {

    /** "version table columns": the columns a table took at that version (from the update steps). */
    private static final String[] SCHEMA = {
            "1 tableOrder orderId INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, device TEXT, frn_codigo INTEGER, tableNumber INTEGER, send INTEGER, confirmed INTEGER",
            "6 tableOrder syncroId TEXT", "13 tableOrder fractionate TEXT", "15 tableOrder obs TEXT",
            "1 item itemId INTEGER PRIMARY KEY AUTOINCREMENT, orderId INTEGER, prodId INTEGER, prodCode TEXT, prodName TEXT, quantity REAL, card INTEGER, notes TEXT, confirmed TEXT",
            "9 item notesOther TEXT", "16 item vunit REAL",
            "1 product productId INTEGER PRIMARY KEY, name TEXT, price REAL, productCode TEXT, confirmation TEXT",
            "2 product productFlavor TEXT", "8 product qtdflavor INTEGER", "9 product qtdFlavorMax INTEGER",
            "13 product prd_frac TEXT", "14 product prd_festival TEXT", "18 product prd_prodfestival INTEGER",
            "2 flavor flavorId INTEGER PRIMARY KEY, flavorDescription TEXT, flavorSituation TEXT",
            "5 flavor productId INTEGER", "9 flavor flavorType TEXT, flavorPrice REAL",
            "18 flavor flavor_min INTEGER, flavor_max INTEGER",
            "2 itemFlavor itemFlavorId INTEGER PRIMARY KEY AUTOINCREMENT, itemId INTEGER, flavorId INTEGER, piece INTEGER, notes TEXT",
            "3 prodDayWeek prodDayId INTEGER PRIMARY KEY AUTOINCREMENT, productId INTEGER, startTime TEXT, endTime TEXT, day TEXT, sequence INTEGER",
            "4 prodFlavor productId INTEGER, flavorId INTEGER, PRIMARY KEY (productId, flavorId)",
            "9 others otherId INTEGER PRIMARY KEY, otherDesc TEXT, othermin INTEGER, othermax INTEGER",
            "17 others otherstatus TEXT",
            "9 productOther otherId INTEGER, productId INTEGER",
            "9 otherItem ouiId INTEGER PRIMARY KEY, ouiDesc TEXT, otherId INTEGER, ouiPrice REAL",
            "17 otherItem ouistatus TEXT",
            "9 itemOtherOrder itemOtherOrderId INTEGER PRIMARY KEY AUTOINCREMENT, itemId INTEGER, ouiId INTEGER",
            "10 waiter waiterId INTEGER PRIMARY KEY, waiterName TEXT", "12 waiter waiterPassword TEXT",
            "11 clientCard card INTEGER PRIMARY KEY, client INTEGER, clientName TEXT, clientDocument TEXT, clientEmail TEXT, clientGender TEXT, clientTel TEXT",
    };

    @Test
    public void everyOldVersionUpgradesToTheColumnsOfAFreshDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, TreeSet<String>> fresh = columnsAfterOpening(context);
        // Versions 1 to 18 cover every version below the 19 that SQLHelper must open at.
        for (int version = 1; version <= 18; version++) {
            Map<String, String> tables = new LinkedHashMap<>();
            for (String row : SCHEMA) {
                // The limit of 3 keeps the column list whole, commas and spaces included.
                String[] part = row.split(" ", 3);
                // Rows at or below the version are merged per table in SCHEMA order; for version
                // 9, item gets its version-1 columns plus notesOther.
                if (Integer.parseInt(part[0]) <= version) tables.merge(part[1], part[2], (a, b) -> a + ", " + b);
            }
            // The name must match the file SQLHelper opens, so that the upgrade runs on this
            // database.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DraraVia"), null);
            for (Map.Entry<String, String> table : tables.entrySet()) {
                old.execSQL("CREATE TABLE " + table.getKey() + " (" + table.getValue() + ")");
            }
            // A product row is present so that the upgrade steps run against a table that holds
            // data, not only against empty tables.
            old.execSQL("INSERT INTO product (productId, name) VALUES (1, 'beer')");
            // setVersion writes user_version, which SQLiteOpenHelper compares with its own version
            // to decide that onUpgrade must run from this one.
            old.setVersion(version);
            old.close();
            Map<String, TreeSet<String>> upgraded = columnsAfterOpening(context);
            // Only tables of the fresh database are compared: one missing after the upgrade gives
            // null and fails, while an extra one is not checked.
            for (String table : fresh.keySet()) {
                assertEquals("from " + version + ": " + table, fresh.get(table), upgraded.get(table));
            }
        }
    }

    @Test
    public void itemOtherOrderSelectReadsBackTheRow() throws Exception {
        itemOtherOrderRepository repository = new itemOtherOrderRepository(RuntimeEnvironment.getApplication());
        // The row is inserted with itemId 5 and ouiId 4, as the reads below confirm.
        long id = repository.insert(5L, 4);
        JSONObject row = repository.select(null, null, null, null, null, null).getJSONObject(0);
        assertEquals(id, row.getLong("itemOtherOrderId"));
        assertEquals(5, row.getInt("itemId"));
        assertEquals(4, row.getInt("ouiId"));
    }

    /** Opens the database through SQLHelper (create or upgrade), then deletes it: table -> "name type pk". */
    private static Map<String, TreeSet<String>> columnsAfterOpening(Context context) {
        SQLHelper helper = new SQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Creating and upgrading must both end at version 19.
        assertEquals(19, db.getVersion());
        Map<String, TreeSet<String>> columns = new TreeMap<>();
        // Internal sqlite tables and android_metadata are left out of the comparison.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null);
        while (tables.moveToNext()) {
            TreeSet<String> set = new TreeSet<>();
            Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) set.add(info.getString(1) + " " + info.getString(2) + " " + info.getInt(5));
            info.close();
            columns.put(tables.getString(0), set);
        }
        tables.close();
        helper.close();
        // Deleting the file lets the next old schema be created from empty.
        context.deleteDatabase("DraraVia");
        return columns;
    }
}
