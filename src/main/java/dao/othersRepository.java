/*
 * Copies rows of the others table to and from Other objects and JSON. Writes go through insert for
 * one row or insertBatch for a list in a single transaction. Reads come back from selectJSON as a
 * JSONArray of objects keyed by the column names. Each method opens its own database and closes it
 * before returning.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.Other;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of the others table. Inserts replace clashing rows through CONFLICT_REPLACE.
 */
public class othersRepository {
    private SQLHelper helper;
    public othersRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    public Long insert(Other other) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("otherId", other.getOtherId());
        values.put("otherDesc", other.getOtherDesc());
        values.put("othermin", other.getMin());
        values.put("othermax", other.getMax());
        values.put("otherstatus", other.getOtherstatus());
        Long n = db.insertWithOnConflict("others", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * Commits only after every row is written. An exception from any insert leaves the transaction
     * unmarked, so endTransaction discards all rows of the batch.
     */
    public void insertBatch(ArrayList<Other> list) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            for (int i = 0; i < list.size(); ++i) {
                ContentValues values = new ContentValues();
                values.put("otherId", list.get(i).getOtherId());
                values.put("otherDesc", list.get(i).getOtherDesc());
                values.put("othermin", list.get(i).getMin());
                values.put("othermax", list.get(i).getMax());
                values.put("otherstatus", list.get(i).getOtherstatus());
                sqLiteDatabase.insertWithOnConflict("others", null,values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            // Ending the transaction before closing keeps a failed batch from being committed and
            // still releases the database.
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }
    }
    /**
     * Builds one JSONObject per row with the keys otherId, otherDesc, othermin, othermax and
     * otherstatus. A null selection returns every row, and no match gives an empty array.
     */
    public JSONArray selectJSON(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("others", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int otherId = c.getInt(c.getColumnIndex("otherId"));
                    String otherDesc = c.getString(c.getColumnIndex("otherDesc"));
                    int othermin = c.getInt(c.getColumnIndex("othermin"));
                    int othermax = c.getInt(c.getColumnIndex("othermax"));
                    String otherstatus = c.getString(c.getColumnIndex("otherstatus"));

                    jObj = new JSONObject();
                    jObj.put("otherId", otherId);
                    jObj.put("otherDesc", otherDesc);
                    jObj.put("othermin", othermin);
                    jObj.put("othermax", othermax);
                    jObj.put("otherstatus", otherstatus);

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
     * A null selection clears the whole others table.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("others", selection, args);

        db.close();
    }

}
