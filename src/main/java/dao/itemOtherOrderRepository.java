/*
 * Records which extra, identified by ouiId, is attached to which order item in the itemOtherOrder
 * table, and returns query results as a JSON array instead of model objects. Each method opens a
 * handle through the helper and closes it before returning. insert adds one link, select lists
 * matching links as JSON objects, and delete removes links by filter.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class itemOtherOrderRepository {

    private SQLHelper helper;

    public itemOtherOrderRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * itemId is a Long because it takes the rowid an item insert returns. With CONFLICT_REPLACE, a
     * clashing row is overwritten. Returns the new rowid, or -1 on failure.
     */
    public Long insert (Long itemId,int ouiId){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("itemId",itemId);
        contentValues.put("ouiId",ouiId);
        Long id =  db.insertWithOnConflict("itemOtherOrder", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * Each row becomes {"itemOtherOrderId":..,"itemId":..,"ouiId":..}, e.g.
     * {"itemOtherOrderId":1,"itemId":7,"ouiId":3}. A null whereClause lists every link, and no
     * match gives an empty array.
     */
    public JSONArray select(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("itemOtherOrder", new String[]{"*"}, whereClause, whereArgs, groupBy, having, orderBy, limit);

        JSONArray itemOtherOrder = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    int itemOtherOrderId = cursor.getInt(cursor.getColumnIndex("itemOtherOrderId"));
                    int itemId = cursor.getInt(cursor.getColumnIndex("itemId"));
                    int ouiId = cursor.getInt(cursor.getColumnIndex("ouiId"));
                    JSONObject item = new JSONObject();
                    item.put("itemOtherOrderId",itemOtherOrderId);
                    item.put("itemId",itemId);
                    item.put("ouiId",ouiId);
                    itemOtherOrder.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return itemOtherOrder;
    }

    /**
     * A null whereClause removes every link.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("itemOtherOrder",whereClause,args);
        db.close();
    }
}
