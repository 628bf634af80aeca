/*
 * Walks a festival product from the card screen to the festival picker and back. Code 40 makes the
 * card screen start FestivalActivity for a result, with productId 5. On the picker the test
 * filters, raises a quantity and adds notes, then feeds the picker's result back to the card. The
 * checkin post must then carry the product flagged as festival, with a single flavor entry holding
 * its piece count.
 */
package com.draravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FestivalActivityTest extends AppTestBase {

    @Test
    public void festivalPicksGoBackToTheItemAndTheCheckin() throws Exception {
        saveServer();
        // Helpers shared with CardActivityTest fill the catalogue and build the card screen's
        // intent.
        CardActivityTest.sync(this);
        answer("checkin", "{\"error\": false}");
        CardActivity card = Robolectric.buildActivity(CardActivity.class, CardActivityTest.cardIntent(this, 3)).setup().get();
        ((EditText) card.findViewById(R.id.prodCod)).setText("40");
        card.findViewById(R.id.buttonAddProduct).performClick();
        Intent toFestival = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals("5", toFestival.getStringExtra("productId"));
        FestivalActivity f = Robolectric.buildActivity(FestivalActivity.class, toFestival).setup().get();
        ListView list = f.findViewById(R.id.list_festival);
        assertEquals(3, list.getAdapter().getCount());

        // Confirming with nothing picked must show the warning and leave the screen open.
        f.getSelected(null);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Nenhum item do rodízio selecionado!"));

        ((EditText) f.findViewById(R.id.filter_festival)).setText("frango");
        assertEquals(1, list.getAdapter().getCount());
        // A fresh row view from the adapter. Its buttons change the adapter's item, so the two
        // presses below give quantity 2.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("RODIZIO FRANGO", ((TextView) row.findViewById(R.id.flavor_name)).getText().toString());
        row.findViewById(R.id.buttonMoreQtdFlavor).performClick();
        row.findViewById(R.id.buttonMoreQtdFlavor).performClick();
        row.findViewById(R.id.notes_item_checkbox).performClick();
        AlertDialog notes = (AlertDialog) latestDialog();
        ((EditText) notes.findViewById(R.id.notes_extrasflavors)).setText("sem cebola");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the notes dialog's work finish before confirming; the screen then finishes with its
        // result.
        CardActivityTest.idle();
        f.getSelected(null);
        assertTrue(f.isFinishing());

        // Hands the picker's result to the card screen as a RESULT_OK answer to the request the
        // card started.
        shadowOf(card).receiveResult(toFestival, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        TableLayout table = card.findViewById(R.id.tableProd);
        assertEquals("2x RODIZIO FRANGO", ((TextView) table.getChildAt(2).findViewById(R.id.attrib_flavorsProd)).getText().toString());
        CardActivityTest.close(card, "105");
        waitFor(card::isFinishing);
        JSONObject product = new JSONObject(calls("checkin").get(0).get("data")).getJSONArray("produtos").getJSONObject(0);
        // The festival flavor is posted once, id 7 with piece 2, rather than as two entries of one
        // piece, and it carries the typed notes.
        assertEquals("S", product.getString("prd_festival"));
        JSONArray flavors = product.getJSONArray("sabores");
        assertEquals(1, flavors.length());
        assertEquals(7, flavors.getJSONObject(0).getInt("flavorID"));
        assertEquals(2, flavors.getJSONObject(0).getInt("piece"));
        assertEquals("sem cebola", flavors.getJSONObject(0).getString("notes"));
    }
}
