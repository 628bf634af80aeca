/*
 * Checks the consumption screen for one card. It sends the card number, then lists each item with
 * its extras and other items beneath it, followed by a total row, and shows the table of the
 * latest item. An empty reply clears the list, shows a toast and blanks the table label.
 */
package com.draravia;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ExpenditureActivityTest extends AppTestBase {

    @Test
    public void consumptionListsItemsExtrasOthersTotalAndTable() throws Exception {
        saveServer();
        ExpenditureActivity a = Robolectric.buildActivity(ExpenditureActivity.class).setup().get();
        EditText card = a.findViewById(R.id.numberCardExpenditure);
        TableLayout rows = a.findViewById(R.id.listExpenditure);
        // Extras and others attach to items by ID_ITEM, and an extra takes its item's quantity.
        // The pizza is 2 x 55 = 110 and its border 2 x 8 = 16, so the total is 110 + 16 + 28 + 6 +
        // 5 = 165.
        answer("getConsumacao", "{\"itens\": ["
                + "{\"ID_ITEM\": 1, \"PRODUTO\": \"PIZZA GRANDE\", \"QTD\": 2, \"PRECO\": 55, \"MESA\": \"7\", \"DTHR_INC\": \"19:10\"},"
                + "{\"ID_ITEM\": 2, \"PRODUTO\": \"HAMBURGUER DA CASA\", \"QTD\": 1, \"PRECO\": 28, \"MESA\": \"12\", \"DTHR_INC\": \"21:05\"},"
                + "{\"ID_ITEM\": 3, \"PRODUTO\": \"AGUA MINERAL\", \"QTD\": 1, \"PRECO\": 5, \"MESA\": \"9\", \"DTHR_INC\": \"21:05\"}],"
                + "\"adicionais\": [{\"ID_ITEM\": 1, \"SBRDESC\": \"BORDA RECHEADA\", \"PRECOSABOR\": 8}],"
                + "\"outros\": [{\"ID_ITEM\": 2, \"OUI_DESCRICAO\": \"BATATA FRITA\", \"OUI_VALOR\": 6}]}");
        card.setText("105");
        ((ViewGroup) card.getParent()).getChildAt(1).performClick();
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("105", calls("getConsumacao").get(0).get("card"));
        assertEquals("PIZZA GRANDE | 2.0 un | R$110.00 | BORDA RECHEADA | 2.0 un | R$16.00 | "
                + "HAMBURGUER DA CASA | 1.0 un | R$28.00 | BATATA FRITA | 1.0 un | R$6.00 | "
                + "AGUA MINERAL | 1.0 un | R$5.00 | Total | R$165.00 | ", texts(rows));
        // the table of the latest item; a tie keeps the earlier one
        assertEquals("Mesa 12", ((TextView) a.findViewById(R.id.tableExpenditure)).getText().toString());

        answer("getConsumacao", "{\"itens\": [], \"adicionais\": [], \"outros\": []}");
        card.setText("106");
        ((ViewGroup) card.getParent()).getChildAt(1).performClick();
        waitFor(() -> rows.getChildCount() == 0);
        // Runs the main looper so the toast posted for the empty result exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Comanda sem consumo!", ShadowToast.getTextOfLatestToast());
        assertEquals(" ", ((TextView) a.findViewById(R.id.tableExpenditure)).getText().toString());
    }
}
