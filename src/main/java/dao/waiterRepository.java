/*
 * Stores waiter id, name and password rows in the waiter table and returns them as a JSONArray.
 * insert writes or replaces one waiter, select reads matching rows, and delete removes them. Each
 * call opens and closes its own database.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class waiterRepository {
    private SQLHelper helper;
    public waiterRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    /**
     * CONFLICT_REPLACE replaces a waiter row that clashes on a unique key, so sending the same
     * waiter again overwrites name and password.
     */
    public Long insert(int id, String name, String password){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("waiterId", id);
        values.put("waiterName", name);
        values.put("waiterPassword", password);

        Long n = db.insertWithOnConflict("waiter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * Each JSON object holds waiterId, waiterName and waiterPassword exactly as stored. A null
     * selection returns all waiters, and no match gives an empty array.
     */
    public JSONArray select(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("waiter", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int waiterId = c.getInt(c.getColumnIndex("waiterId"));
                    String waiterName = c.getString(c.getColumnIndex("waiterName"));
                    String waiterPassword = c.getString(c.getColumnIndex("waiterPassword"));
                    jObj = new JSONObject();
                    jObj.put("waiterId", waiterId);
                    jObj.put("waiterName", waiterName);
                    jObj.put("waiterPassword", waiterPassword);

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
     * A null selection deletes every waiter.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("waiter", selection, args);

        db.close();
    }

}
