/*
 * Stores links between otherId and productId in productOther, either one pair at a time through
 * insert or as a list through insertBatch, and returns them as a JSONArray. Each method opens its
 * own database and closes it before returning.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class productOtherRepository {
    private SQLHelper helper;
    public productOtherRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    /**
     * Note the parameter order: otherId comes first, then productId. CONFLICT_REPLACE replaces a
     * clashing row.
     */
    public Long insert(int otherId,int productId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("otherId", otherId);
        values.put("productId", productId);
        Long n = db.insertWithOnConflict("productOther", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    // Each entry holds the product id at index 0 and the other id at index 1
    public void insertBatch(ArrayList<ArrayList> list) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            for (int i = 0; i < list.size(); ++i) {
                ArrayList arr = list.get(i);
                ContentValues values = new ContentValues();
                // Index 1 goes to otherId and index 0 to productId. Elements must be Integer: any
                // other type throws ClassCastException, and the finally block then rolls back the
                // whole batch.
                values.put("otherId", (Integer) arr.get(1));
                values.put("productId", (Integer) arr.get(0));
                sqLiteDatabase.insertWithOnConflict("productOther", null,values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // This is reached only if every row was inserted, so endTransaction commits the batch;
            // otherwise the batch is discarded.
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }
    }
    /**
     * Each JSON object holds otherId and productId from one row. A null selection returns every
     * pair, and no match gives an empty array.
     */
    public JSONArray selectJSON(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("productOther", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int otherId = c.getInt(c.getColumnIndex("otherId"));
                    int productId = c.getInt(c.getColumnIndex("productId"));

                    jObj = new JSONObject();
                    jObj.put("otherId", otherId);
                    jObj.put("productId", productId);

                    jArray.put(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();

        db.close();
        return jArray;
    }

    /**
     * A null selection deletes all pairs.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("productOther", selection, args);

        db.close();
    }

}
