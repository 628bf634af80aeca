/*
 * Runs table-agnostic inserts, selects and deletes for any table named by the caller. Unlike the
 * other repositories, it opens one database handle in the constructor and all methods share it.
 * insert, the JSON select, delete and closeDB each close that handle. The raw-query select leaves
 * it open, so the caller reads the cursor and then calls closeDB.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class generalRepository {

    private SQLHelper helper;
    private SQLiteDatabase db;

    public generalRepository(Context context){
        helper = new SQLHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Each map entry becomes one text column value, e.g. {"id":"3"} writes id = "3". Conflicting
     * rows are replaced, and -1 is returned on failure.
     */
    public Long insert (Map<String,String> map, String table){

        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            contentValues.put(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        Long id =  db.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * argColumns serves as both the projection and the set of JSON keys, so it must name the
     * columns explicitly. Every value is read with getString, so a stored 5 comes back as "5".
     */
    public JSONArray select(String [] argColumns, String table, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {

        Cursor cursor =  db.query(table, argColumns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        JSONArray arrayGeneral = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject item = new JSONObject();
                    for (int i = 0; i < argColumns.length; i++) {
                        item.put(argColumns[i], cursor.getString(cursor.getColumnIndex(argColumns[i])));
                    }
                    arrayGeneral.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        db.close();

        return arrayGeneral;
    }

    /**
     * Returns the live cursor. The caller must close it and then call closeDB.
     */
    public Cursor select (String query, String[] whereArgs){
        return db.rawQuery(query, whereArgs);
    }

    public void closeDB () {
        db.close();
    }

    public void delete(String table, String whereClause, String[] args){
        db.delete(table,whereClause,args);
        db.close();
    }
}
