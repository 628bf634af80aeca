/*
 * Stores Order records in the local tableOrder table and reads them back as Order objects. Every
 * method opens a database through its own helper, runs one statement and closes the database
 * before returning, so no connection is held between calls. New rows start with send and confirmed
 * at 0. updateOrderSend and updateOrderConfirmed later change those flags on rows chosen by a
 * caller-supplied where clause, and updateOrder writes arbitrary columns the same way.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.Order;

public class orderRepository {

    private SQLHelper helper ;
    private Context context;
    public orderRepository(Context context) {
        this.context = context;
        helper = new SQLHelper(context) ;
    }
    /**
     * orderId is not supplied here, and select reads it back from the row. Returns the new row id
     * from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    public Long insert(Order order){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", order.getDate());
        values.put("device", order.getDevice());
        values.put("frn_codigo", order.getWaiter());
        values.put("tableNumber",order.getTable());
        // Both flags start at 0; only updateOrderSend and updateOrderConfirmed change them.
        values.put("send", 0);
        values.put("confirmed", 0);
        values.put("syncroId", order.getSyncroId());
        values.put("fractionate", order.getFractionate());
        values.put("obs", order.getObs());
        Long n = db.insert("tableOrder", null, values);
        db.close();
        return n;
    }
    /**
     * Passing null for columns selects every column. A non-null projection must still include
     * every column read below, because each value is looked up by name.
     */
    public ArrayList<Order> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("tableOrder", columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        ArrayList<Order> list = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                Long orderId = c.getLong(c.getColumnIndex("orderId"));
                String date = c.getString(c.getColumnIndex("date"));
                String device = c.getString(c.getColumnIndex("device"));
                int tableNumber = c.getInt(c.getColumnIndex("tableNumber"));
                int send = c.getInt(c.getColumnIndex("send"));
                int confirmed = c.getInt(c.getColumnIndex("confirmed"));
                int waiter = c.getInt(c.getColumnIndex("frn_codigo"));
                String syncroID = c.getString(c.getColumnIndex("syncroId"));
                String fractionate = c.getString(c.getColumnIndex("fractionate"));
                String obs = c.getString(c.getColumnIndex("obs"));
                list.add(new Order(orderId, date, device,
                        tableNumber, send, confirmed,waiter,syncroID,fractionate,obs));
            } while (c.moveToNext());
        }
        c.close();

        db.close();
        return list;
    }


    /**
     * A null whereClause deletes every row in tableOrder.
     */
    public void delete(String whereClause, String[] whereArgs) {

        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("tableOrder", whereClause, whereArgs);

        db.close();
    }

    public void updateOrderSend(String whereClause, String[] whereArgs, String orderID) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // send is written as the string "1", and orderID is also written into the orderId column
        // of every matched row.
        values.put("send", "1");
        values.put("orderId", orderID);

        db.update("tableOrder", values, whereClause, whereArgs);
        db.close();
    }

    public void updateOrderConfirmed(String whereClause, String[] whereArgs, String confirmed) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("confirmed", confirmed);

        db.update("tableOrder", values, whereClause, whereArgs);
        db.close();
    }


    /**
     * field and value are parallel lists: field.get(i) is set to value.get(i), so value needs at
     * least as many entries as field. A repeated field name keeps its last value. With an empty
     * field list there are no values to write, and SQLiteDatabase rejects the update with
     * IllegalArgumentException.
     */
    public void updateOrder(ArrayList<String> field, ArrayList<String> value, String whereClause, String[] whereArgs){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        for (int i = 0; i < field.size(); i++){
            values.put(field.get(i).toString(), value.get(i).toString());
        }

        db.update("tableOrder", values, whereClause, whereArgs);
        db.close();
    }
}
