/*
 * Builds the list of items for one card of an order, then writes them to the local item repository
 * and returns a result to the calling screen. A product code, typed or returned by the search
 * screen, is checked against the local product tables. The flavor or festival screen may complete
 * it through item_aux, and itensLocalProducao assigns a production location. The item is then
 * appended both to items and to the table, whose rows after the first two follow items one to one.
 * Finishing a new card first posts the items to the server check-in through checkCard, and only a
 * success reaches insertItems. A splittable product instead collects several cards in
 * cardsFractionate and is written once per card by insertItemsFrac.
 */
package com.draravia;

import Util.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import dao.flavorRepository;
import dao.itemFlavorRepository;
import dao.itemOtherOrderRepository;
import dao.itemRepository;
import dao.localProducaoRepository;
import dao.otherItemRepository;
import dao.prodDayWeekRepository;
import dao.productOtherRepository;
import dao.productRepository;

import helper.AdapterListCardFrac;
import helper.NotificationApp;
import helper.itemListCardFrac;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Flavor;
import model.Order;
import model.OtherItem;
import model.itemFlavor;
import model.itemOrder;
import model.itemOtherOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

public class CardActivity extends AppCompatActivity {

    /**
     * Comes from the intent extras or the saved state. Its id scopes every item query, its table
     * number stands in for the card when cards are turned off, and its notes go back with every
     * result.
     */
    private Order order;
    /**
     * Items not yet written to the repository, in screen order. The item at index i is drawn by
     * table child i+2, and the row handlers rely on that offset to find the item they remove.
     */
    private ArrayList<itemOrder> items;
    /**
     * Set by defineCardNumber before the server answers, or read from the extras in edit mode. In
     * edit mode it is reset to 0 before the result is built, so the caller then receives 0.
     */
    private int cardNumber;
    /**
     * True when a stored card is reopened. Then both the finish button and the back key write
     * items straight to the repository, with no server check.
     */
    private boolean editCard;
    /**
     * These three codes tell apart, in onActivityResult, the search, flavor and festival screens
     * started for a result.
     */
    private int SEARCH_ACTIVITY_REQUEST = 111;
    private int FLAVOR_ACTIVITY_REQUEST = 222;
    private int FESTIVAL_ACTIVITY_REQUEST = 333;
    /**
     * The item waiting while the flavor or festival screen is open; onActivityResult attaches that
     * screen's choices and adds it. The local of the same name in addProdItem does not set this
     * field.
     */
    private itemOrder item_aux;
    /**
     * Filled when a table row is tapped for editing, so the next flavor or festival screen opens
     * with the item's earlier choices. Both lists are cleared right after that screen is launched.
     */
    private ArrayList<itemFlavor> flavors_edit;
    private ArrayList<itemOtherOrder> others_edit;
    /**
     * The runnable moves focus back to the product code box. It is posted once a second after
     * creation and again 100 ms after each Enter in that box.
     */
    private Handler handlerFocus;
    private Runnable runable;
    /**
     * Cards chosen for a split item, each with its card number, quantity share and a count of how
     * many times it was added.
     */
    private ArrayList<itemListCardFrac> cards_frac;
    /**
     * consumo sums what the server reports as already consumed at the table, and totItensPed sums
     * the prices of the pending items. The on-screen total is always their sum.
     */
    private Double consumo = 0.0, totItensPed = 0.0;
    /**
     * Server items, each carrying the extras and others matched to it by getItensConsumo.
     * dialogConsumo lists them.
     */
    private JSONArray itensConsumo = new JSONArray();

    /**
     * Location code picked last time in the location dialog, used to preselect it; -1 means the
     * first entry, which keeps the product's own setting.
     */
    private int previousAmbiente = -1;
    // Set when a split item waits in the location dialog; its Save then writes the split.
    private boolean fracPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        Toolbar toolbar = findViewById(R.id.toolbar_card);
        setSupportActionBar(toolbar);

        // The text watcher is registered while items is still null. That is why
        // enable_disable_buttonOK checks items for null.
        setFocus();
        textChangeCodProd();

        Bundle bundle = getIntent().getExtras();
        // The caller must always pass the order extra; the order's id, table and notes are read
        // without a null check.
        order = bundle.getParcelable("order");
        items = new ArrayList<itemOrder>();

        // edit_card reopens a stored card; previous_card restores items returned earlier through
        // itemsMemory. On recreation the items come from the saved state instead.
        editCard = bundle.getBoolean("edit_card", false);
        boolean previousCard = bundle.getBoolean("previous_card", false);

        // Reopening a stored card loads its rows and deletes them from the database. From then on
        // they live only in items until insertItems writes them again.
        if(editCard){
            cardNumber = bundle.getInt("card");
            recoverItemsCard();
        }
        else if(previousCard && savedInstanceState == null){
            showPreviousItems(bundle.<itemOrder>getParcelableArrayList("itemsMemory"));
        }

        handlerFocus = new Handler();
        cards_frac = new ArrayList<>();
        // The delayed post gives focus back to the code box after the layout and any restored rows
        // have settled.
        handlerFocus.postDelayed(runable = new Runnable(){
            @Override
            public void run() {
                setFocus();
            }
        }, 1000);

        setListenerCodProd();
        enable_disable_buttonOK();

        // Starts the asynchronous expenditure request; its total shows up later, when the server
        // answers.
        consumacao();
        TextView txtTable = findViewById(R.id.table_nro_card);
        // A table number of 0 means the order has no table, so the label is hidden.
        if(order.getTable() != 0)
            txtTable.setText(String.format(getString(R.string.table), String.valueOf(order.getTable())));
        else
            txtTable.setVisibility(View.GONE);
    }

    public void setFocus(){
        EditText prodCod = findViewById(R.id.prodCod);
        prodCod.requestFocus();
    }

    public void addProduct(View view) {
        addProdItem();
    }

    private void addProdItem(){
        EditText prodCod = findViewById(R.id.prodCod);
        // Yields -1 for an unknown code. checkEmpty still rejects that case, because the name
        // label stays empty when no product matched.
        int productId = getProductId(prodCod.getText().toString());
        // checkTimeProduct shows its own warning when the product is blocked at this hour, so no
        // other message is needed here.
        if(!checkEmpty() && checkTimeProduct(productId)) {
            EditText prodQtd = findViewById(R.id.prodQtd);
            EditText prodNotes = findViewById(R.id.prodNote);
            TextView txtProdName = findViewById(R.id.labelProdName);
            // The quantity parse relies on checkEmpty having rejected an empty box. A box holding
            // exactly "0" is rejected there too.
            itemOrder item_aux = newItemOrder(order.getOrderId(), prodCod.getText().toString(),
                    Double.parseDouble(prodQtd.getText().toString()), prodNotes.getText().toString(),
                    txtProdName.getText().toString(), productId);
            // A product flagged prd_frac "S" is split only when cards are in use. A split also
            // requires that the order has no stored items and nothing is pending here. Otherwise
            // the user is asked whether to add it as a normal item.
            if(checkProdFrac(String.valueOf(productId)) && !recoverDontUseCard()){
                if (allowedInsertProdFrac())
                    cardsFractionate(item_aux);
                else
                    warningCantFrac(item_aux, prodCod.getText().toString());
            }else
                newItem(item_aux, prodCod.getText().toString());

            // newItem reads the code box for its festival, flavor and others checks, so on the
            // direct path it runs before this clear.
            clearBoxesOrderCard();
        }
    }

    private void warningCantFrac(itemOrder item_aux, String codProd){
        // Only the positive button adds the item, as an ordinary unsplit item; the negative button
        // drops it.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    newItem(item_aux, codProd);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.cant_frac_continue)).setPositiveButton("Sim", dialogClickListener)
                .setNegativeButton("Não", dialogClickListener).show();
    }

    private void newItem(itemOrder item_aux, String codProd){
        // The festival check wins, so a product flagged both festival and flavor only opens the
        // festival screen. In either case the item waits in item_aux until that screen returns.
        if(checkInsertFestival()){
            this.item_aux = item_aux;
            startFestivalActivity(codProd);
        }
        else if(checkInsertFlavor() || checkInsertOthers()) {    // Checar sabores e outros
            this.item_aux = item_aux;
            startFlavorActivity(codProd);
        }
        else
            adicionaItemComanda(item_aux);
    }

    /**
     * Opens a dialog where the user enters card numbers for one split item. Each number is checked
     * with the server, and on success it is added to cards_frac and every card's share is
     * recalculated. OK and Cancel get their listeners after show(), so OK can refuse to close
     * while no card was added.
     */
    private void cardsFractionate(itemOrder item_aux){
        cards_frac.clear();
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_fractionate, null);
        build.setView(view);
        EditText edit = view.findViewById(R.id.number_cards_frac);
        Button bt = view.findViewById(R.id.bt_add_card_frac);
        ListView listView = view.findViewById(R.id.list_cards_frac);

        AdapterListCardFrac adapterListCardFrac = new AdapterListCardFrac(this, cards_frac);
        listView.setAdapter(adapterListCardFrac);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String card = edit.getText().toString();
                if(!card.isEmpty()){
                    checkCard(card, new VolleyCallback() {
                        @Override
                        public void onSuccessResponse(String result) {
                            try {
                                JSONObject response = new JSONObject(result);
                                // An error answer shows the server's message and leaves the list
                                // as it was; the typed number stays in the box.
                                if(response.getBoolean("error")){
                                    String messageServer = response.getString("message");
                                    SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    dialog.setTitleText("Atenção")
                                            .setContentText(messageServer)
                                            .show();
                                }else{
                                    try{
                                        // A non-numeric card number throws inside this block. The
                                        // empty catch swallows it, so nothing is added but the box
                                        // is still cleared.
                                        addNewCardList(Integer.parseInt(card));
                                        divideQuantity(item_aux.getQuantity());
                                        adapterListCardFrac.updateList(cards_frac);
                                        adapterListCardFrac.notifyDataSetChanged();
                                    }catch (Exception e){ }
                                    edit.setText("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
                                dialog.setTitleText("Atenção")
                                        .setContentText(e.getMessage())
                                        .show();
                            }
                        }

                        @Override
                        public void onErrorResponse() { }
                    });
                }
            }
        });
        build.setNegativeButton(R.string.cancel, null);
        // Null listeners here, because AlertDialog only returns its buttons after show(). The real
        // handlers are attached below and do not close the dialog by default.
        build.setPositiveButton(R.string.ok, null);
        AlertDialog alert = build.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK with no card listed and nothing typed warns the user and keeps the dialog
                // open.
                if(cards_frac.size() == 0 && edit.getText().toString().isEmpty()){
                    dialogMessage(getString(R.string.attention), getString(R.string.not_card_frac));
                }else {
                    if (!edit.getText().toString().isEmpty()) { // Tem inserido mas ainda não adicionou
                        // A number still in the box is first sent through the add button's server
                        // check. The dialog stays open, and a second OK then saves.
                        bt.performClick(); // Pra adicionar
                    } else {
                        // The item must be in items before insertItemsFrac runs, because
                        // insertItemsFrac writes only what items holds. That call also finishes
                        // the activity. An item still waiting in the location dialog is written
                        // by that dialog's Save.
                        adicionaItemComanda(item_aux);
                        if(items.contains(item_aux))
                            insertItemsFrac();
                        else
                            fracPending = true;
                        alert.cancel();
                    }
                }
            }
        });
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel throws away the collected cards. The item itself was never added, so
                // nothing else needs undoing.
                cards_frac.clear();
                alert.cancel();
            }
        });
    }

    private void addNewCardList(int card){
        // A card number entered again raises that card's count instead of adding a second entry.
        // For example, 5, 5, 7 gives card 5 a count of 2 and card 7 a count of 1. A new entry
        // starts with quantity 0 until divideQuantity runs.
        boolean contain = false;
        for(int i =0; i < cards_frac.size(); i++){
            if(cards_frac.get(i).getCard() == card){
                cards_frac.get(i).setMult(cards_frac.get(i).getMult() + 1);
                contain = true;
            }
        }
        if(!contain)
            cards_frac.add(new itemListCardFrac(card, 0,1));
    }

    /**
     * Splits the total into equal shares, one per card count, truncated to two decimals; each card
     * gets share × count, and the last card also takes the remainder. For a total of 10 with
     * counts 1 and 2: the share is 10/3 → 3.33 and the remainder is 10 − 9.99 = 0.01, so the cards
     * get 3.33 and 6.67. It runs only after a card was added, so the divisor is at least 1.
     */
    private void divideQuantity(double quantity_total){
        double mult_reference = getQuantitysCards();
        BigDecimal quantity = new BigDecimal(quantity_total);
        BigDecimal mult = new BigDecimal(mult_reference);
        // new BigDecimal(double) keeps the double's exact binary value. The remainder is therefore
        // exact for whole totals, but may carry a long tail for fractional ones.
        BigDecimal quantity_div = convertTwoPlacesBD(quantity_total / mult_reference);
        // remainder left by truncating the share; goes to the last card
        BigDecimal plus = quantity.subtract(quantity_div.multiply(mult));
        for(int i = 0; i < cards_frac.size(); i++){
            // compareTo returning 1 means the remainder is above zero. With no remainder, every
            // card, the last included, takes the plain branch.
            if(plus.compareTo(new BigDecimal(0)) == 1 && i == cards_frac.size() - 1){
                itemListCardFrac itemLast = cards_frac.get(i);
                BigDecimal last_mult = new BigDecimal(itemLast.getMult());
                BigDecimal qtd_final_last = quantity_div.multiply(last_mult);
                qtd_final_last = qtd_final_last.add(plus);
                cards_frac.get(i).setQtd(qtd_final_last.doubleValue());
            }else {
                BigDecimal card_mult = new BigDecimal(cards_frac.get(i).getMult());
                BigDecimal qtd_final = quantity_div.multiply(card_mult);
                cards_frac.get(i).setQtd(qtd_final.doubleValue());
            }
        }

    }

    /**
     * Total of all card counts, that is, how many equal shares the quantity is cut into.
     */
    private int getQuantitysCards(){
        int count = 0;

        for(itemListCardFrac i : cards_frac){
            count+=i.getMult();
        }

        return count;
    }

    /**
     * RoundingMode.DOWN truncates toward zero, e.g. 3.339 → 3.33. The cut-off part reappears as
     * the remainder in divideQuantity.
     */
    private BigDecimal convertTwoPlacesBD(double value){
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.DOWN);
        return bigDecimal;
    }

    private boolean checkProdFrac(String productId){
        productRepository productRepository = new productRepository(this);
        // The like pattern has no wildcard, so only a prd_frac of "S" matches, ignoring case as
        // SQLite's like does for ASCII.
        JSONArray products = productRepository.select("productId = ? AND prd_frac like ?", new String[]{productId, "S"}, null, null, null, null);
        return products.length() > 0;
    }

    /**
     * Returns the first matching product row, or null when the id has no row or the row cannot be
     * read.
     */
    private JSONObject getProduct(int productId){
        productRepository productRepository = new productRepository(this);
        JSONArray products = productRepository.select("productId = ?", new String[]{String.valueOf(productId)}, null, null, null, null);
        if(products.length() > 0){
            try {
                return products.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only true when the order has no stored items and none are pending here, so a split item is
     * always the only item in its order.
     */
    private boolean allowedInsertProdFrac(){
        itemRepository itemRepository = new itemRepository(this);
        ArrayList<itemOrder> items_db = itemRepository.select(new String[]{"*"}, "orderId = ?",
                new String[]{String.valueOf(order.getOrderId())}, null, null, null,
                null);
        return items_db.size() <= 0 && this.items.size() <= 0;
    }

    /**
     * For each item, the same object gets each card's number and share in turn and is inserted
     * once per card, so the repository receives one row per card. Afterwards the object holds the
     * last card's values. Unlike insertItems, no flavor or other rows are written here.
     */
    private void insertItemsFrac(){
        itemRepository itemRepository = new itemRepository(this);
        for(itemOrder item : items){
            for(itemListCardFrac itemFrac : cards_frac){
                item.setCard(itemFrac.getCard());
                item.setQuantity(itemFrac.getQtd());
                itemRepository.insert(item);
            }
        }
        // In edit mode the card number is cleared before the result is built, matching
        // insertItems.
        if(editCard)    //Caso tenha clicado num card
            cardNumber = 0;
        sendResultToOrderActivityFrac();
    }

    /**
     * The result carries frac=true and the card list instead of a card number, since the rows are
     * already stored for every card.
     */
    private void sendResultToOrderActivityFrac(){
        Intent i = new Intent();
        i.putExtra("frac", true);   // ITEM já foi inserido pois é fracionário.
        i.putParcelableArrayListExtra("cards", cards_frac);
        i.putExtra("notes_order", order.getObs());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Enter on a code that is already listed adds 1 to that item, whatever the quantity box holds,
     * instead of creating a second line. The row and the item are removed and the item is added
     * again at the end, which keeps items and the table rows in the same order. Returns false when
     * nothing matched or the input failed validation, so the caller then tries a normal add. A
     * product restricted at this time returns true once warned, so it is not warned twice.
     */
    private boolean updateQtdItem(){
        EditText prodCod = findViewById(R.id.prodCod);
        if(!checkEmpty()){
            // A blocked product returns true after checkTimeProduct has warned, so the Enter
            // handler does not call addProdItem and warn a second time.
            if(!checkTimeProduct(getProductId(prodCod.getText().toString())))
                return true;
            for(int i = 0; i < items.size(); i++){
                // Matches on the raw code text; the first pending item with that code is the one
                // incremented.
                if(prodCod.getText().toString().equals(items.get(i).getProdCode())){
                    itemOrder item = items.get(i);
                    item.setQuantity(item.getQuantity()+1.0);
                    TableLayout tableLayout = findViewById(R.id.tableProd);
                    // The first two table children come before the item rows, so the item at index
                    // i is child i+2.
                    tableLayout.removeView(tableLayout.getChildAt(i+2));
                    items.remove(i);
                    // The item goes back through adicionaItemComanda, so the location rules run
                    // again. The location dialog may reappear and set a new local_imp.
                    adicionaItemComanda(item);
                    clearBoxesOrderCard();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false and warns when prodDayWeek has a row for this product on today's weekday with
     * the current local time strictly between startTime and endTime. Otherwise it returns true.
     */
    private boolean checkTimeProduct(int productId){
        prodDayWeekRepository prodDayWeekRepository = new prodDayWeekRepository(this);
        // Short weekday name in Brazilian Portuguese. Accents and the dot are then stripped, so
        // the name compares as plain letters against the upper-cased day column.
        String day =  Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, new Locale("pt", "BR"));
        day = removerAcentos(day).replace(".","");
        // Adding 24 hours changes only the date, so time() still yields the current time of day in
        // local time.
        JSONArray products = prodDayWeekRepository.select("productId = ? AND UPPER(day) like ? AND time(current_timestamp, '24 hours', 'localtime') > time(startTime) AND " +
                "time(current_timestamp, '24 hours', 'localtime') < time(endTime)", new String[]{String.valueOf(productId), day},
                null, null, null, null);
        if(products.length() > 0){
            dialogMessage(getString(R.string.empty), getString(R.string.product_time));
            return false;
        }else
            return true;
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex
     * drops every non-ASCII char, so "á" becomes "a".
     */
    private String removerAcentos(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Looks the code up in the product table and returns its productId. An empty result makes
     * getJSONObject(0) throw, and the method returns -1.
     */
    private int getProductId(String prodCode){
        productRepository productRepository = new productRepository(this);
        JSONArray productsJSON;
        productsJSON = productRepository.select("productCode = ?", new String[]{prodCode}, null, null, null, null);
        try {
            JSONObject prod = productsJSON.getJSONObject(0);
            return prod.getInt("productId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Callers add the item to items before calling this, so the totals below include it and the
     * row lands at child items.size()+1, matching the i+2 offset.
     */
    private void addRowTableLayout(itemOrder item){
        enable_disable_buttonOK();
        sumConsumoTot();
        TableLayout tableLayout = findViewById(R.id.tableProd);
        tableLayout.setVisibility(View.VISIBLE);
        TableRow row = (TableRow) LayoutInflater.from(CardActivity.this).inflate(R.layout.table_row, null);
        TextView qtd = row.findViewById(R.id.attrib_qtdProd);
        // Quantities are doubles, so a quantity of 2 shows as "2.0 un".
        qtd.setText(item.getQuantity() + " un");
        TextView prod = row.findViewById(R.id.attrib_nameProd);
        prod.setText(item.getProdName());
        if(!item.getNotes().isEmpty()){
            TextView notes = row.findViewById(R.id.attrib_prodNotes);
            notes.setText(item.getNotes());
            row.findViewById(R.id.attrib_prodNotes).setVisibility(View.VISIBLE);

        }

        if(item.getNotesOther() != null && !item.getNotesOther().isEmpty()){
            TextView notesOthers = row.findViewById(R.id.attrib_prodNotesOthers);
            notesOthers.setText(item.getNotesOther());
            row.findViewById(R.id.attrib_prodNotesOthers).setVisibility(View.VISIBLE);
        }
        ArrayList<itemFlavor> flavors = item.getFlavors();
        if(flavors != null && !flavors.isEmpty()){
            String flavors_item = "";
            for(int i = 0; i < flavors.size(); i++){
                // A flavor with a piece count gets an "Nx " prefix, and names are joined with ",
                // ". For example, pieces 2 and 0 give "2x A, B".
                if(flavors.get(i).getPiece() > 0){
                    flavors_item += flavors.get(i).getPiece()+"x " + flavors.get(i).getFlavorObj().getFlavorDescription();
                }else
                    flavors_item += flavors.get(i).getFlavorObj().getFlavorDescription();
                if(i != flavors.size()-1)
                    flavors_item += ", ";
            }
            TextView flavors_txt = row.findViewById(R.id.attrib_flavorsProd);
            flavors_txt.setText(flavors_item);
            row.findViewById(R.id.attrib_flavorsProd).setVisibility(View.VISIBLE);
        }

        row.setClickable(true);
        // Tapping a row moves the item back into the input boxes for editing and removes it from
        // both the table and items. Its flavors and others are kept in flavors_edit and
        // others_edit, so the next flavor or festival screen opens prefilled.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's position is found by scanning from child 2, because index i-2 in items
                // is only valid with the two leading children skipped.
                for(int i = 2; i < tableLayout.getChildCount(); i++){
                    View v = tableLayout.getChildAt(i);
                    if(v == view){
                        itemOrder item = items.get(i-2);
                        EditText prodCod = findViewById(R.id.prodCod);
                        EditText prodQtd = findViewById(R.id.prodQtd);
                        EditText prodNotes = findViewById(R.id.prodNote);
                        TextView txtProdName = findViewById(R.id.labelProdName);
                        prodCod.setText(item.getProdCode());
                        prodQtd.setText(String.valueOf(item.getQuantity()));
                        prodNotes.setText(item.getNotes());
                        txtProdName.setText(item.getProdName());
                        flavors_edit = item.getFlavors();
                        others_edit = item.getOthers();
                        tableLayout.removeView(v);
                        items.remove(i-2);
                        sumConsumoTot();
                    }
                }
            }
        });

        row.setLongClickable(true);
        // A long press deletes the item and its row with no way back, then recalculates the total.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                for(int i = 2; i < tableLayout.getChildCount(); i++){
                    View v = tableLayout.getChildAt(i);
                    if(v == view) {
                        tableLayout.removeView(v);
                        items.remove(i - 2);
                        sumConsumoTot();
                    }
                }
                return true;
            }
        });

        tableLayout.addView(row);
    }

    /**
     * Only runs when expenditure display is on. It sums the pending items from scratch each time,
     * so removals are reflected, then shows them together with the server's consumo.
     */
    private void sumConsumoTot(){
        if(checkShowConsumacao()) {
            totItensPed = 0.0;
            for(int i = 0; i < items.size(); i++){
                totItensPed += sumConsumoItem(items.get(i));
            }
            showTxtConsumo(totItensPed + consumo);
        }
    }

    /**
     * Adds price × quantity for the product, quantity × pieces × price for each flavor and
     * quantity × price for each other. For a price of 10 at quantity 2, with one flavor piece at 3
     * and one other at 1.5: 20 + 6 + 3 = 29.
     */
    private Double sumConsumoItem(itemOrder item){
        Double tot = 0.0;
        productRepository productRepository = new productRepository(this);
        JSONArray products = productRepository.select("productId = ?", new String[]{String.valueOf(item.getProdId())}, null, null, null, null);
        for(int i = 0; i < products.length(); i++){
            try{
                tot += products.getJSONObject(i).getDouble("preco_venda") * item.getQuantity();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("teste", e.toString());
            }
        }
        if(item.getFlavors() != null && item.getFlavors().size() > 0) {
            flavorRepository flavorRepository = new flavorRepository(this);
            for (int i = 0; i < item.getFlavors().size(); i++) {
                ArrayList<Flavor> flavors = flavorRepository.select("flavorId = " + item.getFlavors().get(i).getFlavorId(), null, null, null, null, null);
                if (flavors.size() > 0) {
                    // A flavor with 0 pieces adds nothing to the price, even though it is listed
                    // on the row.
                    tot += item.getQuantity() * (item.getFlavors().get(i).getPiece() * flavors.get(0).getFlavorPrice());
                }
            }
        }

        if(item.getOthers() != null && item.getOthers().size() > 0){
            otherItemRepository otherItemRepository = new otherItemRepository(this);
            // The ids are joined into a comma list such as "1,4,9" for the IN clause below. The IN
            // query returns each matching row once, so an id listed twice is priced once.
            String OUIs = "";
            for (int i = 0; i < item.getOthers().size(); i++) {
                if(!OUIs.isEmpty())
                    OUIs += ",";
                OUIs += item.getOthers().get(i).getOuiId();
            }
            ArrayList<OtherItem> otherItens = otherItemRepository.select("ouiId in ("+OUIs+")", null, null, null, null, null);
            for (int i = 0; i < otherItens.size(); i++) {
                tot += item.getQuantity() * otherItens.get(i).getOuiPrice();
            }
        }

        return tot;
    }

    /**
     * notesOther starts as an empty string, which addRowTableLayout treats the same as having no
     * other notes.
     */
    public itemOrder newItemOrder(Long order_id, String prodCode, double quantity, String notes, String prodName, int prod_id){
        itemOrder item = new itemOrder();
        item.setOrderId(order_id);
        item.setProdCode(prodCode);
        item.setQuantity(quantity);
        item.setNotes(notes);
        item.setProdName(prodName);
        item.setProdId(prod_id);
        item.setNotesOther("");
        return item;
    }

    /**
     * Reads the code box again, not the item. It is only true when the product's flavor column is
     * exactly "S"; a missing column counts as false.
     */
    private boolean checkInsertFlavor(){
        EditText productCod = findViewById(R.id.prodCod);
        productRepository productRepository = new productRepository(this);
        JSONArray productsJSON;
        productsJSON = productRepository.select("productCode = ?", new String[]{productCod.getText().toString()}, null, null, null, null);
        if(productsJSON.length() > 0){
            boolean flavor = false;
            try {
                JSONObject product = productsJSON.getJSONObject(0);
                String prd_flavor = product.getString("flavor");
                if(prd_flavor.equals("S"))
                    flavor = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return flavor;
        }
        return false;
    }

    /**
     * Same lookup as checkInsertFlavor, but on the prd_festival column.
     */
    private boolean checkInsertFestival(){
        EditText productCod = findViewById(R.id.prodCod);
        productRepository productRepository = new productRepository(this);
        JSONArray productsJSON;
        productsJSON = productRepository.select("productCode = ?", new String[]{productCod.getText().toString()}, null, null, null, null);
        if(productsJSON.length() > 0){
            boolean festival = false;
            try {
                JSONObject product = productsJSON.getJSONObject(0);
                String prd_festival = product.getString("prd_festival");
                if(prd_festival.equals("S"))
                    festival = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return festival;
        }
        return false;
    }

    /**
     * True when any product-other row exists for the product, which sends the item to the flavor
     * screen even without flavors.
     */
    private boolean checkInsertOthers(){
        EditText productCod = findViewById(R.id.prodCod);
        productOtherRepository productOtherRepository = new productOtherRepository(this);
        JSONArray otherItem = productOtherRepository.selectJSON("productId = ?", new String[]{String.valueOf(getProductId(productCod.getText().toString()))}, null,
                null, null, null);
        return otherItem.length() > 0;
    }

    /**
     * The edit lists are handed over once and then cleared, so a later new item does not inherit
     * another item's choices.
     */
    private void startFlavorActivity(String productCod){
        Bundle bundle = new Bundle();
        bundle.putString("productId", String.valueOf(getProductId(productCod)));
        bundle.putParcelableArrayList("flavors_edit", flavors_edit);
        bundle.putParcelableArrayList("others_edit", others_edit);
        Intent i = new Intent(this, FlavorActivity.class);
        i.putExtras(bundle);
        flavors_edit = null;
        others_edit = null;
        startActivityForResult(i, FLAVOR_ACTIVITY_REQUEST);
    }

    /**
     * Only flavors_edit is passed, under festival_edit. others_edit is cleared without being used.
     */
    private void startFestivalActivity(String productCod){
        Bundle bundle = new Bundle();
        bundle.putString("productId", String.valueOf(getProductId(productCod)));
        bundle.putParcelableArrayList("festival_edit", flavors_edit);
        Intent i = new Intent(this, FestivalActivity.class);
        i.putExtras(bundle);
        flavors_edit = null;
        others_edit = null;
        startActivityForResult(i, FESTIVAL_ACTIVITY_REQUEST);
    }

    /**
     * Lowers the box by 1 only while it is above 1, so 3.0 becomes 2.0 and 1.0 stays. A value such
     * as 1.5 still drops to 0.5.
     */
    public void decreaseQuantity(View view) {
        EditText prodQtd = findViewById(R.id.prodQtd);
        String prodQtdText = prodQtd.getText().toString();
        if(!prodQtdText.equals("")) {
            double prodQtdDouble = Double.parseDouble(prodQtdText);
            if(prodQtdDouble > 1)
                prodQtd.setText(Double.toString(--prodQtdDouble));
        }
    }

    /**
     * An empty box becomes "1.0"; otherwise the value is raised by 1 and written back in Double's
     * text form.
     */
    public void increaseQuantity(View view) {
        EditText prodQtd = findViewById(R.id.prodQtd);
        String prodQtdText = prodQtd.getText().toString();
        if(prodQtdText.matches("")){
            prodQtd.setText("1.0");
        }else {
            double prodQtdDouble = Double.parseDouble(prodQtdText);
            prodQtd.setText(Double.toString(++prodQtdDouble));
        }
    }

    public void clearInput(View view) {
        clearBoxesOrderCard();
    }

    /**
     * The quantity goes back to "1.0", not empty. Clearing the code fires the text watcher, which
     * empties the name label and switches the buttons.
     */
    private void clearBoxesOrderCard(){
        EditText productCod = findViewById(R.id.prodCod);
        EditText prodQtd = findViewById(R.id.prodQtd);
        EditText prodNotes = findViewById(R.id.prodNote);
        TextView txtProdName = findViewById(R.id.labelProdName);
        productCod.setText("");
        prodQtd.setText("1.0");
        prodNotes.setText("");
        txtProdName.setText("");
        productCod.requestFocus();
    }

    /**
     * Stamps every item with the current card number, inserts it and uses the returned row id to
     * write its flavors and others. It then returns the result and finishes.
     */
    private void insertItems(){
        itemRepository itemRepository = new itemRepository(this);
        for(itemOrder item : items){
            item.setCard(this.cardNumber);
            Long id_item = itemRepository.insert(item);
            if(item.getFlavors() != null)
                insertFlavors(id_item, item.getFlavors());
            if(item.getOthers() != null)
                insertOthersItens(id_item, item.getOthers());
        }

        if(editCard)    //Caso tenha clicado num card
            cardNumber = 0;

        sendResultToOrderActivity();
    }

    private void insertFlavors(Long itemId, ArrayList<itemFlavor> flavors){
        itemFlavorRepository itemFlavorRepository = new itemFlavorRepository(this);
        for(itemFlavor fl : flavors){
            // Row ids are Long, but the flavor stores an int, so only the low 32 bits are kept.
            fl.setItemId(itemId.intValue());
            itemFlavorRepository.insert(fl);
        }
    }

    private void insertOthersItens(Long itemId, ArrayList<itemOtherOrder> others){
        itemOtherOrderRepository itemOtherOrderRepository = new itemOtherOrderRepository(this);
        for(itemOtherOrder oui : others){
            // Each other is linked by the new item id and its ouiId only; its other fields are not
            // written.
            itemOtherOrderRepository.insert(itemId, oui.getOuiId());
        }
    }

    /**
     * Returns the card number (0 after an edit) and the order notes, possibly changed in the notes
     * dialog.
     */
    private void sendResultToOrderActivity(){
        Intent i = new Intent();
        i.putExtra("card", this.cardNumber);
        i.putExtra("notes_order", order.getObs());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Finishing needs an empty code box and at least one item. Edit mode writes straight away. A
     * new card needs a connection, then either uses the table number as the card (cards off) or
     * asks for a card number.
     */
    public void requestCardNumber(View view) {
        if(checkCardEmptyCodProdEmpty()) {
            if(!editCard) {
                if (checkInternetConnection()) {
                    if (recoverDontUseCard())
                        defineCardNumber(String.valueOf(order.getTable()));
                    else {
                        AlertDialog.Builder build = new AlertDialog.Builder(this);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_table, null);
                        build.setView(dialogView);
                        TextView txt = dialogView.findViewById(R.id.textView);
                        txt.setText(getString(R.string.card_number));
                        final EditText edit = dialogView.findViewById(R.id.inputBox);
                        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty entry closes the dialog without doing anything.
                                if (!edit.getText().toString().isEmpty())
                                    defineCardNumber(edit.getText().toString());
                            }
                        });
                        build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        final AlertDialog alert = build.create();
                        edit.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                // Only key-down is handled, and Enter is always consumed, so the
                                // box never receives it as a newline even when empty.
                                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (i == KeyEvent.KEYCODE_ENTER) {
                                        if (!edit.getText().toString().isEmpty()) { //Se não tiver vazio
                                            defineCardNumber(edit.getText().toString());
                                            alert.cancel();
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        alert.show();
                    }
                } else {
                    dialogMessage(getString(R.string.empty), getString(R.string.no_internet));
                }
            }else{
                insertItems();
            }
        }
    }

    /**
     * The card number is stored before the server answers. Items are written only by
     * processResponseCard on success, and a network error is handled inside checkCard by a
     * notification.
     */
    private void defineCardNumber(String cardNumber){
        setCardNumber(Integer.parseInt(cardNumber));
        checkCard(cardNumber, new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                processResponseCard(result);
            }

            @Override
            public void onErrorResponse() {

            }
        });
    }

    private void processResponseCard(String result){
        try {
            JSONObject response = new JSONObject(result);
            if(response.getBoolean("error")){
                // Code 400 is replaced by a local message: "no active table" when cards are off,
                // otherwise "card not checked in". Any other error shows the server's own message.
                if(response.getInt("code") == 400){
                    String messageServer = response.getString("message");
                    String message = recoverDontUseCard() ? getString(R.string.no_active_table) : getString(R.string.no_Checkin_Card);
                    SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText("Atenção")
                            .setContentText(message)
                            .show();
                }else{
                    String messageServer = response.getString("message");
                    SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText("Atenção")
                            .setContentText(messageServer)
                            .show();
                }
            }else{
                // Only a success answer writes the items and closes the screen.
                insertItems();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText("Atenção")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Allows finishing only when the code box is empty and items exist. A filled code box is
     * reported first, even when the card is also empty.
     */
    private boolean checkCardEmptyCodProdEmpty(){
        EditText productCod = findViewById(R.id.prodCod);
        if(productCod.getText().toString().isEmpty() && items.size() > 0)
            return true;
        if(!productCod.getText().toString().isEmpty()) {
            dialogMessage(getString(R.string.attention), getString(R.string.cod_prod_filled));
        }
        else if (items.size() == 0) {
            dialogMessage(getString(R.string.attention), getString(R.string.empty_card));
        }else
            return true;

        return false;
    }

    /**
     * Defaults to false, so cards are used unless the preference says otherwise.
     */
    private boolean recoverDontUseCard(){
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", MODE_PRIVATE);
        return pref.getBoolean("dont_use_card", false);
    }

    private void textChangeCodProd(){
        EditText txtProdCod = findViewById(R.id.prodCod);
        txtProdCod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enable_disable_buttonOK();
                fillProdName();
            }
        });
    }

    private void enable_disable_buttonOK(){
        EditText codProd = findViewById(R.id.prodCod);
        String code = codProd.getText().toString();
        Button button_add_card = findViewById(R.id.buttonAddCard);
        Button button_add_prod = findViewById(R.id.buttonAddProduct);
        // Only one of the two buttons is visible: finishing the card when the box is empty and
        // items exist, adding a product otherwise.
        if(code.isEmpty() && items != null && items.size() > 0){
            button_add_card.setVisibility(View.VISIBLE);
            button_add_prod.setVisibility(View.INVISIBLE);
        }else{
            button_add_card.setVisibility(View.INVISIBLE);
            button_add_prod.setVisibility(View.VISIBLE);
        }
    }

    private void fillProdName(){
        EditText productCod = findViewById(R.id.prodCod);
        TextView txtProdName = findViewById(R.id.labelProdName);
        String codProd = productCod.getText().toString();
        if(!codProd.isEmpty()){
            productRepository productRepository = new productRepository(this);
            JSONArray productsJSON;
            productsJSON = productRepository.select("productCode = ?", new String[]{codProd}, null, null, null, null);
            // An unknown code empties the label, which checkEmpty later reports as product not
            // found.
            if(productsJSON.length() > 0){
                try {
                    JSONObject product = productsJSON.getJSONObject(0);
                    txtProdName.setText(product.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                txtProdName.setText("");
            }
        }else{
            txtProdName.setText("");
        }
    }

    /**
     * Returns true when the input is invalid and marks each failing box.
     */
    private boolean checkEmpty(){
        boolean check = false;
        EditText productCod = findViewById(R.id.prodCod);
        EditText prodQtd = findViewById(R.id.prodQtd);
        TextView txtProdName = findViewById(R.id.labelProdName);
        String prodCod = productCod.getText().toString();
        String prodQtdText = prodQtd.getText().toString();
        String prodNameText = txtProdName.getText().toString();
        boolean isEmpty = prodCod.isEmpty();
        if(isEmpty) {
            productCod.setError(getString(R.string.required));
            check = true;
        }
        // The zero test compares text, so "0" is caught while "0.0" or "00" pass on to the parse.
        if (prodQtdText.isEmpty() || prodQtdText.equals("0")) {
            prodQtd.setError(getString(R.string.required));
            check = true;
        }
        // A filled code with no product name means the code matched no product.
        if (prodNameText.isEmpty() && !isEmpty) {
            productCod.setError(getString(R.string.not_found_product));
            check = true;
        }
        // Errors are cleared only when every check passes, so a partial fix leaves the other marks
        // in place.
        if(!check){
            productCod.setError(null);
            prodQtd.setError(null);
            txtProdName.setError(null);
        }
        return check;
    }

    /**
     * Loads this card's items for the order and shows them, deletes each item's flavor rows, then
     * deletes the item rows. insertItems later writes them back with new ids.
     */
    private void recoverItemsCard(){
        itemRepository itemRepository = new itemRepository(this);
        ArrayList<itemOrder> items_db  = itemRepository.select(new String[]{"*"}, "card = ? AND orderId = ?",
                new String[]{String.valueOf(cardNumber), String.valueOf(order.getOrderId())}, null, null, null, null);
        for(int i = 0; i < items_db.size(); i++){
            itemOrder item = items_db.get(i);
            items.add(item);
            addRowTableLayout(items_db.get(i));
            deleteItemFlavors(String.valueOf(item.getItemId()));
        }

        itemRepository.delete("card = ? AND orderId = ?", new String[]{String.valueOf(cardNumber), String.valueOf(order.getOrderId())});
    }

    /**
     * Same as recoverItemsCard, but the items come from the list the caller kept from an earlier
     * back press rather than from the database.
     */
    private void showPreviousItems(ArrayList<itemOrder> items){
        for(int i = 0; i < items.size(); i++){
            itemOrder item = items.get(i);
            this.items.add(item);
            addRowTableLayout(items.get(i));
            deleteItemFlavors(String.valueOf(item.getItemId()));
        }
    }

    private void setListenerCodProd(){
        EditText productCod = findViewById(R.id.prodCod);
        productCod.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if(i == KeyEvent.KEYCODE_ENTER) {
                        // Enter first tries to raise the quantity of a matching pending item; only
                        // when that returns false is a new item added.
                        if (!updateQtdItem())
                            addProdItem();
                        // Refocuses the code box 100 ms later, after any dialog or view change
                        // caused by the add.
                        handlerFocus.postDelayed(runable, 100);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void deleteItemFlavors(String itemId){
        itemFlavorRepository itemFlavorRepository = new itemFlavorRepository(this);
        itemFlavorRepository.delete("itemId = ?", new String[]{itemId});
    }

    /**
     * The search screen returns prdCode, which onActivityResult puts in the code box; the text
     * watcher then fills the name.
     */
    public void startSearchActivity(View view) {
        startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_ACTIVITY_REQUEST);
    }

    /**
     * Shows a progress dialog that cannot be cancelled. It then posts the card and one entry per
     * pending item whose product exists locally to the server's checkin action. On success the
     * progress closes and the raw answer goes to callback. On a network error it shows a
     * notification instead, and callback.onErrorResponse is never called.
     */
    private void checkCard(String cardNumber, VolleyCallback callback){
        final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Aguarde..");
        pDialog.setCancelable(false);
        pDialog.show();
        try {
            JSONArray products = new JSONArray();
            for(int i = 0; i < items.size(); i++){
                JSONObject product = new JSONObject();
                JSONObject product_db = getProduct(items.get(i).getProdId());
                if(product_db != null){
                    product.put("prd_festival", product_db.optString("prd_festival"));
                    // The prd_repeticao field carries the product id.
                    product.put("prd_repeticao", product_db.optInt("productId"));
                    product.put("prd_prodfestival", product_db.optString("prd_prodfestival"));
                    // The item's flavors are sent as JSON, so the server check sees them too.
                    product.put("sabores", items.get(i).flavorsToJson());
                    products.put(product);
                }
            }
            JSONObject json_send = new JSONObject();
            json_send.put("card", cardNumber);
            json_send.put("produtos", products);
            RequestVolley volley = new RequestVolley(recoverURLServer());
            SingletonVolley.getInstance(this).addToRequestQueue(
                    volley.postRequest(json_send.toString(), "data", "checkin", new VolleyCallback() {
                        @Override
                        public void onSuccessResponse(String result) {
                            pDialog.cancel();
                            callback.onSuccessResponse(result);
                        }

                        @Override
                        public void onErrorResponse() {
                            pDialog.cancel();
                            showNotification();
                        }
                    })
            );
        } catch (JSONException e) {
            pDialog.cancel();
            e.printStackTrace();
            SweetAlertDialog dialog = new SweetAlertDialog(CardActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText("Atenção")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    private void showNotification(){
        new NotificationApp().notify(this);
    }

    /**
     * The notes are stored only in the order object. Every result sends them back through
     * notes_order, so cancelling keeps the earlier text.
     */
    public void openDialogOBS(View view){
        android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(this);
        LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inf.inflate(R.layout.dialog_notes_order, null);
        final EditText edit = dialogView.findViewById(R.id.notes_order);
        if(order.getObs() != null) {
            edit.setText(order.getObs());
            edit.setSelection(order.getObs().length());
        }
        build.setView(dialogView);
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                order.setObs(edit.getText().toString());
            }
        });
        build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        build.create().show();
    }

    private void dialogMessage(String title_dialog, String message_dialog){
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_message, null);
        build.setView(dialogView);
        TextView title = dialogView.findViewById(R.id.title_dialog);
        // An empty title hides the title view, so callers pass R.string.empty to show only the
        // message.
        if(title_dialog.isEmpty())
            title.setVisibility(View.GONE);
        else {
            title.setText(title_dialog);
            title.setVisibility(View.VISIBLE);
        }
        TextView message = dialogView.findViewById(R.id.message_dialog);
        message.setText(message_dialog);
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
    }

    private boolean checkInternetConnection(){
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports being both available and connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Returns null when no server URL is stored. Below major version 11 it returns the stored URL
     * unchanged. From 11 on, a stored value ending in "/" with app version "12.3" becomes the same
     * prefix followed by "12/".
     */
    private String recoverURLServer(){
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String URL = pref.getString("url", null);
        if(URL == null)
            return URL;
        else{
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String[] versionSplit = packageInfo.versionName.split("\\.");
                int versionValue = Integer.parseInt(versionSplit[0]);
                if(versionValue < 11)
                    return URL;
                else{
                    // from major version 11 on, the last character of the URL is replaced by "<major>/"
                    String URL_final = URL.substring(0,URL.length()-1);
                    URL_final += versionSplit[0]+"/";
                    return URL_final;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // When the package info cannot be read, the stored URL is returned unchanged.
                e.printStackTrace();
            }
        }
        return URL;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SEARCH_ACTIVITY_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String prdCode = data.getStringExtra("prdCode");
                EditText producCod = findViewById(R.id.prodCod);
                producCod.setText(prdCode);
            }
        }else if(requestCode == FLAVOR_ACTIVITY_REQUEST){
            // A non-OK result leaves item_aux set and adds nothing, so a cancelled flavor screen
            // drops the product.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                ArrayList<itemFlavor> flavors = bundle.getParcelableArrayList("flavors");
                ArrayList<itemOtherOrder> others = bundle.getParcelableArrayList("others");
                String notes = bundle.getString("notes");
                // The flavors, others and notes from the screen are attached to the parked item,
                // which then goes through the location rules like any other item.
                itemOrder item = item_aux;
                item.setFlavors(flavors);
                item.setOthers(others);
                item.setNotesOther(notes);
                adicionaItemComanda(item);
                item_aux = null;
            }
        }else if(requestCode == FESTIVAL_ACTIVITY_REQUEST){
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The festival screen returns only flavors; others and extra notes are left as
                // newItemOrder set them.
                ArrayList<itemFlavor> flavors = bundle.getParcelableArrayList("festival");
                itemOrder item = item_aux;
                item.setFlavors(flavors);
                adicionaItemComanda(item);
                item_aux = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only order, cardNumber, items and the item waiting for the flavor or festival screen
        // are saved. On restore, the table rows are rebuilt from items.
        outState.putParcelable("order", order);
        outState.putInt("cardNumber", cardNumber);
        outState.putParcelableArrayList("items", items);
        outState.putParcelable("item_aux", item_aux);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        order = savedInstanceState.getParcelable("order");
        cardNumber = savedInstanceState.getInt("cardNumber");
        items = savedInstanceState.getParcelableArrayList("items");
        item_aux = savedInstanceState.getParcelable("item_aux");
        // Rows are rebuilt in list order, so the i+2 offset between table children and items still
        // holds.
        for(int i = 0; i < items.size(); i++)
            addRowTableLayout(items.get(i));
    }

    @Override
    public void onBackPressed() {
        backResult();
    }

    private void backResult(){
        // In edit mode the card's rows were deleted when it opened, so they are written back now,
        // including any changes.
        if(editCard) {
            insertItems();
            finish();
        }else {
            // A new card is not stored. The count and the pending items go back to the caller,
            // which can reopen the screen with previous_card and itemsMemory.
            Intent resultBack = new Intent();
            resultBack.putExtra("qtdItems", items.size());
            if(!items.isEmpty())
                resultBack.putParcelableArrayListExtra("itemsMemory", items);
            resultBack.putExtra("notes_order", order.getObs());
            setResult(RESULT_OK, resultBack);
            finish();
        }
    }

    /**
     * Picks a production location for the item. With no locations defined, a product not flagged
     * for several locations, or the setting -2, the item is added as is. Any other setting except
     * -1 sets that location. Only -1 opens the dialog, which adds the item later.
     */
    private void itensLocalProducao(itemOrder item){
        JSONArray locais = new localProducaoRepository(this).select(null, null, null, null, null, null);
        if(locais.length() == 0){
            items.add(item);
            addRowTableLayout(item);
            return;
        }
        if(!produtoComLocalImp(item.getProdId())){
            items.add(item);
            addRowTableLayout(item);
            return;
        }

        int ambiente = Utils.recoverAmbiente(this);

        if(ambiente == -2){ // não usar
            items.add(item);
            addRowTableLayout(item);
            return;
        }

        if(ambiente != -1){ // usar esse ambiente
            item.setLocal_imp(ambiente);
            items.add(item);
            addRowTableLayout(item);
            return;
        }

        escolheAmbiente(item); // ambiente = -1 não tem ambiente definido nas configurações
    }

    /**
     * Position 0 of the list keeps the product's own setting and leaves local_imp unset; position
     * p maps to ambientes[p-1]. The last choice is preselected next time. The dialog cannot be
     * cancelled, so the item is added only through Save, which also writes a pending split item.
     */
    private void escolheAmbiente(itemOrder item){
        ArrayList<String> lista_dialog = new ArrayList<>();
        lista_dialog.add("Usar do cadastro do produto");

        JSONArray ambientes = new localProducaoRepository(this).select(null, null, null, null, null, null);
        int selected = 0;
        // Builds the list labels and finds the entry whose code matches previousAmbiente, shifted
        // by one for the leading entry. A row that cannot be read is rethrown unchecked.
        for(int i = 0; i < ambientes.length(); i++){
            try {
                lista_dialog.add(ambientes.getJSONObject(i).getString("lcp_descricao"));
                if(this.previousAmbiente == ambientes.getJSONObject(i).getInt("lcp_codigo"))
                    selected = i+1;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        View view = getLayoutInflater().inflate(R.layout.layout_spinner_ambiente, null);

        Spinner spinner_dialog = view.findViewById(R.id.spinner_dialog_ambiente);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, lista_dialog);
        spinner_dialog.setAdapter(adapter);
        spinner_dialog.setSelection(selected);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setView(view);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog alertaDialog = builder.create();

        view.findViewById(R.id.btSave_dialog_ambiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedItemPosition = spinner_dialog.getSelectedItemPosition();
                try {
                    if(selectedItemPosition != 0) {
                        // The chosen code is remembered so the next dialog preselects it, and it
                        // is set as the item's print location.
                        previousAmbiente = ambientes.getJSONObject(selectedItemPosition-1).getInt("lcp_codigo");
                        item.setLocal_imp(ambientes.getJSONObject(selectedItemPosition-1).getInt("lcp_codigo"));
                    } else
                        previousAmbiente = -1;
                    items.add(item);
                    addRowTableLayout(item);
                    alertaDialog.dismiss();
                    // A split item that was waiting in this dialog is written once it is in items,
                    // and that call also closes the screen.
                    if(fracPending)
                        insertItemsFrac();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        alertaDialog.show();
    }

    private boolean produtoComLocalImp(int productId){
        productRepository productRepository = new productRepository(this);
        // True when the product is flagged "S" for several print locations, which is what lets the
        // location dialog appear.
        JSONArray products = productRepository.select("prd_varios_local_imp = ? and productId = ?", new String[]{"S", String.valueOf(productId)}, null,
                null, null, null);
        return products.length() > 0;
    }

    /**
     * Every item, new or edited, enters items through here, so the location rules always run.
     */
    private void adicionaItemComanda(itemOrder item){
        itensLocalProducao(item);
    }

    public int getCardNumber(){
        return this.cardNumber;
    }

    public void setCardNumber(int cardNumber){
        this.cardNumber = cardNumber;
    }

    private boolean recoverDontUseTable(){
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", MODE_PRIVATE);
        return pref.getBoolean("dont_use_table", false);
    }

    /**
     * Defaults to true, so the expenditure shows unless the preference turns it off.
     */
    private boolean recoverShowConsumacao(){
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", MODE_PRIVATE);
        return pref.getBoolean("show_expenditure_table", true);
    }

    private boolean checkShowConsumacao(){
        // Expenditure is shown only when cards are off, tables are on and its preference is on.
        return recoverDontUseCard() && !recoverDontUseTable() && recoverShowConsumacao();
    }

    public void consumacao(){
        if(checkShowConsumacao())
            serverExpenditure(String.valueOf(order.getTable()));
    }

    /**
     * Posts the table number to the server's getConsumacao action. An answer with no items leaves
     * the total untouched, and network errors are ignored.
     */
    private void serverExpenditure(String table){
        RequestVolley volley = new RequestVolley(recoverURLServer());
        SingletonVolley.getInstance(this).addToRequestQueue(
                volley.postRequest(table, "card", "getConsumacao", new VolleyCallback() {
                    @Override
                    public void onSuccessResponse(String result) {
                        Log.w("CONSUMACAO",result);
                        JSONObject response;
                        try {
                            response = new JSONObject(result);
                            if(response.getJSONArray("itens").length() > 0) {
                                processConsumo(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse() {
                    }
                })
        );
    }

    /**
     * Items must be merged with their extras and others before summing, because sumConsumo reads
     * the extras and others arrays that getItensConsumo adds.
     */
    private void processConsumo(JSONObject response){
        getItensConsumo(response);
        sumConsumo(itensConsumo);
    }

    /**
     * Returns the index of the first item whose ID_ITEM text equals id, or null when none matches.
     * A JSON null ID_ITEM compares as "".
     */
    private Integer getIndexItem(JSONArray array, String id){
        for(int i = 0; i < array.length(); i++){
            try {
                if(optString(array.getJSONObject(i), "ID_ITEM").equals(id)) return i;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    private String optString(JSONObject object, String field){
        // A JSON null becomes "", so a missing id never matches a real id string.
        return object.isNull(field) ? "" : object.optString(field);
    }

    /**
     * Adds price × quantity per item, plus each extra's and each other's price × the item's
     * quantity. For PRECO 8 and QTD 2, with one extra at 1.5 and one other at 2: 16 + 3 + 4 = 23.
     * An entry that fails midway keeps the parts added before the error.
     */
    private void sumConsumo(JSONArray array){
        for(int i = 0; i < array.length(); i++){
            try {
                JSONObject object = array.getJSONObject(i);
                consumo += object.getDouble("PRECO") * object.getDouble("QTD");
                JSONArray array_extra = object.getJSONArray("extras");
                for(int j = 0; j < array_extra.length(); j++){
                    JSONObject extra = array_extra.getJSONObject(j);
                    consumo += extra.getDouble("PRECOSABOR") * object.getDouble("QTD");
                }
                JSONArray array_others = object.getJSONArray("others");
                for(int j = 0; j < array_others.length(); j++){
                    JSONObject others = array_others.getJSONObject(j);
                    consumo += others.getDouble("OUI_VALOR") * object.getDouble("QTD");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showTxtConsumo(totItensPed + consumo);
    }

    private void showTxtConsumo(Double value){
        // Shows the total only when positive and never hides it again. The two decimals follow the
        // device's default locale.
        if(value > 0) {
            LinearLayout layout = findViewById(R.id.layout_consumacao);
            layout.setVisibility(View.VISIBLE);
            TextView consumacao = findViewById(R.id.vlr_tot_cons);
            consumacao.setText("R$" + String.format("%.2f", value));
        }
    }

    /**
     * Gives every server item empty extras and others arrays, then appends each adicionais and
     * outros entry to the item with the same ID_ITEM. For example, two extras with ID_ITEM 7 both
     * land on item 7. Entries whose id matches no item are dropped.
     */
    private void getItensConsumo(JSONObject response){
        try {
            JSONArray itens = response.getJSONArray("itens");
            JSONArray itens_ac = response.getJSONArray("adicionais");
            JSONArray itens_out = response.getJSONArray("outros");

            for(int i = 0; i < itens.length(); i++){
                JSONObject object = itens.getJSONObject(i);
                object.put("extras", new JSONArray());
                object.put("others", new JSONArray());
            }

            for(int i = 0; i < itens_ac.length(); i++) {
                JSONObject item_extra = itens_ac.getJSONObject(i);
                Integer position_item = getIndexItem(itens, optString(item_extra, "ID_ITEM"));
                if(position_item != null) {
                    JSONObject item = itens.getJSONObject(position_item);
                    JSONArray extras = item.getJSONArray("extras");
                    extras.put(item_extra);
                    item.put("extras", extras);
                    itens.put(position_item, item);
                }
            }

            for(int i = 0; i < itens_out.length(); i++){
                JSONObject item_other = itens_out.getJSONObject(i);
                Integer position_item = getIndexItem(itens, optString(item_other, "ID_ITEM"));
                if(position_item != null) {
                    JSONObject item = itens.getJSONObject(position_item);
                    JSONArray others = item.getJSONArray("others");
                    others.put(item_other);
                    item.put("others", others);
                    itens.put(position_item, item);
                }
            }
            this.itensConsumo = itens;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the pending items, with flavor and other rows priced from the local tables, then the
     * server items with their extras and others. Each list gets a blank row and a total row only
     * when its total is positive. The progress dialog is closed right before the result is shown.
     */
    public void dialogConsumo(View view) {
        ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.loading), true);
        progress.setCanceledOnTouchOutside(false);
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_consumo_comanda, null);
        build.setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        TableLayout listOrderItems = dialogView.findViewById(R.id.listConsumoPedidoDialog);
        listOrderItems.removeAllViews();
        for(int i = 0; i < items.size(); i++){
            try {
                itemOrder item = items.get(i);
                productRepository productRepository = new productRepository(this);
                JSONArray products = productRepository.select("productId = ?", new String[]{String.valueOf(item.getProdId())}, null, null, null, null);
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                TextView nameProdExpenditure = row.findViewById(R.id.nameProdExpenditure);
                nameProdExpenditure.setText(item.getProdName());
                TextView qtdProdExpenditure = row.findViewById(R.id.qtdProdExpenditure);
                qtdProdExpenditure.setText(item.getQuantity() + " un");
                TextView priceProdExpenditure = row.findViewById(R.id.priceProdExpenditure);
                // A product missing locally makes getJSONObject(0) throw. The catch below then
                // skips that item's row and its flavor and other rows.
                priceProdExpenditure.setText("R$"+String.format("%.2f", products.getJSONObject(0).getDouble("preco_venda") * item.getQuantity()));
                listOrderItems.addView(row);

                if(item.getFlavors() != null && item.getFlavors().size() > 0) {
                    flavorRepository flavorRepository = new flavorRepository(this);
                    for (int j = 0; j < item.getFlavors().size(); j++) {
                        itemFlavor item_flavor = item.getFlavors().get(j);
                        ArrayList<Flavor> flavors = flavorRepository.select("flavorId = ?", new String[]{String.valueOf(item_flavor.getFlavorId())}, null, null, null, null);
                        Flavor flavor = flavors.get(0);
                        TableRow row_flavor = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                        TextView nameProdExpenditure_flavor = row_flavor.findViewById(R.id.nameProdExpenditure);
                        nameProdExpenditure_flavor.setText(flavor.getFlavorDescription());
                        TextView qtdProdExpenditure_flavor = row_flavor.findViewById(R.id.qtdProdExpenditure);
                        qtdProdExpenditure_flavor.setText(item.getQuantity() + " un");
                        TextView priceProdExpenditure_flavor = row_flavor.findViewById(R.id.priceProdExpenditure);
                        // Priced like sumConsumoItem: quantity × pieces × flavor price.
                        priceProdExpenditure_flavor.setText("R$" + String.format("%.2f", item.getQuantity()*item_flavor.getPiece()*flavor.getFlavorPrice()));
                        listOrderItems.addView(row_flavor);
                    }
                }

                if(item.getOthers() != null && item.getOthers().size() > 0){
                    otherItemRepository otherItemRepository = new otherItemRepository(this);
                    for (int j = 0; j < item.getOthers().size(); j++) {
                        itemOtherOrder itemOuiOrder = item.getOthers().get(j);
                        ArrayList<OtherItem> ouis = otherItemRepository.select("ouiId = ?", new String[]{String.valueOf(itemOuiOrder.getOuiId())}, null, null, null, null);
                        OtherItem ouiItem = ouis.get(0);
                        TableRow row_oui = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                        TextView nameProdExpenditure_oui = row_oui.findViewById(R.id.nameProdExpenditure);
                        nameProdExpenditure_oui.setText(ouiItem.getOuiDesc());
                        TextView qtdProdExpenditure_oui = row_oui.findViewById(R.id.qtdProdExpenditure);
                        qtdProdExpenditure_oui.setText(item.getQuantity() + " un");
                        TextView priceProdExpenditure_oui = row_oui.findViewById(R.id.priceProdExpenditure);
                        priceProdExpenditure_oui.setText("R$" + String.format("%.2f", item.getQuantity() * ouiItem.getOuiPrice()));
                        listOrderItems.addView(row_oui);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The total shown is totItensPed from sumConsumoTot, not a sum of the rows above, so it is
        // only kept current when expenditure display is on.
        if(totItensPed > 0) {
            TableRow blankRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            TextView emptyName = blankRow.findViewById(R.id.nameProdExpenditure);
            emptyName.setText("");
            TextView emptyQtd = blankRow.findViewById(R.id.qtdProdExpenditure);
            emptyQtd.setText("");
            TextView emptyPrice = blankRow.findViewById(R.id.priceProdExpenditure);
            emptyPrice.setText("");
            listOrderItems.addView(blankRow);

            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            TextView empty = row.findViewById(R.id.nameProdExpenditure);
            empty.setText("");
            TextView total = row.findViewById(R.id.qtdProdExpenditure);
            total.setText("Total");
            TextView totalValue = row.findViewById(R.id.priceProdExpenditure);
            totalValue.setText("R$" + String.format("%.2f", totItensPed));
            listOrderItems.addView(row);
        }

        TableLayout listExpenditure = dialogView.findViewById(R.id.listConsumoDialog);
        listExpenditure.removeAllViews();
        for(int i = 0; i < itensConsumo.length(); i++){
            try {
                JSONObject item = itensConsumo.getJSONObject(i);
                TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                TextView nameProdExpenditure = row.findViewById(R.id.nameProdExpenditure);
                // Names come from the server's PRODUTO field, and extras and others use SBRDESC
                // and OUI_DESCRICAO.
                nameProdExpenditure.setText(item.get("PRODUTO").toString());
                TextView qtdProdExpenditure = row.findViewById(R.id.qtdProdExpenditure);
                qtdProdExpenditure.setText(String.valueOf(item.getDouble("QTD")) + " un");
                TextView priceProdExpenditure = row.findViewById(R.id.priceProdExpenditure);
                priceProdExpenditure.setText("R$"+String.format("%.2f", item.getDouble("PRECO") * item.getDouble("QTD")));
                listExpenditure.addView(row);

                JSONArray adicionais = item.getJSONArray("extras");
                for(int j = 0; j < adicionais.length(); j++){
                    JSONObject adicional = adicionais.getJSONObject(j);
                    TableRow row_ac = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                    TextView nameProdExpenditure_ac = row_ac.findViewById(R.id.nameProdExpenditure);
                    nameProdExpenditure_ac.setText(adicional.get("SBRDESC").toString());
                    TextView qtdProdExpenditure_ac = row_ac.findViewById(R.id.qtdProdExpenditure);
                    qtdProdExpenditure_ac.setText(String.valueOf(item.getDouble("QTD"))+ " un");
                    TextView priceProdExpenditure_ac = row_ac.findViewById(R.id.priceProdExpenditure);
                    // An extra's price is multiplied by its parent item's quantity, as in
                    // sumConsumo.
                    priceProdExpenditure_ac.setText("R$"+String.format("%.2f", item.getDouble("QTD") * adicional.getDouble("PRECOSABOR")));
                    listExpenditure.addView(row_ac);
                }

                JSONArray outros = item.getJSONArray("others");
                for(int j = 0; j < outros.length(); j++){
                    JSONObject outro = outros.getJSONObject(j);
                    TableRow row_ac = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);

                    TextView nameProdExpenditure_ac = row_ac.findViewById(R.id.nameProdExpenditure);
                    nameProdExpenditure_ac.setText(outro.get("OUI_DESCRICAO").toString());
                    TextView qtdProdExpenditure_ac = row_ac.findViewById(R.id.qtdProdExpenditure);
                    qtdProdExpenditure_ac.setText(String.valueOf(item.getDouble("QTD"))+ " un");
                    TextView priceProdExpenditure_ac = row_ac.findViewById(R.id.priceProdExpenditure);
                    priceProdExpenditure_ac.setText("R$"+String.format("%.2f", item.getDouble("QTD") * outro.getDouble("OUI_VALOR")));
                    listExpenditure.addView(row_ac);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // consumo here is the same accumulated total that sumConsumo computed.
        if(consumo > 0) {
            TableRow blankRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            TextView emptyName = blankRow.findViewById(R.id.nameProdExpenditure);
            emptyName.setText("");
            TextView emptyQtd = blankRow.findViewById(R.id.qtdProdExpenditure);
            emptyQtd.setText("");
            TextView emptyPrice = blankRow.findViewById(R.id.priceProdExpenditure);
            emptyPrice.setText("");
            listExpenditure.addView(blankRow);

            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            TextView empty = row.findViewById(R.id.nameProdExpenditure);
            empty.setText("");
            TextView total = row.findViewById(R.id.qtdProdExpenditure);
            total.setText("Total");
            TextView totalValue = row.findViewById(R.id.priceProdExpenditure);
            totalValue.setText("R$" + String.format("%.2f", consumo));
            listExpenditure.addView(row);
        }
        progress.cancel();
        AlertDialog dialog = build.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
