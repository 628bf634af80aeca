/*
 * Stores order items in the item table and reads them back fully assembled. select builds each
 * itemOrder from its row, then runs two more queries per item: recoverFlavors joins itemFlavor
 * with flavor, and recoverOthersItem reads itemOtherOrder. Every method, including those two
 * helpers, opens its own handle through the helper and closes it before returning. The class also
 * moves items to another order, sets local_imp, and checks whether an order holds products whose
 * product.confirmation is S or P.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.Flavor;
import model.itemFlavor;
import model.itemOrder;
import model.itemOtherOrder;

public class itemRepository {

    private SQLHelper helper;

    public itemRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * Uses a plain insert with no conflict rule, so a key clash makes the insert fail and return
     * -1 instead of replacing. On success it returns the new rowid, which is the itemId that
     * flavors and extras link to.
     */
    public Long insert (itemOrder item){

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("orderId", item.getOrderId());
        contentValues.put("prodCode", item.getProdCode());
        contentValues.put("quantity", item.getQuantity());
        contentValues.put("card", item.getCard());
        contentValues.put("notes", item.getNotes());
        contentValues.put("prodName", item.getProdName());
        contentValues.put("prodId", item.getProdId());
        contentValues.put("notesOther", item.getNotesOther());
        contentValues.put("vunit", item.getVunit());
        contentValues.put("local_imp", item.getLocal_imp());
        Long id =  db.insert("item", null, contentValues);
        db.close();
        return id;
    }

    /**
     * The loop reads every item column with getColumnIndexOrThrow, so columns must be null or name
     * all twelve fields. Otherwise the first missing one throws IllegalArgumentException.
     */
    public ArrayList<itemOrder> select(String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("item", columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        ArrayList<itemOrder> items = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {

            do {
                int itemId = cursor.getInt(cursor.getColumnIndexOrThrow("itemId"));
                Long orderId = cursor.getLong(cursor.getColumnIndexOrThrow("orderId"));
                String prodCode = cursor.getString(cursor.getColumnIndexOrThrow("prodCode"));
                String prodName = cursor.getString(cursor.getColumnIndexOrThrow("prodName"));
                double quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("quantity"));
                int card = cursor.getInt(cursor.getColumnIndexOrThrow("card"));
                String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                String notesOther = cursor.getString(cursor.getColumnIndexOrThrow("notesOther"));
                int prodId = cursor.getInt(cursor.getColumnIndexOrThrow("prodId"));

                int columnIndexVunit = cursor.getColumnIndexOrThrow("vunit");
                // vunit and local_imp are checked with isNull first, so a NULL column stays null
                // instead of turning into 0 through the primitive getter.
                Double vunit = cursor.isNull(columnIndexVunit) ? null : cursor.getDouble(columnIndexVunit);

                int columnIndexLocal = cursor.getColumnIndexOrThrow("local_imp");
                Integer local_imp = cursor.isNull(columnIndexLocal) ? null : cursor.getInt(columnIndexLocal);

                // After construction, every item costs two more queries, so a result of 10 items
                // runs 21 queries in total.
                itemOrder item = new itemOrder(itemId, orderId, prodCode, quantity, card, notes, prodName, prodId, null,
                        notesOther, vunit, local_imp);

                // attach the item's flavors and extras
                item.setFlavors(recoverFlavors(String.valueOf(itemId)));
                item.setOthers(recoverOthersItem(String.valueOf(itemId)));

                items.add(item);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return items;
    }

    /**
     * Returns the flavors linked to one item, each wrapped with the Flavor it joins to. The itemId
     * is passed as a bound string, e.g. "7" for item 7.
     */
    public ArrayList<itemFlavor> recoverFlavors(String itemId){
        SQLiteDatabase db = helper.getWritableDatabase();

        // The join means a link whose flavorId has no flavor row is left out. The aliases keep the
        // unprefixed names that the reads below look up.
        Cursor cursor =  db.query("itemFlavor JOIN flavor ON itemFlavor.flavorId = flavor.flavorId",
                new String[]{"flavor.flavorId as flavorId","flavor.flavorDescription as flavorDescription","flavor.flavorSituation as flavorSituation", "flavor.productId as productId", "flavor.flavorType as flavorType","flavor.flavorPrice as flavorPrice", "itemFlavor.itemFlavorId as itemFlavorId", "itemFlavor.itemId as itemId", "itemFlavor.piece", "itemFlavor.notes as notes", "flavor.flavor_min as flavor_min", "flavor.flavor_max as flavor_max"},
                "itemFlavor.itemId = ?", new String[]{itemId},null, null, null, null);

        ArrayList<itemFlavor> itemFlavor = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {

            do {
                int flavorId = cursor.getInt(cursor.getColumnIndexOrThrow("flavorId"));
                int piece = cursor.getInt(cursor.getColumnIndexOrThrow("piece"));
                String notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));

                String flavorDescription = cursor.getString(cursor.getColumnIndexOrThrow("flavorDescription"));
                String flavorSituation = cursor.getString(cursor.getColumnIndexOrThrow("flavorSituation"));
                String flavorType = cursor.getString(cursor.getColumnIndexOrThrow("flavorType"));
                Double flavorPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("flavorPrice"));
                Integer flavor_min = cursor.getInt(cursor.getColumnIndexOrThrow("flavor_min"));
                Integer flavor_max = cursor.getInt(cursor.getColumnIndexOrThrow("flavor_max"));

                Flavor flavor = new Flavor(flavorId, flavorDescription, flavorSituation, flavorPrice, flavorType, flavor_min, flavor_max);

                // Only flavorId, piece, notes and the joined Flavor are kept; the selected
                // itemFlavorId and itemId columns are not read.
                itemFlavor.add(new itemFlavor(flavorId, piece, notes, flavor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        return itemFlavor;
    }

    /**
     * Returns the extras linked to one item, or an empty list when none exist.
     */
    public ArrayList<itemOtherOrder> recoverOthersItem(String itemId){
        ArrayList<itemOtherOrder> items = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The single projection string is placed verbatim into the SELECT list, so it yields the
        // three separate columns read below.
        Cursor cursor =  db.query("itemOtherOrder", new String[]{"itemOtherOrderId, itemId, ouiId"}, "itemId = ?", new String[]{itemId}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int itemOtherOrderId = cursor.getInt(cursor.getColumnIndexOrThrow("itemOtherOrderId"));
                int itemI = cursor.getInt(cursor.getColumnIndexOrThrow("itemId"));
                int ouiId =  cursor.getInt(cursor.getColumnIndexOrThrow("ouiId"));

                items.add(new itemOtherOrder(itemOtherOrderId, itemI, ouiId));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * A null whereClause deletes every item; this does not touch their rows in itemFlavor or
     * itemOtherOrder.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("item",whereClause,args);
        db.close();
    }

    /**
     * Moves the matching items to orderId, e.g. whereClause "orderId = ?" with {"0"} reassigns the
     * items held under order 0.
     */
    public void updateOrderId(String whereClause, String[] whereArgs, String orderId){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("orderId", orderId);
        db.update("item",args,whereClause,whereArgs);
        db.close();
    }

    /**
     * True when at least one item of the order has a product whose confirmation equals S. LIKE
     * without wildcards matches only that letter, ignoring ASCII case, so s also counts. DISTINCT
     * counts each product once.
     */
    public boolean confirmationProducts(String orderId){
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("item"+ " JOIN " + "product" + " ON " + "item.prodId" + " = " + "product.productId",
                new String[]{"distinct (item.prodId)"},"item.orderId = ? AND product.confirmation LIKE ?",
                new String[]{String.valueOf(orderId),"S"}, null, null, null, null);

        // moveToFirst already fails on an empty cursor, so the count test adds nothing beyond it.
        boolean confirmation = cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
        cursor.close();
        db.close();
        return confirmation;
    }

    /**
     * Same join and test as confirmationProducts, but for confirmation value P.
     */
    public boolean preparationProducts(String orderId){
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("item"+ " JOIN " + "product" + " ON " + "item.prodId" + " = " + "product.productId",
                new String[]{"distinct (item.prodId)"},"item.orderId = ? AND product.confirmation LIKE ?",
                new String[]{String.valueOf(orderId),"P"}, null, null, null, null);

        boolean preparation = cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
        cursor.close();
        db.close();
        return preparation;
    }

    /**
     * Sets local_imp on every matching item. A null whereClause would update all items.
     */
    public void updateLocalImp(String whereClause, String[] whereArgs, int localImp){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("local_imp", localImp);
        db.update("item",args,whereClause,whereArgs);
        db.close();
    }
}
