/*
 * Copies rows of the otherItem table to and from OtherItem objects. insert writes one item,
 * insertBatch writes a list inside one transaction, and select and delete pass SQLiteDatabase
 * query arguments straight through. Each call opens and closes its own database.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.OtherItem;

public class otherItemRepository {
    private SQLHelper helper;
    public otherItemRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    public Long insert(OtherItem otherItem) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ouiId", otherItem.getOuiId());
        values.put("ouiDesc", otherItem.getOuiDesc());
        values.put("otherId", otherItem.getOtherId());
        values.put("ouiPrice", otherItem.getOuiPrice());
        values.put("ouistatus", otherItem.getOuistatus());
        // CONFLICT_REPLACE replaces an existing row that clashes on a unique key instead of
        // failing. Inserting the same item again overwrites it.
        Long n = db.insertWithOnConflict("otherItem", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * All rows go in one transaction. If any insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back the whole list. An empty list commits nothing. As in insert, a
     * row that clashes on a unique key replaces the stored one.
     */
    public void insertBatch(ArrayList<OtherItem> list) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            for (int i = 0; i < list.size(); ++i) {
                ContentValues values = new ContentValues();
                values.put("ouiId", list.get(i).getOuiId());
                values.put("ouiDesc", list.get(i).getOuiDesc());
                values.put("otherId", list.get(i).getOtherId());
                values.put("ouiPrice", list.get(i).getOuiPrice());
                values.put("ouistatus", list.get(i).getOuistatus());
                sqLiteDatabase.insertWithOnConflict("otherItem", null,values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            // This runs even after an exception, so the transaction is always ended and the
            // database closed.
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }
    }
    /**
     * All columns are fetched and mapped by name. A null selection returns every row, and the list
     * is empty rather than null when nothing matches.
     */
    public ArrayList<OtherItem> select(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("otherItem", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        ArrayList<OtherItem> list = new ArrayList<OtherItem>();

        if (c != null && c.moveToFirst()) {
            do {
                int ouiId = c.getInt(c.getColumnIndex("ouiId"));
                String ouiDesc = c.getString(c.getColumnIndex("ouiDesc"));
                int otherId = c.getInt(c.getColumnIndex("otherId"));
                Double price = c.getDouble(c.getColumnIndex("ouiPrice"));
                String ouiStatus = c.getString(c.getColumnIndex("ouistatus"));
                list.add(new OtherItem(ouiId, ouiDesc, otherId, price, ouiStatus));
            } while (c.moveToNext());
        }
        c.close();

        db.close();
        return list;
    }
    /**
     * A null selection deletes every row in otherItem.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("otherItem", selection, args);

        db.close();
    }
}
