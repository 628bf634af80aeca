/*
 * Checks how SincronizaDados writes server data into local tables and preferences. Missing or null
 * fields get defaults, rows that lack a needed key are skipped, and a repeated group code keeps
 * its first description. It also checks how parameters map to preferences, that an empty
 * production-place list resets the saved ambient, and that a server URL exists only once a server
 * is saved.
 */
package com.draravia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import Util.SincronizaDados;
import Util.Utils;
import dao.generalRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The import rules of the sync (MainActivity's AsyncTaskSalvaDados) and the server url they use. */
public class SincronizaDadosTest extends AppTestBase {

    private SincronizaDados sync() {
        return new SincronizaDados(app);
    }

    /** The rows of table as "col=value" joined by ", ", one string a row, ordered by the first column. */
    private String rows(String table, String... cols) throws Exception {
        // Entries in cols may be SQL expressions such as price=0, which come back under that same
        // text as the key; the first entry sets the sort order.
        JSONArray found = new generalRepository(app).select(cols, table, null, null, null, null, cols[0], null);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            JSONObject row = found.getJSONObject(i);
            // A null column prints as "null" instead of failing in getString, which is how
            // defaults such as a null confirmation become visible.
            for (String c : cols) out.append(c).append('=').append(row.isNull(c) ? "null" : row.getString(c)).append(' ');
            out.append("; ");
        }
        return out.toString();
    }

    @Test
    public void productRowsTakeDefaultsForMissingFields() throws Exception {
        sync().insertProducts(new JSONObject("{\"prods\": [{\"PRD_CODIGO\": 1, \"PRD_NOME\": \"CERVEJA\", \"PRD_REFERENCIA\": \"10\","
                + " \"PRD_VARIOS_LOCAL_IMP\": null, \"PRD_PROD_FESTIVAL\": null, \"PRD_QTDSABORMAX\": null}]}"));
        // price=0 reads 1, so the missing price was stored as 0. A null PRD_QTDSABORMAX became 0
        // and a null PRD_VARIOS_LOCAL_IMP became N, while prd_prodfestival and confirmation stay
        // null.
        assertEquals("productId=1 price=0=1 qtdFlavorMax=0 prd_prodfestival=null prd_varios_local_imp=N confirmation=null ; ",
                rows("product", "productId", "price=0", "qtdFlavorMax", "prd_prodfestival", "prd_varios_local_imp", "confirmation"));
    }

    @Test
    public void otherGroupsSkipBadRowsAndDefaultStatus() throws Exception {
        // The OUT_CODIGO 3 row has no PRD_CODIGO and adds nothing to any table. The second
        // OUT_CODIGO 1 row keeps the first description, PONTO, but still adds its product link and
        // its item 2.
        sync().insertProductOthers(new JSONArray("["
                + "{\"OUT_CODIGO\": 1, \"OUT_DESCRICAO\": \"PONTO\", \"PRD_CODIGO\": 4, \"OUI_CODIGO\": 1, \"OUI_DESCRICAO\": \"MAL\"},"
                + "{\"OUT_CODIGO\": 3, \"OUT_DESCRICAO\": \"SEM PRODUTO\", \"OUI_CODIGO\": 9, \"OUI_DESCRICAO\": \"X\"},"
                + "{\"OUT_CODIGO\": 2, \"OUT_DESCRICAO\": \"MOLHO\", \"OUT_SIT\": \"I\", \"OUT_MIN\": null, \"PRD_CODIGO\": 4},"
                + "{\"OUT_CODIGO\": 1, \"OUT_DESCRICAO\": \"OUTRO NOME\", \"PRD_CODIGO\": 5, \"OUI_CODIGO\": 2, \"OUI_DESCRICAO\": \"BEM\", \"OUI_VALOR\": 2.5}]"));
        // A missing OUT_SIT defaults to A, and an absent or null OUT_MIN defaults to 0.
        assertEquals("otherId=1 otherDesc=PONTO othermin=0 otherstatus=A ; otherId=2 otherDesc=MOLHO othermin=0 otherstatus=I ; ",
                rows("others", "otherId", "otherDesc", "othermin", "otherstatus"));
        // ouiPrice>2 is 1 only for item 2, priced at 2.5, so item 1, which had no OUI_VALOR, was
        // stored at 2 or less. The MOLHO row, which has no OUI_CODIGO, adds no item.
        assertEquals("ouiId=1 otherId=1 ouiPrice>2=0 ouistatus=A ; ouiId=2 otherId=1 ouiPrice>2=1 ouistatus=A ; ",
                rows("otherItem", "ouiId", "otherId", "ouiPrice>2", "ouistatus"));
        assertEquals("productId=4 otherId=1 ; productId=5 otherId=1 ; ", rows("productOther", "productId", "otherId"));
    }

    @Test
    public void waitersPlacesAndParametersRules() throws Exception {
        // JOAO has no FRN_SENHAUMOVME and is not stored; here only the waiter that carries that
        // field is kept.
        sync().insertWaiters(new JSONArray("[{\"FRN_CODIGO\": 1, \"FRN_RAZAOSOCIAL\": \"JOAO\"},"
                + " {\"FRN_CODIGO\": 2, \"FRN_RAZAOSOCIAL\": \"MARIA\", \"FRN_SENHAUMOVME\": \"4321\"}]"));
        assertEquals("waiterId=2 waiterName=MARIA ; ", rows("waiter", "waiterId", "waiterName"));

        // The place without LCP_CODIGO is skipped, and a null LCP_SIT becomes A.
        sync().insertLocalProducao(new JSONArray("[{\"LCP_CODIGO\": 1, \"LCP_DESCRICAO\": \"COZINHA\", \"LCP_SIT\": null},"
                + " {\"LCP_DESCRICAO\": \"SEM CODIGO\"}]"));
        assertEquals("lcp_codigo=1 lcp_sit=A ; ", rows("localProducao", "lcp_codigo", "lcp_sit"));
        // Saving ambient 1 and then importing an empty list brings the saved ambient back to -1.
        Utils.saveAmbiente(app, 1);
        sync().insertLocalProducao(new JSONArray());
        assertEquals(-1, Utils.recoverAmbiente(app));

        // PRM_MESA S sets dont_use_card and unique_card to true and dont_use_table to false; the
        // second argument is stored as prm_ddd.
        sync().insertParameters(new JSONArray("[{\"PRM_SENHAGARCOM\": \"S\", \"PRM_AUTOCHECKIN_SMARTBAR\": \"S\", \"PRM_MESA\": \"S\"}]"), "54");
        assertEquals("S", prefs().getString("prm_passwordwaiter", null));
        assertEquals("S", prefs().getString("prm_autocheckin", null));
        assertFalse(prefs().getBoolean("dont_use_table", true));
        assertTrue(prefs().getBoolean("unique_card", false));
        assertTrue(prefs().getBoolean("dont_use_card", false));
        // A later N turns dont_use_card off but leaves unique_card as it was.
        sync().insertParameters(new JSONArray("[{\"PRM_MESA\": \"N\"}]"), "54");
        assertFalse(prefs().getBoolean("dont_use_card", true));
        assertTrue("other keys kept", prefs().getBoolean("unique_card", false));
        // An empty array writes N for both the password and autocheckin flags, so missing
        // parameters reset them.
        sync().insertParameters(new JSONArray(), "11");
        assertEquals("N", prefs().getString("prm_passwordwaiter", null));
        assertEquals("N", prefs().getString("prm_autocheckin", null));
        assertEquals("11", prefs().getString("prm_ddd", null));
    }

    @Test
    public void serverUrlCarriesTheMajorVersion() {
        // Before saveServer no URL is stored and null comes back; afterwards the URL is the host
        // and port followed by /bar33/.
        assertNull(Utils.recoverURLServer(app));
        saveServer();
        assertEquals("http://127.0.0.1:" + office.getAddress().getPort() + "/bar33/", Utils.recoverURLServer(app));
    }
}
