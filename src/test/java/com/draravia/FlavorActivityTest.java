/*
 * Tests the flavor and extras picker that the card screen opens. Before each test the catalogue is
 * synced and a card screen is built. flavorsOf adds a product code and builds the screen the card
 * requested. The other helpers press a child row's buttons, confirm, and read the group headers.
 * Confirming either finishes the screen with a result or shows a dialog listing every broken group
 * limit.
 */
package com.draravia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import dao.itemRepository;
import model.itemFlavor;
import model.itemOrder;
import model.itemOtherOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlavorActivityTest extends AppTestBase {

    /**
     * card is rebuilt before each test. toFlavor holds the latest request intent, so a test can
     * answer it through receiveResult.
     */
    private CardActivity card;
    private Intent toFlavor;

    @Before
    public void catalogueSynced() throws Exception {
        saveServer();
        CardActivityTest.sync(this);
        card = Robolectric.buildActivity(CardActivity.class, CardActivityTest.cardIntent(this, 3)).setup().get();
    }

    /** Adds the product on the card and opens the screen the card asked for. */
    private FlavorActivity flavorsOf(String code) {
        ((EditText) card.findViewById(R.id.prodCod)).setText(code);
        card.findViewById(R.id.buttonAddProduct).performClick();
        toFlavor = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(FlavorActivity.class.getName(), toFlavor.getComponent().getClassName());
        return Robolectric.buildActivity(FlavorActivity.class, toFlavor).setup().get();
    }

    /** The row the list shows for that child. */
    private static View child(FlavorActivity f, int group, int child) {
        ExpandableListView list = f.findViewById(R.id.list_expandable_extras);
        // Asks the adapter for a new child view with no view to reuse. Its buttons act on the
        // adapter's data, so clicks count even though the view is never on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static void more(FlavorActivity f, int group, int child) {
        child(f, group, child).findViewById(R.id.buttonMoreQtdFlavor).performClick();
    }

    private static void check(FlavorActivity f, int group, int child) {
        child(f, group, child).findViewById(R.id.item_checkbox).performClick();
    }

    /**
     * Returns an empty string when the picks were accepted and the screen is finishing; otherwise
     * returns the text of the dialog that rejected them.
     */
    private String ok(FlavorActivity f) {
        f.getSelecteds(null);
        CardActivityTest.idle();
        return f.isFinishing() ? "" : texts(latestDialog().getWindow().getDecorView());
    }

    private static String groups(FlavorActivity f) {
        ExpandableListView list = f.findViewById(R.id.list_expandable_extras);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        // Joins each group header's texts: the name, then its limits, such as 1 - 2 for a minimum
        // of 1 and a maximum of 2.
        for (int i = 0; i < adapter.getGroupCount(); i++) out.append(texts(adapter.getGroupView(i, false, null, list)));
        return out.toString();
    }

    @Test
    public void flavorsAndExtrasGoBackToTheItem() throws Exception {
        answer("checkin", "{\"error\": false}");
        FlavorActivity f = flavorsOf("20");
        assertEquals("3", toFlavor.getStringExtra("productId"));
        // Product 20 has a flavor group of 1 to 2 choices and an extras group with no limit text.
        assertEquals("SABORES | 1 - 2 | ADICIONAIS |   | ", groups(f));
        assertTrue(ok(f).contains("Por favor, escolha:\n- No mínimo 1 opções para sabores"));
        // Two flavors in group 0 and one extra in group 1 stay within the limits, so the second
        // confirm is accepted.
        more(f, 0, 0);
        more(f, 0, 2);
        more(f, 1, 1);
        assertEquals("", ok(f));
        shadowOf(card).receiveResult(toFlavor, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        TableLayout table = card.findViewById(R.id.tableProd);
        assertEquals("1x CALABRESA, 1x QUATRO QUEIJOS, 1x BORDA RECHEADA",
                ((TextView) table.getChildAt(2).findViewById(R.id.attrib_flavorsProd)).getText().toString());

        CardActivityTest.close(card, "105");
        waitFor(card::isFinishing);
        ArrayList<itemOrder> items = new itemRepository(app).select(new String[]{"*"}, null, null, null, null, null, null);
        ArrayList<itemFlavor> flavors = items.get(0).getFlavors();
        // The extra is stored along with the two flavors, so three rows come back; the third is
        // the border, id 4.
        assertEquals(3, flavors.size());
        assertEquals(4, flavors.get(2).getFlavorId());
    }

    @Test
    public void groupLimitsAreChecked() throws Exception {
        FlavorActivity f = flavorsOf("20");
        more(f, 0, 0);
        more(f, 0, 1);
        more(f, 0, 2);
        ((EditText) child(f, 1, 1).findViewById(R.id.flavorQtd)).setText("2");
        assertTrue(ok(f).contains("Por favor, escolha:\n- No máximo 2 opções para sabores\n- No máximo 1x para BORDA RECHEADA"));

        FlavorActivity b = flavorsOf("30");
        // Product 30 has a side-dish group with only a maximum of 2 and a doneness group of
        // exactly 1.
        assertEquals("ACOMPANHAMENTOS | máx. 2 | PONTO DA CARNE | 1 - 1 | ", groups(b));
        check(b, 0, 0);
        check(b, 0, 1);
        check(b, 0, 2);
        assertTrue(ok(b).contains("Por favor, escolha:\n- No mínimo 1 opções para ponto da carne"));
        // After the doneness pick the result holds 3 others, and the notes list only two sides. So
        // the third tick in the group capped at 2 was not kept.
        check(b, 1, 0);
        assertEquals("", ok(b));
        Intent result = shadowOf(b).getResultIntent();
        ArrayList<itemOtherOrder> others = result.getParcelableArrayListExtra("others");
        assertEquals(3, others.size());
        assertEquals("ACOMPANHAMENTOS: BATATA FRITA, SALADA; PONTO DA CARNE: AO PONTO", result.getStringExtra("notes"));
    }
}
