/*
 * Keeps localProducao rows (code, description and situation) and returns query results as JSON.
 * Each method opens a handle through the helper and closes it before returning, so calls are
 * independent. insert writes one row, select lists matching rows as JSON objects, and delete
 * removes rows by filter.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class localProducaoRepository {

    private SQLHelper helper;

    public localProducaoRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * With CONFLICT_REPLACE, inserting an existing lcp_codigo again overwrites the row when that
     * column is a key. Returns the rowid, or -1 on error.
     */
    public Long insert (int lcp_codigo, String lcp_descricao, String lcp_situacao){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("lcp_codigo",lcp_codigo);
        contentValues.put("lcp_descricao",lcp_descricao);
        // The lcp_situacao argument is stored under the shorter column name lcp_sit.
        contentValues.put("lcp_sit",lcp_situacao);
        Long id =  db.insertWithOnConflict("localProducao", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * Every row becomes an object keyed by its column names, e.g.
     * {"lcp_codigo":2,"lcp_descricao":"...","lcp_sit":"..."}. A null whereClause returns all rows,
     * and no match gives an empty array.
     */
    public JSONArray select(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("localProducao", new String[]{"*"}, whereClause, whereArgs, groupBy, having, orderBy, limit);

        JSONArray localProducao = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                    // missing, which the JSONException catch does not stop.
                    int lcp_codigo = cursor.getInt(cursor.getColumnIndexOrThrow("lcp_codigo"));
                    String lcp_descricao = cursor.getString(cursor.getColumnIndexOrThrow("lcp_descricao"));
                    String lcp_sit = cursor.getString(cursor.getColumnIndexOrThrow("lcp_sit"));

                    JSONObject item = new JSONObject();
                    item.put("lcp_codigo",lcp_codigo);
                    item.put("lcp_descricao",lcp_descricao);
                    item.put("lcp_sit",lcp_sit);

                    localProducao.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return localProducao;
    }

    /**
     * A null whereClause deletes every row.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("localProducao",whereClause,args);
        db.close();
    }
}
