/*
 * Drives the order-expenditure screen through a card search. A blank card number shows a prompt
 * dialog and sends no getPedidos request, while card 105 loads the replied orders into an
 * expandable list. Each group row shows the order id, the elapsed minutes as hours:minutes and a
 * status that depends on the delivery time, and each child row shows an item. Clicking an item
 * that has extras opens a dialog that lists its additions and other options.
 */
package com.draravia;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderExpenditureActivityTest extends AppTestBase {

    @Test
    public void ordersOfCardWithElapsedTimeStatusItemsAndExtras() throws Exception {
        saveServer();
        OrderExpenditureActivity a = Robolectric.buildActivity(OrderExpenditureActivity.class).setup().get();
        EditText card = a.findViewById(R.id.numberCardOrderExpenditure);
        // The search control is taken as the second child of the card field's parent, so this test
        // depends on that layout order.
        View search = ((ViewGroup) card.getParent()).getChildAt(1);
        // Whitespace-only input counts as empty: the prompt appears, and the later check finds no
        // getPedidos call.
        card.setText("  ");
        search.performClick();
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Informe o número da mesa/comanda."));

        // Item 1 belongs to order 900 and is the only item with an addition and an "outros" row,
        // so only the burger carries the (+) mark and opens the extras dialog.
        answer("getPedidos", "{\"pedidos\": [{\"ID_VENDA\": 900, \"MINUTOS_DECORRIDOS\": \"135\", \"HORA_ENTREGA\": null},"
                + "{\"ID_VENDA\": 901, \"MINUTOS_DECORRIDOS\": \"5\", \"HORA_ENTREGA\": \"21:00\"}],"
                + "\"itens\": [{\"ID_VENDA\": 900, \"ID_ITEM\": 1, \"PRODUTO\": \"HAMBURGUER DA CASA\", \"QTD\": 1, \"PRECO\": 28},"
                + "{\"ID_VENDA\": 901, \"ID_ITEM\": 2, \"PRODUTO\": \"AGUA MINERAL\", \"QTD\": 2, \"PRECO\": 5}],"
                + "\"adicionais\": [{\"ID_ITEM\": 1, \"SBRDESC\": \"BACON EXTRA\", \"PRECOSABOR\": 4}],"
                + "\"outros\": [{\"ID_ITEM\": 1, \"OUI_DESCRICAO\": \"BATATA FRITA\", \"OUI_VALOR\": 6}]}");
        assertTrue(calls("getPedidos").isEmpty());
        card.setText("105");
        search.performClick();
        ExpandableListView list = a.findViewById(R.id.expandable_list_expenditure);
        // The adapter exists only after the reply is handled, so the test waits for it rather than
        // reading it at once.
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals("105", calls("getPedidos").get(0).get("card"));
        ExpandableListAdapter orders = list.getExpandableListAdapter();
        // 135 minutes shows as 02:15, that is 2 h 15 min. A null HORA_ENTREGA gives "Em
        // preparação", while order 901, with "21:00" and 5 minutes, gives "00:05 - Entregue".
        assertEquals("Pedido 900 | 02:15 - Em preparação | ", texts(orders.getGroupView(0, false, null, list)));
        assertEquals("Pedido 901 | 00:05 - Entregue | ", texts(orders.getGroupView(1, false, null, list)));
        assertEquals("AGUA MINERAL | 2.0 un | R$5.00 | ", texts(orders.getChildView(1, 0, true, null, list)));
        View burger = orders.getChildView(0, 0, true, null, list);
        assertEquals("HAMBURGUER DA CASA (+) | 1.0 un | R$28.00 | ", texts(burger));

        burger.performClick();
        // Idling the main looper lets the dialog opened by the click show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView extras = latestDialog().findViewById(R.id.list_view_layout);
        ListAdapter rows = extras.getAdapter();
        // There are two rows: the addition BACON EXTRA at 4 and the other option BATATA FRITA at
        // 6, each with quantity 1.
        assertEquals(2, rows.getCount());
        assertEquals("BACON EXTRA | 1 un | R$4.00 | ", texts(rows.getView(0, null, extras)));
        assertEquals("BATATA FRITA | 1 un | R$6.00 | ", texts(rows.getView(1, null, extras)));
    }
}
