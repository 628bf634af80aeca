/*
 * Saves, reads and deletes client-card rows in the clientCard table. Each method opens its own
 * database handle through the helper and closes it before returning, so the calls can run in any
 * order. insert copies a clientCard's seven fields into columns, select rebuilds clientCard
 * objects from the rows that match the caller's filter, and delete removes rows by filter.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import model.clientCard;

public class clientCardRepository {

    private SQLHelper helper;

    public clientCardRepository(Context context){
        helper = new SQLHelper(context);
    }

    /**
     * Returns the rowid of the written row, or -1 if the write fails. With CONFLICT_REPLACE, an
     * existing row that clashes on a unique or primary-key column is deleted first, so saving the
     * same card twice leaves one row with the newer values.
     */
    public Long insert (clientCard _clientCard){

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("card", _clientCard.getCard());
        contentValues.put("client", _clientCard.getClient());
        contentValues.put("clientName", _clientCard.getClientName());
        contentValues.put("clientDocument", _clientCard.getClientDocument());
        contentValues.put("clientEmail", _clientCard.getClientEmail());
        contentValues.put("clientGender",_clientCard.getClientGender());
        contentValues.put("clientTel", _clientCard.getClientTel());

        Long id =  db.insertWithOnConflict("clientCard", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * The six arguments pass straight to SQLiteDatabase.query. A null whereClause reads every row,
     * and whereArgs fill its ? marks in order, e.g. "card = ?" with {"12"}. Returns an empty list
     * when nothing matches.
     */
    public ArrayList<clientCard> select(String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor =  db.query("clientCard", new String[]{"*"}, whereClause, whereArgs, groupBy, having, orderBy, limit);

        ArrayList<clientCard> clientCard = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // getColumnIndex gives -1 for a column the table lacks, and reading index -1
                // throws, so the table must hold all seven columns.
                int card = cursor.getInt(cursor.getColumnIndex("card"));
                int client = cursor.getInt(cursor.getColumnIndex("client"));
                String clientName = cursor.getString(cursor.getColumnIndex("clientName"));
                String clientDocument = cursor.getString(cursor.getColumnIndex("clientDocument"));
                String clientEmail = cursor.getString(cursor.getColumnIndex("clientEmail"));
                String clientGender = cursor.getString(cursor.getColumnIndex("clientGender"));
                String clientTel = cursor.getString(cursor.getColumnIndex("clientTel"));
                clientCard.add(new clientCard(card, client, clientName, clientDocument, clientEmail, clientGender, clientTel));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return clientCard;
    }

    /**
     * A null whereClause deletes every row of the table.
     */
    public void delete(String whereClause, String[] args){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("clientCard",whereClause,args);
        db.close();
    }
}
