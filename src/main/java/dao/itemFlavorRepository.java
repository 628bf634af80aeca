/*
 * Links order items to flavors through the itemFlavor table, each link carrying a piece number and
 * notes. Each method opens and closes its own handle through the helper. insert writes one
 * itemFlavor, select reads matching rows back into itemFlavor objects, and delete removes links by
 * filter.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.itemFlavor;

public class itemFlavorRepository {

    private SQLHelper helper;

    public itemFlavorRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * itemFlavorId is not written, so the table assigns it. With CONFLICT_REPLACE, a clash on a
     * unique key overwrites the old link. Returns the rowid, or -1 on error.
     */
    public Long insert (itemFlavor itemFlavor){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("itemId",itemFlavor.getItemId());
        contentValues.put("flavorId",itemFlavor.getFlavorId());
        contentValues.put("piece",itemFlavor.getPiece());
        contentValues.put("notes",itemFlavor.getNotes());
        Long id =  db.insertWithOnConflict("itemFlavor", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * Arguments go straight to SQLiteDatabase.query over all columns. A null whereClause returns
     * every link, and no match gives an empty list.
     */
    public ArrayList<itemFlavor> select(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("itemFlavor", new String[]{"*"}, whereClause, whereArgs, groupBy, having, orderBy, limit);

        ArrayList<itemFlavor> itemFlavor = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {

            // getColumnIndexOrThrow raises IllegalArgumentException when a column is missing. The
            // catch covers the whole loop, so rows read before the failure are kept and the rest
            // are skipped.
            try {
                do {
                    int itemFlavorId = cursor.getInt(cursor.getColumnIndexOrThrow("itemFlavorId"));
                    int itemId = cursor.getInt(cursor.getColumnIndexOrThrow("itemId"));
                    int flavorId = cursor.getInt(cursor.getColumnIndexOrThrow("flavorId"));
                    int piece = cursor.getInt(cursor.getColumnIndexOrThrow("piece"));
                    String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));


                    itemFlavor.add(new itemFlavor(itemFlavorId, itemId, flavorId, piece, notes));
                } while (cursor.moveToNext());
                cursor.close();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        db.close();

        return itemFlavor;
    }

    /**
     * A null whereClause deletes every link.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("itemFlavor",whereClause,args);
        db.close();
    }
}
