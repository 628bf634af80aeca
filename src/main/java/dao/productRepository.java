/*
 * Stores product rows in the product table and returns them as JSON. insert stores one product
 * with its flavor counts and festival fields. select reads rows back and adds a formatted price
 * string next to the raw price. delete removes rows by a where clause. Each method opens and
 * closes its own database.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class productRepository {
    private SQLHelper helper;
    public productRepository(Context context){
        this.helper = new SQLHelper(context) ;
    }
    /**
     * qtdFlavorMax and prd_prodfestival are boxed, so a null is stored as NULL. CONFLICT_REPLACE
     * replaces an existing product that clashes on a unique key.
     */
    public Long insert(int id, String name, double price,String prdcod,String confirmation,
                       String flavor,int qtdflavor,Integer qtdFlavorMax, String prd_frac,String prd_festival,
                       Integer prd_prodfestival,String prd_varios_local_imp){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("productId", id);
        values.put("name", name);
        values.put("price", price);
        values.put("productCode", prdcod);
        values.put("confirmation", confirmation);
        values.put("productFlavor", flavor);
        values.put("qtdflavor", qtdflavor);
        values.put("qtdFlavorMax", qtdFlavorMax);
        values.put("prd_frac", prd_frac);
        values.put("prd_festival", prd_festival);
        values.put("prd_prodfestival",prd_prodfestival);
        values.put("prd_varios_local_imp",prd_varios_local_imp);



        Long n = db.insertWithOnConflict("product", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return n;
    }
    /**
     * Columns are looked up with getColumnIndexOrThrow, so a missing column throws
     * IllegalArgumentException. The JSONException handler does not catch that exception, so it
     * ends the call.
     */
    public JSONArray select(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("product", new String[]{"*"}, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        JSONArray jArray = new JSONArray();
        JSONObject jObj = null;
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    int prodID = c.getInt(c.getColumnIndexOrThrow("productId"));
                    String prodName = c.getString(c.getColumnIndexOrThrow("name"));
                    String productCode = c.getString(c.getColumnIndexOrThrow("productCode"));
                    String confirmation = c.getString(c.getColumnIndexOrThrow("confirmation"));
                    // The value is read from productFlavor but put under the JSON key flavor.
                    String flavor = c.getString(c.getColumnIndexOrThrow("productFlavor"));
                    double preco_venda = c.getDouble(c.getColumnIndexOrThrow("price"));
                    // String.format uses the default locale, so 12.5 becomes "R$12.50" under a
                    // locale with a dot decimal separator and "R$12,50" under one with a comma.
                    // The unformatted number is kept as preco_venda.
                    String price = "R$"+String.format("%.2f",preco_venda);
                    int qtdflavor = c.getInt(c.getColumnIndexOrThrow("qtdflavor"));
                    int qtdFlavorMax = c.getInt(c.getColumnIndexOrThrow("qtdFlavorMax"));
                    Integer prd_prodfestival = c.getInt(c.getColumnIndexOrThrow("prd_prodfestival"));
                    String prd_frac = c.getString(c.getColumnIndexOrThrow("prd_frac"));
                    String prd_festival = c.getString(c.getColumnIndexOrThrow("prd_festival"));
                    String prd_varios_local_imp = c.getString(c.getColumnIndexOrThrow("prd_varios_local_imp"));



                    jObj = new JSONObject();
                    jObj.put("productId", prodID);
                    jObj.put("name", prodName);
                    jObj.put("productCode", productCode);
                    jObj.put("confirmation", confirmation);
                    jObj.put("flavor", flavor);
                    jObj.put("price", price);
                    jObj.put("preco_venda", preco_venda);
                    jObj.put("qtdflavor", qtdflavor);
                    jObj.put("qtdFlavorMax", qtdFlavorMax);
                    jObj.put("prd_frac", prd_frac);
                    jObj.put("prd_festival", prd_festival);
                    jObj.put("prd_prodfestival", prd_prodfestival);
                    jObj.put("prd_varios_local_imp", prd_varios_local_imp);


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
     * A null whereClause empties the product table.
     */
    public void delete(String whereClause, String[] whereArgs){

        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("product", whereClause, whereArgs);

        db.close();
    }
}
