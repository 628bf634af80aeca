/*
 * Stores product-to-flavor links in prodFlavor as productId and flavorId pairs and returns them as
 * a JSONArray. Each call opens its own database and closes it before returning.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class prodFlavorRepository {
    private SQLHelper helper;
    public prodFlavorRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    /**
     * Links a product to a flavor. CONFLICT_REPLACE replaces a clashing row rather than failing.
     * Returns the row id, or -1 on error.
     */
    public Long insert(int productId, int flavorId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("productId", productId);
        values.put("flavorId", flavorId);
        Long n = db.insertWithOnConflict("prodFlavor", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * Only productId and flavorId are copied into each JSON object, even though every column is
     * queried. A null selection returns all links, and no match yields an empty array.
     */
    public JSONArray select(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("prodFlavor", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int prodId = c.getInt(c.getColumnIndex("productId"));
                    int flavorId = c.getInt(c.getColumnIndex("flavorId"));

                    jObj = new JSONObject();
                    jObj.put("productId", prodId);
                    jObj.put("flavorId", flavorId);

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
     * A null selection deletes every link. "productId = ?" with a product's id removes all flavors
     * of that product.
     */
    public void delete(String selection, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("prodFlavor", selection, args);

        db.close();
    }
}
