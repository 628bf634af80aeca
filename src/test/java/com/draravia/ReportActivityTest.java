/*
 * Checks the order report screen, opened with an Order extra. It shows the order number, the table
 * and a status text chosen by the confirmed value. It then lists the order's items with one row
 * per card, cards in ascending order and items in insertion order. With dont_use_card set, a row
 * is labelled Mesa instead of Comanda.
 */
package com.draravia;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import dao.itemRepository;
import model.Order;
import model.itemOrder;

import static org.junit.Assert.assertEquals;

public class ReportActivityTest extends AppTestBase {

    /** The report as OrderActivity.pedidoInserido opens it, the order already under its id_venda. */
    private ReportActivity report(int confirmed) {
        // Only the confirmed argument varies between calls; 900 is the id that the items below are
        // saved under.
        Order order = new Order(900L, "2026-12-17 20:00:00", "dev", 12, 1, confirmed, 1, "1700000000", "N", "");
        return Robolectric.buildActivity(ReportActivity.class, new Intent(app, ReportActivity.class).putExtra("order", order)).setup().get();
    }

    private void item(int card, double qtd, String name) {
        // Each item is saved under order 900 with the given quantity, card number and product
        // name.
        new itemRepository(app).insert(new itemOrder(0, 900L, "10", qtd, card, "", name, 1, null, "", null, null));
    }

    @Test
    public void showsNumberStatusTableAndItemsByCard() {
        // Cards are inserted interleaved (106, 105, 106, 105), so the assertions prove both the
        // grouping by card and the ascending card order.
        item(106, 1, "AGUA MINERAL");
        item(105, 2, "CERVEJA LATA");
        item(106, 3, "CAIPIRINHA");
        item(105, 1, "PIZZA GRANDE");
        ReportActivity a = report(1);
        assertEquals("900", ((TextView) a.findViewById(R.id.reportOrderNumber)).getText().toString());
        assertEquals("Status: Confirmado - Aguardando entrega", ((TextView) a.findViewById(R.id.statusOrderReport)).getText().toString());
        assertEquals("12", ((TextView) a.findViewById(R.id.reportTableNumber)).getText().toString());
        ListView list = a.findViewById(R.id.listReport);
        ListAdapter cards = list.getAdapter();
        assertEquals(2, cards.getCount());
        assertEquals("Comanda 105 | 2.0 x CERVEJA LATA\n1.0 x PIZZA GRANDE | ", texts(cards.getView(0, null, list)));
        assertEquals("Comanda 106 | 1.0 x AGUA MINERAL\n3.0 x CAIPIRINHA | ", texts(cards.getView(1, null, list)));

        // confirmed 0 and 2 select the other two status texts; 1 gives "Confirmado - Aguardando
        // entrega".
        assertEquals("Status: Não confirmado", ((TextView) report(0).findViewById(R.id.statusOrderReport)).getText().toString());
        assertEquals("Status: Não necessita confirmação", ((TextView) report(2).findViewById(R.id.statusOrderReport)).getText().toString());

        // commit writes the preference synchronously, so the next report reads it. The new item on
        // card 5 is then shown as Mesa 5 in the first row, ahead of cards 105 and 106.
        prefs().edit().putBoolean("dont_use_card", true).commit();
        item(5, 1, "CERVEJA LATA");
        list = report(1).findViewById(R.id.listReport);
        assertEquals("Mesa 5 | 1.0 x CERVEJA LATA | ", texts(list.getAdapter().getView(0, null, list)));
    }
}
