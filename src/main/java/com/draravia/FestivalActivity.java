/*
 * Lets the user pick quantities of "R"-type flavors for one product and returns the picks to the
 * activity that started it. onCreate reads "productId" and the earlier picks ("festival_edit").
 * getItems loads the flavors linked to that product, falling back to every "R" flavor when none
 * are linked, wraps each with quantity 0 in the adapter and attaches a text filter. getSelected
 * gathers the entries with a positive quantity and returns them under "festival" with RESULT_OK.
 * Both back paths go through a confirmation dialog first.
 */
package com.draravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dao.flavorRepository;
import dao.generalRepository;

import helper.AdapterListFestival;
import helper.itemListFestival;

import java.util.ArrayList;

import model.Flavor;
import model.itemFlavor;

public class FestivalActivity extends AppCompatActivity {

    /**
     * Rows shown in the list; built once in getItems and handed to the adapter.
     */
    private ArrayList<itemListFestival> items;
    /**
     * Shared by the filter listener and getSelected, so getItems must run before either is used.
     */
    private AdapterListFestival adapterListView;
    /**
     * Product id bound into the join query in getRepeticoesFestival; it must be set before
     * getItems runs.
     */
    private String codeProd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_festival);

        Bundle bundle = getIntent().getExtras();

        // The starting intent must carry extras; getExtras returns null otherwise and this line
        // would throw.
        codeProd = bundle.getString("productId");
        getItems(bundle.getParcelableArrayList("festival_edit"));

        hideKeyboard();
    }

    private void getItems(ArrayList<itemFlavor> previousItens){

        // Falls back to the full "R" list when the product has no linked flavors, so the screen is
        // never empty just because no links exist.
        ArrayList<Flavor> flavors = getRepeticoesFestival();

        if (flavors.size() == 0){

            flavors = getTodasRepeticoes();
        }

        items = new ArrayList<>();

        for (int i=0; i < flavors.size(); i++){

            // Every row starts at quantity 0 with empty notes; the earlier picks are handed to the
            // adapter separately on the next lines.
            itemListFestival itemFestival = new itemListFestival(flavors.get(i),0, "");
            items.add(itemFestival);
        }

        adapterListView = new AdapterListFestival(FestivalActivity.this, items);
        adapterListView.setPreviousSelected(previousItens);

        ListView list = findViewById(R.id.list_festival);
        // Lets focusable views inside rows take focus instead of only the whole row being
        // selectable.
        list.setItemsCanFocus(true);
        list.setAdapter(adapterListView);

        listenerFilter();
    }

    /**
     * Judging by the arguments, selects flavors whose type matches "R" (a LIKE with no wildcard,
     * so an exact match) ordered by description.
     */
    private ArrayList<Flavor> getTodasRepeticoes(){

        flavorRepository repository = new flavorRepository(this);
        return repository.select("flavorType like ?",new String[]{"R"},null,null,"flavorDescription",null);
    }

    /**
     * Same flavor filter as getTodasRepeticoes, but limited to flavors joined to codeProd through
     * prodFlavor. Columns are looked up by name, so the Flavor fields depend on these exact column
     * names.
     */
    private ArrayList<Flavor> getRepeticoesFestival(){

        ArrayList<Flavor> flavors = new ArrayList<>();
        generalRepository general = new generalRepository(this);
        Cursor cursor = general.select("SELECT f.*FROM flavor f JOIN prodFlavor pf using(flavorId) WHERE pf.productId = ? and f.flavorType like ? order by f.flavorDescription",new String[]{codeProd, "R"});

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    int idFlavor = cursor.getInt(cursor.getColumnIndex("flavorId"));
                    String descriptionFlavor = cursor.getString(cursor.getColumnIndex("flavorDescription"));
                    String situationFlavor = cursor.getString(cursor.getColumnIndex("flavorSituation"));
                    String typeFlavor = cursor.getString(cursor.getColumnIndex("flavorType"));
                    Double priceFlavor = cursor.getDouble(cursor.getColumnIndex("flavorPrice"));
                    Integer flavorMin = cursor.getInt(cursor.getColumnIndex("flavor_min"));
                    Integer flavorMax = cursor.getInt(cursor.getColumnIndex("flavor_max"));

                    Flavor flavor = new Flavor(idFlavor, descriptionFlavor, situationFlavor, priceFlavor, typeFlavor, flavorMin, flavorMax);
                    flavors.add(flavor);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        // Runs whether or not a cursor came back, so the database is closed on every path.
        general.closeDB();

        return flavors;
    }

    private void listenerFilter(){

        ((EditText) findViewById(R.id.filter_festival)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Refilters with the whole current text after every edit; clearing the field
                // passes "".
                adapterListView.filter(s.toString());
            }
        });
    }

    /**
     * Only rows with a positive quantity become itemFlavor entries carrying the flavor id,
     * quantity, notes and the flavor itself; their order follows the adapter's list.
     */
    public void getSelected(View v){

        ArrayList<itemFlavor> itemFlavors = new ArrayList<>();
        ArrayList<itemListFestival> choices = adapterListView.getItens();

        for (int i =0; i < choices.size(); i++){

            itemListFestival choice = choices.get(i);

            if (choice.getQuantity() > 0){

                itemFlavor item = new itemFlavor(choice.getItemFestival().getFlavorId(), choice.getQuantity(), choice.getNotes(), choice.getItemFestival());
                itemFlavors.add(item);
            }
        }

        if (itemFlavors.size() > 0) {

            sendResultToCardActivity(itemFlavors);

        }else{

            // With nothing chosen the activity stays open and only a warning dialog is shown.
            dialogMessage(getString(R.string.attention), getString(R.string.no_festival_selected));
        }
    }

    /**
     * Sets RESULT_OK with the picks under "festival" before finish(), so the caller receives them
     * in its activity result.
     */
    private void sendResultToCardActivity(ArrayList<itemFlavor> itemFlavors){

        Intent returnIntent =  new Intent();

        returnIntent.putParcelableArrayListExtra("festival", itemFlavors);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Same dialog layout as elsewhere in the app, but with the app's own OK string; it is built
     * with create() and then shown.
     */
    private void dialogMessage(String title, String message){

        AlertDialog.Builder dialogAlert = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_message, null);
        dialogAlert.setView(dialogView);

        TextView textViewTitle = dialogView.findViewById(R.id.title_dialog);

        if (title.isEmpty()){
            textViewTitle.setVisibility(View.GONE);
        }else{
            textViewTitle.setText(title);
            textViewTitle.setVisibility(View.VISIBLE);
        }

        TextView textViewMessage = dialogView.findViewById(R.id.message_dialog);
        textViewMessage.setText(message);

        dialogAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogAlert.create();
        dialog.show();
    }

    /**
     * Does nothing unless some view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();

        if (view != null) {

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Layout click handler that shares the confirmation used for the system back key.
     */
    public void back(View view){

        dialogSureBack();
    }

    @Override
    public void onBackPressed() {

        dialogSureBack();
    }

    /**
     * OK leaves through backPressed without setting a result, so the caller gets the default
     * RESULT_CANCELED and no picks; Cancel just closes the dialog.
     */
    private void dialogSureBack(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.empty_flavor)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        backPressed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        builder.show();

    }

    /**
     * Calls the superclass directly, because calling onBackPressed here would reach the override
     * and open the confirmation again.
     */
    private void backPressed (){

        super.onBackPressed();
    }
}
