/*
 * Keeps flavor rows in the flavor table, including price and the flavor_min and flavor_max limits.
 * Every method opens a fresh handle through the helper and closes it before returning, so no call
 * depends on another. insert takes the seven fields as separate arguments rather than a model
 * object. select turns the matching rows into Flavor objects, and delete removes rows by filter.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.Flavor;

public class flavorRepository {

    private SQLHelper helper;

    public flavorRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * CONFLICT_REPLACE turns a second insert with the same key into an overwrite, so re-importing
     * a flavor list updates the rows instead of failing. Returns the rowid, or -1 on error.
     */
    public Long insert (int flavorId, String flavorDescription, String flavorSituation, String flavorType, Double flavorPrice, Integer flavor_min, Integer flavor_max){

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("flavorId", flavorId);
        contentValues.put("flavorDescription", flavorDescription);
        contentValues.put("flavorSituation", flavorSituation);
        contentValues.put("flavorType", flavorType);
        contentValues.put("flavorPrice", flavorPrice);
        contentValues.put("flavor_min", flavor_min);
        contentValues.put("flavor_max", flavor_max);
        Long id =  db.insertWithOnConflict("flavor", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * Arguments go unchanged to SQLiteDatabase.query over all columns. A null whereClause returns
     * every flavor, and an empty list comes back when no row matches.
     */
    public ArrayList<Flavor> select(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("flavor", new String[]{"*"}, whereClause, whereArgs, groupBy, having, orderBy, limit);

        ArrayList<Flavor> flavor = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {

            do {
                int flavorId = cursor.getInt(cursor.getColumnIndex("flavorId"));
                String flavorDescription = cursor.getString(cursor.getColumnIndex("flavorDescription"));
                String flavorSituation = cursor.getString(cursor.getColumnIndex("flavorSituation"));
                String flavorType = cursor.getString(cursor.getColumnIndex("flavorType"));
                Double flavorPrice = cursor.getDouble(cursor.getColumnIndex("flavorPrice"));
                // flavor_min and flavor_max are never null here, because getInt returns a
                // primitive int that is then boxed.
                Integer flavor_min = cursor.getInt(cursor.getColumnIndex("flavor_min"));
                Integer flavor_max = cursor.getInt(cursor.getColumnIndex("flavor_max"));

                // Flavor's constructor takes the price before the type, which is the reverse of
                // insert's parameter order.
                flavor.add(new Flavor(flavorId, flavorDescription, flavorSituation, flavorPrice, flavorType, flavor_min, flavor_max));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return flavor;
    }

    /**
     * A null whereClause clears the whole table.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("flavor",whereClause,args);
        db.close();
    }

}
