/*
 * Shows a saved order received in the intent: its number, confirmation status, table, and its
 * items grouped by card. The order arrives as a Parcelable under "order". showProducts reads the
 * order's items from the local repository, and groupCard folds neighbouring rows with the same
 * card into one entry per card for AdapterCardListReport.
 */
package com.draravia;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dao.itemRepository;

import helper.AdapterCardListReport;
import helper.CardListReport;

import java.util.ArrayList;

import model.Order;
import model.itemOrder;

public class ReportActivity extends AppCompatActivity {

    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // getExtras() returns null when the intent has no extras, so this screen needs the "order"
        // extra to start.
        order = getIntent().getExtras().getParcelable("order");

        showInfos();
    }

    private void showInfos() {
        showOrderId();
        showStatus();
        showTableNumber();
        showProducts();
    }

    private void showOrderId() {
        TextView reportOrderNumber = findViewById(R.id.reportOrderNumber);
        reportOrderNumber.setText(String.valueOf(order.getOrderId()));
    }

    private void showStatus() {
        TextView tvStatus = findViewById(R.id.statusOrderReport);

        // Any value other than 0 or 1 falls to the last branch, shown as needing no confirmation.
        if (order.getConfirmed() == 0)
            tvStatus.setText(String.format(getString(R.string.status_order), "Não confirmado"));
        else if (order.getConfirmed() == 1)
            tvStatus.setText(String.format(getString(R.string.status_order), "Confirmado - Aguardando entrega"));
        else
            tvStatus.setText(String.format(getString(R.string.status_order), "Não necessita confirmação"));
    }

    private void showTableNumber() {
        TextView tvTable = findViewById(R.id.reportTableNumber);
        tvTable.setText(String.valueOf(order.getTable()));
    }

    private void showProducts() {
        itemRepository repItems = new itemRepository(this);
        // All columns of the rows whose orderId matches this order are handed to groupCard in the
        // order the repository returns them.
        ArrayList<itemOrder> items = repItems.select(
                new String[]{"*"},
                "orderId = ?",
                new String[]{String.valueOf(order.getOrderId())},
                null, null, "card", null);

        groupCard(items);
    }

    /**
     * Walks the rows once, opening a new group whenever the card changes. Example: cards 3, 3, 5
     * give group "3" with two items and group "5" with one; cards 3, 5, 3 give three groups,
     * because only neighbouring rows merge. An empty list sets no adapter.
     */
    private void groupCard(ArrayList<itemOrder> items) {
        if (items.size() > 0) {
            ArrayList<itemOrder> listOrderItens = new ArrayList<>();
            int i = 0;

            int card = items.get(0).getCard();

            ArrayList<CardListReport> listCard = new ArrayList<>();

            while (i < items.size()) {
                if (card == items.get(i).getCard())
                    listOrderItens.add(items.get(i));
                else {
                    CardListReport itemCardListReport = new CardListReport(String.valueOf(card), listOrderItens);
                    listCard.add(itemCardListReport);
                    listOrderItens = new ArrayList<>();
                    card = items.get(i).getCard();
                    listOrderItens.add(items.get(i));
                }
                // This runs after the current row is added, so the final group, which no card
                // change closes, is still stored.
                if (i == items.size() - 1) {
                    CardListReport itemCardListReport = new CardListReport(String.valueOf(card), listOrderItens);
                    listCard.add(itemCardListReport);
                }
                i++;
            }

            AdapterCardListReport adapterCardListReport = new AdapterCardListReport(ReportActivity.this, listCard);

            ListView listViewCard = findViewById(R.id.listReport);
            listViewCard.setAdapter(adapterCardListReport);
            // A transparent cache color hint keeps the list from painting an opaque background
            // while it scrolls.
            listViewCard.setCacheColorHint(Color.TRANSPARENT);
        }
    }

}
