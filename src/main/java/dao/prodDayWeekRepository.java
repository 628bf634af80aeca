/*
 * Keeps prodDayWeek rows, each tying a productId to a day, a startTime and endTime, and a sequence
 * number, and returns them as JSON. insert writes one row, select reads rows into a JSONArray, and
 * delete removes rows by a where clause. Each call opens and closes its own database.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class prodDayWeekRepository {
    private SQLHelper helper;
    public prodDayWeekRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    /**
     * prodDayId is not supplied here, and select reads it back from the row. Because of
     * CONFLICT_REPLACE, a row that clashes on a unique key is replaced.
     */
    public Long insert(int productId, String startTime, String endTime, String day, int sequence) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("productId", productId);
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("day", day);
        values.put("sequence", sequence);
        Long n = db.insertWithOnConflict("prodDayWeek", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * Each JSON object carries prodDayId along with the inserted columns, using the column names
     * as keys. A null selection returns all rows, and an empty array means nothing matched.
     */
    public JSONArray select(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("prodDayWeek", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int prodDayId = c.getInt(c.getColumnIndex("prodDayId"));
                    int productId = c.getInt(c.getColumnIndex("productId"));
                    String startTime = c.getString(c.getColumnIndex("startTime"));
                    String endTime = c.getString(c.getColumnIndex("endTime"));
                    String day = c.getString(c.getColumnIndex("day"));
                    int sequence = c.getInt(c.getColumnIndex("sequence"));

                    jObj = new JSONObject();
                    jObj.put("prodDayId", prodDayId);
                    jObj.put("productId", productId);
                    jObj.put("startTime", startTime);
                    jObj.put("endTime", endTime);
                    jObj.put("day", day);
                    jObj.put("sequence", sequence);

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
     * Passing null for selection removes every row.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("prodDayWeek", selection, args);

        db.close();
    }

}
