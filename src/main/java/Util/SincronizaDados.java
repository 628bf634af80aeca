/*
 * Copies a server sync response into the local repositories and the shared preferences file. Each
 * insert method reads one JSON array, converts each row with the opt helpers at the bottom (which
 * turn null or absent fields into 0, 0.0 or null), and hands the values to a repository. A
 * JSONException on one row is printed and only that row is skipped. insertProductOthers instead
 * gathers rows into de-duplicated lists and writes them in three batch calls after the loop.
 * insertLocalProducao and insertParameters also write preference keys that Utils reads back, and
 * limpaPedidos calls delete with null arguments on the four order repositories.
 */
package Util;

import android.content.Context;
import android.content.SharedPreferences;

import dao.clientCardRepository;
import dao.flavorRepository;
import dao.itemFlavorRepository;
import dao.itemOtherOrderRepository;
import dao.itemRepository;
import dao.localProducaoRepository;
import dao.orderRepository;
import dao.otherItemRepository;
import dao.othersRepository;
import dao.prodDayWeekRepository;
import dao.prodFlavorRepository;
import dao.productOtherRepository;
import dao.productRepository;
import dao.waiterRepository;

import java.util.ArrayList;

import model.Other;
import model.OtherItem;
import model.clientCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads server JSON payloads into the local repositories and stores sync parameters in the
 * "draraViaPreferences" file that Utils also reads.
 */
public class SincronizaDados {
    /**
     * Used to build repositories and to open the preferences file; no other state is kept between
     * calls.
     */
    private Context context;

    public SincronizaDados(Context context){
        this.context = context;
    }


    /**
     * Reads the "prods" array; if that key is missing or not an array, the outer catch prints the
     * error and nothing is inserted. A new productRepository is built for every row.
     */
    public void insertProducts(JSONObject resposta ){
        JSONArray jsonArray;
        try {
            jsonArray = resposta.getJSONArray("prods");
            // A record with a missing required field (PRD_CODIGO, PRD_NOME, PRD_REFERENCIA) is
            // skipped, and later products are still inserted.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    int code = jsonObject.getInt("PRD_CODIGO");
                    String name = jsonObject.getString("PRD_NOME");
                    // A null or absent sale price becomes 0.0 through optDouble, so a product is
                    // never stored without a numeric price.
                    double price = optDouble(jsonObject,"PRD_PRECOVENDA");
                    String reference = jsonObject.getString("PRD_REFERENCIA");
                    String confirmation = optString(jsonObject,"PRD_CONFIRMACAO");
                    String flavor = optString(jsonObject,"PRD_SABOR");
                    // optInt gives 0 when the field is absent, null or not numeric.
                    // PRD_QTDSABORMAX also becomes 0 when null, while PRD_PROD_FESTIVAL stays null
                    // through optIntegerNull.
                    int qtd_flavor = jsonObject.optInt("PRD_QTDSABOR");
                    Integer qtd_max_flavor = optInteger(jsonObject,"PRD_QTDSABORMAX");
                    String prd_frac = optString(jsonObject, "PRD_FRACIONA");
                    String is_festival = optString(jsonObject, "PRD_FESTIVAL");
                    Integer is_festival_code = optIntegerNull(jsonObject, "PRD_PROD_FESTIVAL");
                    // Absent or null defaults to "N"; any other value is stored as its text.
                    String varios_local_imp = jsonObject.isNull("PRD_VARIOS_LOCAL_IMP") ? "N" :  jsonObject.optString("PRD_VARIOS_LOCAL_IMP");


                    new productRepository(context).insert(code, name, price, reference, confirmation, flavor, qtd_flavor, qtd_max_flavor, prd_frac, is_festival, is_festival_code, varios_local_imp);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern over the "sabores" array. SBR_CODIGO, SBR_DESC and SBR_SITUACAO are
     * required, SBR_VADIC defaults to 0.0, and the min and max limits stay null when they are not
     * sent.
     */
    public void insertFlavors(JSONObject resposta){
        JSONArray jsonArray;
        try {
            jsonArray = resposta.getJSONArray("sabores");
            // As in insertProducts, a bad row is skipped and the rows after it still import.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int SBR_CODIGO = jsonObject.getInt("SBR_CODIGO");
                    String SBR_DESC = jsonObject.getString("SBR_DESC");
                    String SBR_SITUACAO = jsonObject.getString("SBR_SITUACAO");
                    Double SBR_VADIC = optDouble(jsonObject, "SBR_VADIC");
                    String SBR_TIPO = optString(jsonObject,"SBR_TIPO");
                    Integer SBR_MIN = optIntegerNull(jsonObject,"SBR_MIN");
                    Integer SBR_MAX = optIntegerNull(jsonObject,"SBR_MAX");

                    new flavorRepository(context).insert(SBR_CODIGO, SBR_DESC, SBR_SITUACAO, SBR_TIPO, SBR_VADIC, SBR_MIN, SBR_MAX);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores product time windows from "horarios". All five fields are required, so a row missing
     * any of them is skipped, and each row gets its own prodDayWeekRepository.
     */
    public void insertTimeProducts(JSONObject resposta){
        JSONArray jsonArray;
        try {
            jsonArray = resposta.getJSONArray("horarios");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int PRD_CODIGO = jsonObject.getInt("PRD_CODIGO");
                    String HR_INI = jsonObject.getString("HR_INI");
                    String HR_FIM = jsonObject.getString("HR_FIM");
                    String DIA = jsonObject.getString("DIA");
                    int ORDEM = jsonObject.getInt("ORDEM");
                    new prodDayWeekRepository(context).insert(PRD_CODIGO, HR_INI, HR_FIM, DIA, ORDEM );

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores product–flavor links from "prod_sabor" as code pairs; a row lacking either code is
     * skipped.
     */
    public void insertProdFlavor(JSONObject resposta){
        JSONArray jsonArray;
        try {
            jsonArray = resposta.getJSONArray("prod_sabor");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int PRD_CODIGO = jsonObject.getInt("PRD_CODIGO");
                    int SBR_CODIGO = jsonObject.getInt("SBR_CODIGO");
                    new prodFlavorRepository(context).insert(PRD_CODIGO, SBR_CODIGO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each input row joins a product, an option group (OUT) and an option item (OUI). Groups and
     * items are kept once per code, and product–group pairs once per combination. Example: rows
     * (PRD 10, OUT 1, OUI 5) and (PRD 11, OUT 1, OUI 5) give one Other with product 10, one
     * OtherItem for group 1, and the pairs [10,1] and [11,1].
     */
    public void insertProductOthers(JSONArray jsonArray) {
        int OUT_CODIGO, OUI_CODIGO, PRD_CODIGO;
        ArrayList<Integer> idsOut = new ArrayList<>();
        ArrayList<Integer> idsOui = new ArrayList<>();
        ArrayList<Other> out = new ArrayList<>();
        ArrayList<OtherItem> oui = new ArrayList<>();
        ArrayList<ArrayList> prdOut = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                // OUT_CODIGO falls back to 0 when absent, so rows without a group collect under
                // code 0. PRD_CODIGO is required, and if it is missing the whole row is skipped.
                OUT_CODIGO = jsonObject.optInt("OUT_CODIGO");
                PRD_CODIGO = jsonObject.getInt("PRD_CODIGO");

                // The first row seen for a group code sets its description, limits, product code
                // and status; later rows with that code only add pairs. OUT_MIN and OUT_MAX become
                // 0 when null, and a missing OUT_SIT key gives "A".
                if (!idsOut.contains(OUT_CODIGO)) {
                    String OUT_DESCRICAO = jsonObject.getString("OUT_DESCRICAO");
                    Integer OUT_MIN = optInteger(jsonObject, "OUT_MIN");
                    Integer OUT_MAX = optInteger(jsonObject, "OUT_MAX");
                    String OUT_SIT = jsonObject.has("OUT_SIT") ? jsonObject.getString("OUT_SIT") : "A";

                    out.add(new Other(OUT_CODIGO, OUT_DESCRICAO, PRD_CODIGO, OUT_MAX, OUT_MIN, OUT_SIT));
                    idsOut.add(OUT_CODIGO);

                }

                // This is read after the group is recorded. If OUI_CODIGO or OUI_DESCRICAO is
                // missing, the group from this row is already kept, but the item and the pair are
                // not.
                OUI_CODIGO = jsonObject.getInt("OUI_CODIGO");
                if (!idsOui.contains(OUI_CODIGO)) {
                    String OUI_DESCRICAO = jsonObject.getString("OUI_DESCRICAO");
                    Double OUI_VALOR = optDouble(jsonObject, "OUI_VALOR");
                    String OUI_SIT = jsonObject.has("OUI_SIT") ? jsonObject.getString("OUI_SIT") : "A";

                    // The item is tied to the group of the first row that carried its code.
                    // OUI_VALOR defaults to 0.0 and OUI_SIT to "A".
                    oui.add(new OtherItem(OUI_CODIGO, OUI_DESCRICAO, OUT_CODIGO, OUI_VALOR, OUI_SIT));
                    idsOui.add(OUI_CODIGO);

                }

                // Each pair is a two-element list with the product at index 0 and the group at
                // index 1, which is the layout findProdOther reads.
                if (!findProdOther(prdOut, PRD_CODIGO, OUT_CODIGO)) {
                    ArrayList<Integer> aux = new ArrayList<>();
                    aux.add(0, PRD_CODIGO);
                    aux.add(1, OUT_CODIGO);
                    prdOut.add(aux);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The three batch calls run after the loop even when the lists are empty.
        new othersRepository(context).insertBatch(out);
        new otherItemRepository(context).insertBatch(oui);
        new productOtherRepository(context).insertBatch(prdOut);

    }

    /**
     * Stores each waiter's code, name and password as given; a row missing any of the three is
     * skipped.
     */
    public void insertWaiters(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                int FRN_CODIGO = jsonObject.getInt("FRN_CODIGO");
                String FRN_DESC = jsonObject.getString("FRN_RAZAOSOCIAL");
                String FRN_SENHA =  jsonObject.getString("FRN_SENHAUMOVME");
                new waiterRepository(context).insert(FRN_CODIGO, FRN_DESC, FRN_SENHA);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One repository serves all rows, and LCP_SIT defaults to "A" when absent or null.
     */
    public void insertLocalProducao(JSONArray jsonArray){
        localProducaoRepository repository = new localProducaoRepository(context);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                int LCP_CODIGO = jsonObject.getInt("LCP_CODIGO");
                String LCP_DESCRICAO = jsonObject.getString("LCP_DESCRICAO");
                String LCP_SIT = jsonObject.isNull("LCP_SIT") ? "A" : jsonObject.optString("LCP_SIT");
                repository.insert(LCP_CODIGO, LCP_DESCRICAO, LCP_SIT);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty list stores -1 as the order environment, the same value recoverAmbiente returns
        // when nothing was saved. A non-empty list leaves the saved value unchanged.
        if(jsonArray.length() == 0)
            Utils.saveAmbiente(context, -1);
    }

    /**
     * Every field goes through the opt helpers, so no row is rejected for missing keys: absent
     * numbers become 0 and absent texts become null. A JSONException here can only come from an
     * element that is not an object.
     */
    public void insertclientCard(JSONArray jsonArray) {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                clientCardRepository repository = new clientCardRepository(context);
                int CMD_NRCOMANDA = optInteger(jsonObject, "CMD_NRCOMANDA");
                int CLN_CODIGO = optInteger(jsonObject, "CLN_CODIGO");
                String CLN_RAZAOSOCIAL = optString(jsonObject, "CLN_RAZAOSOCIAL");
                String CLN_CPFCGC = optString(jsonObject, "CLN_CPFCGC");
                String CLN_EMAIL = optString(jsonObject, "CLN_EMAIL");
                String CLN_SEXO = optString(jsonObject, "CLN_SEXO");
                String CLN_TELEFONE = optString(jsonObject, "CLN_TELEFONE");
                repository.insert(new clientCard(CMD_NRCOMANDA, CLN_CODIGO, CLN_RAZAOSOCIAL, CLN_CPFCGC, CLN_EMAIL, CLN_SEXO, CLN_TELEFONE));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first element of the array is read. Each setting has its own try, so a failure on
     * one still lets the others be written. The DDD is stored in every case, and commit writes
     * synchronously before returning.
     */
    public void insertParameters(JSONArray jsonArray, String ddd) {
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if(jsonArray.length() > 0) {
            try {
                // An absent or null PRM_SENHAGARCOM stores null, which SharedPreferences treats as
                // removing the key.
                editor.putString("prm_passwordwaiter", optString(jsonArray.getJSONObject(0), "PRM_SENHAGARCOM"));
            } catch (JSONException e) {
                e.printStackTrace();
                editor.putString("prm_passwordwaiter", "N");
            }

            try {
                editor.putString("prm_autocheckin", optString(jsonArray.getJSONObject(0), "PRM_AUTOCHECKIN_SMARTBAR"));
            } catch (JSONException e) {
                e.printStackTrace();
                editor.putString("prm_autocheckin", "N");
            }

            try {
                String PRM_MESA = optString(jsonArray.getJSONObject(0), "PRM_MESA");
                boolean found = false;
                // With PRM_MESA "S", dont_use_table is false, unique_card true and dont_use_card
                // true. Any other value, or none, sets only dont_use_card to false and leaves
                // dont_use_table and unique_card as previously saved.
                if(PRM_MESA != null && PRM_MESA.equals("S")){
                    editor.putBoolean("dont_use_table",found);
                    found = true;
                    editor.putBoolean("unique_card", found);
                }
                editor.putBoolean("dont_use_card",found);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            editor.putString("prm_passwordwaiter", "N");
            editor.putString("prm_autocheckin", "N");
        }
        editor.putString("prm_ddd",ddd);
        editor.commit();

    }

    /**
     * Scans the stored pairs linearly and returns true when one has the same product at index 0
     * and the same group at index 1.
     */
    private boolean findProdOther(ArrayList<ArrayList> prdOut, int prd_codigo, int out_codigo) {
        for (int i = 0; i < prdOut.size(); i++) {
            ArrayList<Integer> aux = prdOut.get(i);
            if (aux.get(0) == prd_codigo && aux.get(1) == out_codigo)
                return true;
        }
        return false;
    }

    /**
     * The item flavor and item option rows are deleted first, then items, then orders, so detail
     * rows go before the rows they belong to; keep that order if these tables reference each
     * other.
     */
    public void limpaPedidos() {
        itemFlavorRepository daoItemFlavor = new itemFlavorRepository(context);
        itemRepository daoItem = new itemRepository(context);
        orderRepository daoOrder = new orderRepository(context);
        itemOtherOrderRepository daoItemOtherOrder = new itemOtherOrderRepository(context);

        daoItemFlavor.delete(null, null);
        daoItemOtherOrder.delete(null, null);
        daoItem.delete(null, null);
        daoOrder.delete(null, null);
    }

    /**
     * Absent or JSON null gives 0. A present value that is not numeric also gives 0 through
     * optInt, while a numeric string such as "12" gives 12.
     */
    private Integer optInteger(JSONObject jsonObject, String nome){
        return jsonObject.isNull(nome)? 0 : jsonObject.optInt(nome);
    }

    /**
     * Like optInteger, except that absent or null gives null, so callers can tell a value that was
     * not sent from 0.
     */
    private Integer optIntegerNull(JSONObject jsonObject, String nome){
        return jsonObject.isNull(nome)? null : jsonObject.optInt(nome);
    }

    /**
     * Absent or JSON null gives null rather than the text "null"; numbers come back as their text.
     */
    private String optString(JSONObject jsonObject, String nome){
        return jsonObject.isNull(nome)? null : jsonObject.optString(nome);
    }

    /**
     * Absent or null gives 0.0, while a present value that is not a number gives NaN from
     * optDouble.
     */
    private Double optDouble(JSONObject jsonObject, String nome){
        return jsonObject.isNull(nome)? 0.0 : jsonObject.optDouble(nome);
    }
}
