/*
 * Drives CheckinActivity, the form that registers a card with the client's name, phone and gender
 * and posts it to the server as addCheckin. open answers getEvent from the EVENTS template with
 * four flags filled in, starts the screen and waits for its loading dialog to close. fill types
 * the four main fields, save clicks the button labelled Salvar and returns the dialog's text,
 * reply answers a question about an extra product, and sent parses the latest post. Tests cover
 * the menu entry from MainActivity, field checks, which extra product enters the order, server
 * status codes, and filling the form by phone or from a synced client card.
 */
package com.draravia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import Util.SincronizaDados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckinActivityTest extends AppTestBase {

    /** getEvent answer; the flags: consumption for men, consumption optional, ticket optional, event optional. */
    private static final String EVENTS = "{'eventos': [{'PRD_CODIGO': 900, 'PRD_NOME': 'SHOW', 'PRD_PRECOVENDA': 25, 'PRD_EVENTO_F': 'S', 'PRD_EVENTO_M': 'S', 'PRD_EVENTO_OPCIONAL': '%4$s'}],"
            + " 'consumacao': [{'PRD_CODIGO': 901, 'PRD_NOME': 'BAR', 'PRD_PRECOVENDA': 50, 'PRD_CONSUMACAO_F': 'S', 'PRD_CONSUMACAO_M': '%1$s', 'PRD_CONSUMACAO_OPCIONAL': '%2$s', 'PRD_VLRINGRESSO': 10}],"
            + " 'ingresso': [{'PRD_CODIGO': 902, 'PRD_NOME': 'PISTA', 'PRD_PRECOVENDA': 30, 'PRD_INGRESSO_F': 'N', 'PRD_INGRESSO_M': 'S', 'PRD_INGRESSO_OPCIONAL': '%3$s'}]}";

    private CheckinActivity checkin;

    @Test
    public void checkinAsksOptionalExtrasPostsAndClearsTheFormOn201() throws Exception {
        saveServer();
        // With prm_autocheckin "S", the check-in menu item starts no screen and only shows a
        // message.
        prefs().edit().putString("prm_autocheckin", "S").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown().contains("servidor"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkin));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shown().contains(app.getString(R.string.autocheckin_selected)));
        prefs().edit().putString("prm_autocheckin", "N").commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkin));
        // The intent MainActivity started is reused, so the screen opens the same way as in the
        // app.
        open(shadowOf(app).getNextStartedActivity(), "N", "S", "S", "S");
        assertTrue(texts(checkin.findViewById(R.id.listEvents)).startsWith("SHOW | F/M | R$25"));
        assertTrue(texts(checkin.findViewById(R.id.listConsumacao)).startsWith("BAR | F | R$50"));
        // The consumption row also shows a second line labelled Morto.
        assertTrue(texts(checkin.findViewById(R.id.listConsumacao)).contains("Morto:"));
        assertTrue(texts(checkin.findViewById(R.id.listIngressos)).startsWith("PISTA | M | R$30"));

        answer("addCheckin", "{\"status_code\": \"201\"}");
        fill("7", "JOAO", "54", "991234567");
        save();
        // Questions come ticket first, then event: the ticket is declined and the event accepted,
        // so item 900 is what goes into the order.
        reply("PISTA", DialogInterface.BUTTON_NEGATIVE);
        reply("SHOW", DialogInterface.BUTTON_POSITIVE);
        JSONObject sent = sent();
        assertEquals("7", sent.getString("card"));
        assertEquals("JOAO", sent.getString("client"));
        // The phone is sent formatted as (ddd) followed by the number split 5-4.
        assertEquals("(54)99123-4567", sent.getString("phone"));
        // No radio button is touched here, and M is sent.
        assertEquals("M", sent.getString("gender"));
        assertEquals(900, item(sent).getInt("prodId"));
        assertEquals(7, item(sent).getInt("card"));
        waitFor(() -> shown().contains(app.getString(R.string.action_ok)));
        // A 201 reply shows the OK dialog and empties the form.
        assertEquals("", text(R.id.clientCheckin) + text(R.id.cardNumberCheckin) + text(R.id.phoneCheckin));
    }

    @Test
    public void missingFieldsAndBadDddOrPhoneStopTheCheckin() throws Exception {
        open(null, "N", "N", "S", "N");
        String required = app.getString(R.string.required_checkin);
        fill("", "JOAO", "54", "991234567");
        // Empty card, empty name and no gender each stop the save with the same required message.
        assertTrue(save().contains(required));
        fill("7", "", "54", "991234567");
        assertTrue(save().contains(required));
        fill("7", "JOAO", "54", "991234567");
        ((RadioButton) checkin.findViewById(R.id.maleRadio)).setChecked(false);
        assertTrue(save().contains(required));
        ((RadioButton) checkin.findViewById(R.id.femaleRadio)).setChecked(true);
        // A one-digit DDD is refused.
        fill("7", "JOAO", "5", "991234567");
        assertTrue(save().contains(app.getString(R.string.invalid_ddd)));
        // Examples of the phone rules: 7 digits is too short, 8 digits starting with 9 and 9
        // digits starting with 3 are both refused.
        fill("7", "JOAO", "54", "3312345");
        assertTrue(save().contains(app.getString(R.string.min_char_phone)));
        fill("7", "JOAO", "54", "91234567");
        assertTrue(save().contains(app.getString(R.string.invalid_phone)));
        fill("7", "JOAO", "54", "331234567");
        assertTrue(save().contains(app.getString(R.string.invalid_phone)));
        settle();
        // None of the refused saves posted anything.
        assertTrue(calls("addCheckin").isEmpty());
        fill("7", "JOAO", "54", "33123456");
        save();
        // An 8-digit landline is accepted and split 4-4; gender F comes from the radio button set
        // earlier.
        assertEquals("(54)3312-3456", sent().getString("phone"));
        assertEquals("F", sent().getString("gender"));
    }

    @Test
    public void onlyTheFirstMandatoryExtraIsSentConsumptionThenTicketThenEvent() throws Exception {
        // Consumption for men with nothing optional: only the consumption is sent, with
        // vlr_consumacao taken from its 50 price.
        open(null, "S", "N", "N", "N");
        fill("7", "JOAO", "54", "991234567");
        save();
        JSONObject sent = sent();
        assertEquals("50", sent.getString("vlr_consumacao"));
        assertEquals(901, item(sent).getInt("prodId"));
        // The item's unit value is 10, the consumption's PRD_VLRINGRESSO, not its 50 price.
        assertEquals(10.0, item(sent).getDouble("vunit"), 0.001);

        // Clears the recorded calls, so sent() reads only the next post.
        calls.clear();
        // When the consumption is not for men, the ticket goes in its place and vlr_consumacao is
        // left out.
        open(null, "N", "N", "N", "N");
        fill("7", "JOAO", "54", "991234567");
        save();
        assertFalse(sent().has("vlr_consumacao"));
        assertEquals(902, item(sent()).getInt("prodId"));

        calls.clear();
        // With the ticket optional, the mandatory event is sent.
        open(null, "N", "N", "S", "N");
        fill("7", "JOAO", "54", "991234567");
        save();
        assertEquals(900, item(sent()).getInt("prodId"));
    }

    @Test
    public void cardAlreadyCheckedInOrNotEnabledKeepsTheForm() throws Exception {
        open(null, "N", "N", "S", "N");
        // Each status code is paired with the message it must show.
        String[][] cases = {{"410", app.getString(R.string.card_already_checkin)}, {"412", app.getString(R.string.card_not_enabled)}};
        for (String[] c : cases) {
            answer("addCheckin", "{\"status_code\": \"" + c[0] + "\"}");
            fill("7", "JOAO", "54", "991234567");
            save();
            waitFor(() -> shown().contains(c[1]));
            // Neither refusal clears the form.
            assertEquals("JOAO", text(R.id.clientCheckin));
        }
    }

    @Test
    public void phoneSearchFillsFromAnEarlierCheckinOrSaysNoData() throws Exception {
        open(null, "N", "N", "S", "N");
        answer("getDataCheckin", "[{\"CHK_CLIENTE\": \"BRUNA\", \"CHK_DOCUMENTO\": \"111\", \"CHK_EMAIL\": \"b@x.com\", \"CHK_SEXO\": \"F\"}]");
        // Only the DDD and phone are typed; the search fills in the rest.
        fill("", "", "51", "991234567");
        checkin.findViewById(R.id.button_search_checkin).performClick();
        waitFor(() -> text(R.id.clientCheckin).equals("BRUNA"));
        // The lookup sends the DDD and number as separate fields of dataClient.
        JSONObject asked = new JSONObject(calls("getDataCheckin").get(0).get("dataClient"));
        assertEquals("51", asked.getString("ddd"));
        assertEquals("991234567", asked.getString("telefone"));
        assertEquals("111b@x.com", text(R.id.identifyCheckin) + text(R.id.emailCheckin));
        assertTrue(((RadioButton) checkin.findViewById(R.id.femaleRadio)).isChecked());
        assertFalse(((RadioButton) checkin.findViewById(R.id.maleRadio)).isChecked());

        // An empty reply shows the no-data message and leaves the name empty.
        answer("getDataCheckin", "[]");
        checkin.findViewById(R.id.button_search_checkin).performClick();
        waitFor(() -> shown().contains(app.getString(R.string.no_data_checkin)));
        assertEquals("", text(R.id.clientCheckin));
    }

    @Test
    public void cardSearchFillsAndLocksTheFormFromTheSyncedClientCard() throws Exception {
        new SincronizaDados(app).insertclientCard(new JSONObject(catalogue()).getJSONArray("clienteComanda"));
        open(null, "N", "N", "S", "N");
        // The client-card button is visible once a client card is synced.
        assertEquals(View.VISIBLE, checkin.findViewById(R.id.button_client_card).getVisibility());
        fill("105", "", "51", "");
        checkin.findViewById(R.id.button_client_card).performClick();
        assertEquals("ANA PEREIRA", text(R.id.clientCheckin));
        // The card's stored DDD and phone replace the typed 51.
        assertEquals("54 991234567", text(R.id.dddPhoneCheckin) + " " + text(R.id.phoneCheckin));
        assertTrue(((RadioButton) checkin.findViewById(R.id.femaleRadio)).isChecked());
        assertFalse(checkin.findViewById(R.id.clientCheckin).isEnabled());
        // A form filled from a client card locks the name field and the phone search.
        assertFalse(checkin.findViewById(R.id.button_search_checkin).isEnabled());
        answer("addCheckin", "{\"status_code\": \"201\"}");
        save();
        // The client's code goes along as cln_codigo.
        assertEquals("501", sent().getString("cln_codigo"));
        assertEquals("ANA PEREIRA", sent().getString("client"));
        waitFor(() -> text(R.id.clientCheckin).isEmpty());
        // After the 201 reply, the form is cleared and unlocked for a check-in typed by hand.
        assertTrue(checkin.findViewById(R.id.dddPhoneCheckin).isEnabled());
        fill("106", "JOAO", "11", "987650000");
        save();
        waitFor(() -> calls("addCheckin").size() == 2);
        assertEquals("(11)98765-0000", sent().getString("phone"));
    }

    @Test
    public void cardSearchTakesAClientCardWithAShortOrMissingPhoneOrGender() throws Exception {
        new SincronizaDados(app).insertclientCard(new JSONArray(("[{'CMD_NRCOMANDA': 107, 'CLN_CODIGO': 503, 'CLN_RAZAOSOCIAL': 'LIA', 'CLN_SEXO': null, 'CLN_TELEFONE': null},"
                + " {'CMD_NRCOMANDA': 108, 'CLN_CODIGO': 504, 'CLN_RAZAOSOCIAL': 'RUI', 'CLN_SEXO': 'M', 'CLN_TELEFONE': '123'}]").replace('\'', '"')));
        open(null, "N", "N", "S", "N");
        answer("addCheckin", "{\"status_code\": \"201\"}");
        fill("107", "", "54", "");
        checkin.findViewById(R.id.button_client_card).performClick();
        assertEquals("LIA", text(R.id.clientCheckin));
        save();
        // A client card with a null phone sends an empty phone.
        assertEquals("", sent().getString("phone"));
        waitFor(() -> text(R.id.clientCheckin).isEmpty());
        fill("108", "", "54", "");
        checkin.findViewById(R.id.button_client_card).performClick();
        save();
        waitFor(() -> calls("addCheckin").size() == 2);
        // A 3-digit phone is sent as is after the DDD, without being split.
        assertEquals("(54)123", sent().getString("phone"));
        assertEquals("504", sent().getString("cln_codigo"));
    }

    /** Starts the check-in screen (intent null: the one MainActivity builds) and waits for its lists. */
    private void open(Intent intent, String... flags) throws Exception {
        // The getEvent reply is set before the screen starts, so the lists load from it.
        saveServer();
        answer("getEvent", String.format(EVENTS, (Object[]) flags).replace('\'', '"'));
        checkin = Robolectric.buildActivity(CheckinActivity.class, intent != null ? intent : new Intent(app, CheckinActivity.class)).setup().get();
        // The loading dialog is captured right after setup and waited on until it closes.
        Dialog loading = latestDialog();
        waitFor(() -> !loading.isShowing());
    }

    private void fill(String card, String name, String ddd, String phone) {
        ((EditText) checkin.findViewById(R.id.cardNumberCheckin)).setText(card);
        ((EditText) checkin.findViewById(R.id.clientCheckin)).setText(name);
        ((EditText) checkin.findViewById(R.id.dddPhoneCheckin)).setText(ddd);
        ((EditText) checkin.findViewById(R.id.phoneCheckin)).setText(phone);
    }

    private String text(int id) {
        return ((TextView) checkin.findViewById(id)).getText().toString();
    }

    /** Clicks Salvar and gives the texts of the dialog then shown. */
    private String save() {
        // The button is found by its label, not by id; idle then runs what the click posts before
        // the dialog is read.
        find(checkin.getWindow().getDecorView(), "Salvar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the label, or null
        // if there is none; contentEquals compares any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private String shown() {
        return texts(latestDialog().getWindow().getDecorView());
    }

    /** Answers the extra question naming that product. */
    private void reply(String product, int button) {
        // Checks the question names the product first, so a button is never clicked on the wrong
        // question.
        assertTrue(shown().contains(product));
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last check-in posted (addCheckin, dataCheckin). */
    private JSONObject sent() throws Exception {
        // Waits for at least one post and parses the most recent one's dataCheckin.
        waitFor(() -> !calls("addCheckin").isEmpty());
        return new JSONObject(calls("addCheckin").get(calls("addCheckin").size() - 1).get("dataCheckin"));
    }

    private static JSONObject item(JSONObject checkin) throws Exception {
        // items is an array of groups; the first item of the first group is returned.
        JSONArray items = checkin.getJSONObject("order").getJSONArray("items");
        return items.getJSONArray(0).getJSONObject(0);
    }
}
