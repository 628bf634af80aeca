/*
 * Lets the user choose flavors, extras and option items for one product, checks the chosen counts,
 * and returns the choice to the calling screen. onCreate loads three things in order, because
 * showList needs all of them: the product row, the product's flavors split into plain flavors and
 * extras, and its active option groups with their items. All three come from the local database.
 * The adapter shows these as expandable groups. getSelecteds checks the counts with
 * checkQtdesSelected, collects the checked items and pieces, builds a notes string and returns
 * everything with RESULT_OK. Leaving by back first needs a confirmation and returns no result.
 */
package com.draravia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dao.generalRepository;
import dao.productRepository;

import helper.ExpandableListAdapter;
import helper.itemFlavorHeadExpandable;
import helper.itemHeadExpandable;

import java.util.ArrayList;

import model.Flavor;
import model.Other;
import model.OtherItem;
import model.itemFlavor;
import model.itemOtherOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlavorActivity extends AppCompatActivity {
    /**
     * First row of the product query; showList reads its qtdflavor and qtdFlavorMax fields.
     */
    private JSONObject prod;
    ExpandableListView expListView;
    /**
     * Group currently open in the list, or -1 before any group has been expanded.
     */
    private int lastExpandedPosition = -1;
    ExpandableListAdapter listAdapter;
    /**
     * Product id taken from the intent; every query here is filtered by it.
     */
    private String codeProd;

    //controlar se possui extra e outros
    private ArrayList<Flavor> extras, flavors;
    /**
     * Option groups for the product, each holding its active items, built by getProdOthers.
     */
    private ArrayList<Other> others;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flavor);

        // The flavors_edit and others_edit extras carry an earlier selection; when both are
        // present, showList restores it in the adapter.
        Bundle bundle = getIntent().getExtras();
        codeProd = bundle.getString("productId");
        ArrayList<itemFlavor> flavorsList = bundle.getParcelableArrayList("flavors_edit");
        ArrayList<itemOtherOrder> othersList = bundle.getParcelableArrayList("others_edit");

        // These loaders must run before showList, which reads prod, flavors, extras and others.
        getProduct();
        getFlavors_Extras();
        getProdOthers();
        showList(flavorsList, othersList);
    }

    private void getProduct()
    {
        JSONArray arrayInfo = new productRepository(this).select("productId = ?",
                new String[]{codeProd}, null,null,null,null);

        try {
            // Only the first matching row is used. If no row matches, the JSONException is printed
            // and prod is not assigned.
            prod = arrayInfo.getJSONObject(0);
        }catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    private void getFlavors_Extras()
    {
        generalRepository general = new generalRepository(this);
        String strSql = "SELECT f.*" +
                "FROM flavor f " +
                "JOIN prodFlavor pf using(flavorId) WHERE pf.productId = ? order by f.flavorDescription";
        // Rows come sorted by flavor description, so both lists keep that order.
        Cursor cursor = general.select(strSql, new String[]{codeProd});
        extras = new ArrayList<>();
        flavors = new ArrayList<>();
        // A row missing any expected column throws IllegalArgumentException inside the loop; that
        // row is skipped and the rest are still read.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                try {
                    int idFlavor = cursor.getInt(cursor.getColumnIndexOrThrow("flavorId"));
                    String desc = cursor.getString(cursor.getColumnIndexOrThrow("flavorDescription"));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("flavorSituation"));
                    String tipo = cursor.getString(cursor.getColumnIndexOrThrow("flavorType"));
                    Double price = cursor.getDouble(cursor.getColumnIndexOrThrow("flavorPrice"));
                    Integer min = cursor.getInt(cursor.getColumnIndexOrThrow("flavor_min"));
                    Integer max = cursor.getInt(cursor.getColumnIndexOrThrow("flavor_max"));

                    Flavor flavor = new Flavor(idFlavor, desc, status, price, tipo, min, max);
                    // Type "A" marks an extra; every other type, including unknown values, is
                    // treated as a regular flavor.
                    if(tipo.equals("A"))
                        extras.add(flavor);
                    else
                        flavors.add(flavor);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        general.closeDB();//Fecha o Banco de Dados após todas as rotinas
    }

    private void getProdOthers()
    {
        generalRepository general = new generalRepository(this);
        // The query returns one row per option item, so an option group with three active items
        // appears in three rows. Both the group and the item must have status "A".
        String strSql = "SELECT po.productId, o.*, oi.* " +
                "FROM others o " +
                "JOIN productOther po using(otherId) " +
                "JOIN otherItem oi using(otherId) WHERE po.productId = ? " +
                "and otherstatus = ? and ouistatus = ? order by otherDesc, oi.ouiDesc";
        Cursor cursor = general.select(strSql, new String[]{codeProd, "A", "A"});
        others = new ArrayList<>();

        // Ids of the groups already created, so later rows for the same group add an item instead
        // of creating a second group.
        ArrayList<Integer> ids = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                try {
                    int idOther = cursor.getInt(cursor.getColumnIndexOrThrow("otherId"));

                    int ouiId = cursor.getInt(cursor.getColumnIndexOrThrow("ouiId"));
                    String ouiDesc = cursor.getString(cursor.getColumnIndexOrThrow("ouiDesc"));
                    Double ouiPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("ouiPrice"));
                    String ouiStatus = cursor.getString(cursor.getColumnIndexOrThrow("ouistatus"));

                    // The first row seen for a group creates the Other with that row's item.
                    // Group-level columns are read only here, since they repeat on every row of
                    // the group.
                    if(!ids.contains(idOther)) {
                        String desc = cursor.getString(cursor.getColumnIndexOrThrow("otherDesc"));
                        int productId = cursor.getInt(cursor.getColumnIndexOrThrow("productId"));
                        int min = cursor.getInt(cursor.getColumnIndexOrThrow("othermin"));
                        int max = cursor.getInt(cursor.getColumnIndexOrThrow("othermax"));
                        String status = cursor.getString(cursor.getColumnIndexOrThrow("otherstatus"));
                        Other other = new Other(idOther, desc, productId, max, min, status);

                        other.addItem(new OtherItem(ouiId, ouiDesc, idOther, ouiPrice, ouiStatus));
                        others.add(other);
                        ids.add(idOther);
                    }
                    else{
                        // The group is found by id rather than by taking the last one added.
                        // Groups are sorted by description, so two groups with the same
                        // description could have their rows interleaved.
                        Integer index = getIndexOtherProd(others, idOther);
                        if(index != null)
                            others.get(index).addItem(new OtherItem(ouiId, ouiDesc, idOther, ouiPrice, ouiStatus));
                    }
                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        general.closeDB();//Fecha o Banco de Dados após todas as rotinas
    }

    /**
     * Linear search over the groups; returns the list index of the group with that id, or null
     * when none matches. Each id in the ids list was added together with its Other, so a match is
     * expected.
     */
    private Integer getIndexOtherProd(ArrayList<Other> others, int idOther)
    {
        for(int i = 0; i < others.size(); i++) {
            if (others.get(i).getOtherId() == idOther) {
                return i;
            }
        }
        return null;
    }

    private void showList(ArrayList<itemFlavor> flavorsList, ArrayList<itemOtherOrder> othersList)
    {
        try {
            // get the listview
            expListView = findViewById(R.id.list_expandable_extras);

            // The product's flavor quantity limits are passed to the adapter, which uses them for
            // the plain flavor section.
            int qtdflavor = prod.getInt("qtdflavor");
            int qtdFlavorMax = prod.getInt("qtdFlavorMax");

            //flavors e extras de produto
            listAdapter = new ExpandableListAdapter(this,
                    createListItemFlavor(flavors, 0), createListItemFlavor(extras, 0),
                    others, qtdflavor, qtdFlavorMax);

            // The earlier selection is restored only when both lists arrived; if only one is
            // present, it is ignored.
            if(flavorsList != null && othersList != null)
                listAdapter.setPreviousSelected(flavorsList, othersList);

            // setting list adapter
            expListView.setAdapter(listAdapter);

            // manter apenas um grupo expandido por vez
            expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Collapses the previously open group before recording the new one, so at most
                    // one group stays open through this listener.
                    if (lastExpandedPosition != -1
                            && groupPosition != lastExpandedPosition) {
                        expListView.collapseGroup(lastExpandedPosition);
                    }
                    lastExpandedPosition = groupPosition;
                }
            });

        }catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps each Flavor in an itemFlavor with the given starting piece count; an empty input gives
     * an empty list.
     */
    private ArrayList<itemFlavor> createListItemFlavor(ArrayList<Flavor> flavors, int piece)
    {
        ArrayList<itemFlavor> itenFlavor = new ArrayList<>();
        for(int i = 0; i < flavors.size(); i++){
            itenFlavor.add(new itemFlavor(flavors.get(i), piece));
        }
        return itenFlavor;
    }

    /**
     * Handles a click from the layout. Validation runs first; results are sent only when no group
     * breaks its limits.
     */
    public void getSelecteds(View v)
    {
        ArrayList<itemHeadExpandable> listData = (ArrayList<itemHeadExpandable>) listAdapter.get_listData();

        String strError = checkQtdesSelected(listData);
        if(strError.isEmpty()) {
            ArrayList<itemOtherOrder> itensOthersSelecteds = new ArrayList<>();
            ArrayList<itemFlavor> auxFlavorsSelecteds = new ArrayList<>();

            //extras ou flavor oriundo de flavors
            String notes = "";
            for (int i = 0; i < listData.size(); i++) {
                // Option groups are checked before flavor groups. A header that has neither an
                // option group nor a flavor is skipped.
                if (listData.get(i).getObjOther() != null) {
                    ArrayList<itemOtherOrder> auxOutrosSelecionados = getItemOtherSelected(listData.get(i));
                    itensOthersSelecteds.addAll(auxOutrosSelecionados);

                    // fazer a descricao para os outros
                    String note = getNotesItem(listData.get(i));
                    // Each group's note is joined to the others with "; ", so two groups give a
                    // string like "Desc1: a, b; Desc2: c". A group with nothing checked adds no
                    // text.
                    if (!note.isEmpty()) {
                        if(!notes.isEmpty())
                            notes += "; ";

                        notes += note;
                    }
                } else if(listData.get(i).getFlavor() != null) {
                    // Type "S" marks the plain flavor group; any other flavor header is read as
                    // extras. Both paths keep only items with pieces above zero.
                    if(listData.get(i).getTipo().equals("S")) {
                        ArrayList<itemFlavor> auxItensFlavorChecksTrue = getItensFlavor(listData.get(i));
                        auxFlavorsSelecteds.addAll(auxItensFlavorChecksTrue);
                    } else {
                        ArrayList<itemFlavor> auxItenExtra = getItemExtra(listData.get(i));
                        auxFlavorsSelecteds.addAll(auxItenExtra);
                    }
                }
            }
            //enviar o resultado para o cardactivity
            sendResultToCardActivity(itensOthersSelecteds, auxFlavorsSelecteds, notes);
        }
        else
        {
            String msg = "Por favor, escolha:\n" + strError;
            // The error list already starts each line with "- ", so it is shown under a single
            // heading.
            dialogWarn(getString(R.string.attention), msg);
        }
    }

    private ArrayList<itemOtherOrder> getItemOtherSelected(itemHeadExpandable item)
    {
        Other otherAux = item.getObjOther();
        ArrayList<itemOtherOrder> itensOthersSelected = new ArrayList<>();
        boolean[] checkBoxes = item.getCheckBoxState();
        int qtdCheckedTrue = qtdCheckedTrue(checkBoxes);

        // && binds tighter than ||. A group with max 0 has no upper bound and only needs min
        // checks. For example, with min 1 and max 2, three checks fail the second test and return
        // an empty list.
        if(otherAux.getMax() == 0 && qtdCheckedTrue >= otherAux.getMin() ||
                (qtdCheckedTrue >= otherAux.getMin()) && (qtdCheckedTrue <= otherAux.getMax())) {
            for (int i = 0; i < checkBoxes.length; i++) {
                // Checkbox index i must match item i of the group. Both follow the order in which
                // getProdOthers added the items.
                if (checkBoxes[i]) //idItem
                    itensOthersSelected.add(new itemOtherOrder(otherAux.getItens().get(i).getOuiId()));
            }
        }
        return itensOthersSelected;
    }

    /**
     * Builds "groupDesc: item1, item2" from the checked items. The group description is written
     * once, before the first checked item.
     */
    private String getNotesItem(itemHeadExpandable header)
    {
        Other other = header.getObjOther();
        boolean[] checkBoxes = header.getCheckBoxState();

        String notes = "";
        for(int i = 0; i < checkBoxes.length; i++) {
            if (checkBoxes[i]) {
                if(notes.isEmpty())
                    notes = other.getOtherDesc() + ": " + other.getItens().get(i).getOuiDesc();
                else
                    notes += ", " + other.getItens().get(i).getOuiDesc();
            }
        }
        return notes;
    }

    /**
     * Keeps the extras whose piece count is above zero; unchosen extras are dropped.
     */
    private ArrayList<itemFlavor> getItemExtra(itemHeadExpandable header)
    {
        ArrayList<itemFlavor> extras = new ArrayList<>();
        ArrayList<itemFlavor> itens = header.getFlavor().getItens();

        for(int i = 0; i < itens.size(); i++)
        {
            if(itens.get(i).getPiece() > 0)
                extras.add(itens.get(i));
        }

        return extras;
    }

    /**
     * Keeps the flavors with at least one piece. The total is already checked against the group
     * limits by checkQtdesSelected.
     */
    private ArrayList<itemFlavor> getItensFlavor(itemHeadExpandable header)
    {
        ArrayList<itemFlavor> flavors = new ArrayList<>();
        ArrayList<itemFlavor> itens = header.getFlavor().getItens();

        for(int i = 0; i < itens.size(); i++)
        {
            if(itens.get(i).getPiece() > 0)
                flavors.add(itens.get(i));
        }

        return flavors;
    }

    /**
     * Returns one line per broken limit, or an empty string when all groups are within range.
     * Every group is collapsed first, then each group with an error is expanded. Because the
     * expand listener closes the group that was open before, the last group with an error is the
     * one left open.
     */
    private String checkQtdesSelected(ArrayList<itemHeadExpandable> listData)
    {
        String errors = "";

        for(int i = 0; i < listData.size(); i++) {
            if (expListView.isGroupExpanded(i))
                expListView.collapseGroup(i);

            //extras ou flavor oriundo de flavors
            if (listData.get(i).getObjOther() != null) {
                Other other = listData.get(i).getObjOther();
                int qtdChecks = qtdCheckedTrue(listData.get(i).getCheckBoxState());

                // A limit of 0 turns that bound off. For example, with min 2 and one check, only
                // the minimum test fires and the line reads "- No mínimo 2 opções para ...".
                if(qtdChecks > other.getMax() && other.getMax() > 0 ||
                        qtdChecks < other.getMin() && other.getMin() > 0)
                {
                    expListView.expandGroup(i);
                    if(!errors.isEmpty()) errors += "\n";
                    // When both tests could hold, the maximum message wins. The minimum branch is
                    // reached only when the outer test already found min above zero.
                    if(qtdChecks > other.getMax() && other.getMax() > 0)
                        errors += "- No máximo " + other.getMax() + " opções para " + other.getOtherDesc().toLowerCase();
                    else if(qtdChecks < other.getMin())
                        errors += "- No mínimo " + other.getMin() + " opções para " + other.getOtherDesc().toLowerCase();
                }
            } else if(listData.get(i).getFlavor() != null) {
                itemFlavorHeadExpandable flavorHeadEx = listData.get(i).getFlavor();

                if(listData.get(i).getTipo().equals("S")) {
                    // The plain flavor limit counts pieces, not items. Pieces of 1 and 2 make 3,
                    // which breaks a max of 2.
                    int totalPieces = 0;
                    for (int j = 0; j < flavorHeadEx.getItens().size(); j++) {
                        totalPieces += flavorHeadEx.getItens().get(j).getPiece();
                    }
                    if (totalPieces > flavorHeadEx.getMax() && flavorHeadEx.getMax() > 0 ||
                            totalPieces < flavorHeadEx.getMin() && flavorHeadEx.getMin() > 0) {
                        expListView.expandGroup(i);
                        if(!errors.isEmpty()) errors += "\n";
                        if (totalPieces > flavorHeadEx.getMax() && flavorHeadEx.getMax() > 0)
                            errors += "- No máximo " + flavorHeadEx.getMax() + " opções para " + flavorHeadEx.getTitle().toLowerCase();
                        else if (totalPieces < flavorHeadEx.getMin())
                            errors += "- No mínimo " + flavorHeadEx.getMin() + " opções para " + flavorHeadEx.getTitle().toLowerCase();
                    }
                }
                else if(listData.get(i).getTipo().equals("A"))
                {
                    for (int j = 0; j < flavorHeadEx.getItens().size(); j++)
                    {
                        itemFlavor flavor = flavorHeadEx.getItens().get(j);
                        // Extras are limited per item by flavor_max, where 0 means no limit;
                        // extras have no minimum check.
                        if (flavor.getFlavorObj().getFlavor_max() != 0 && flavor.getPiece() > flavor.getFlavorObj().getFlavor_max())
                        {
                            expListView.expandGroup(i);
                            if(!errors.isEmpty()) errors += "\n";
                            errors += "- No máximo " + flavor.getFlavorObj().getFlavor_max() + "x para " + flavor.getFlavorObj().getFlavorDescription();
                        }
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Counts the true entries; an empty array gives 0.
     */
    private int qtdCheckedTrue(boolean[] itensCheckChecked)
    {
        int qtdChecks = 0;
        for(int i = 0; i < itensCheckChecked.length; i++)
        {
            if(itensCheckChecked[i]) {
                qtdChecks += 1;
            }
        }
        return qtdChecks;
    }

    /************************************************************
     * janela de aviso com título e mensagem **
     */
    private void dialogWarn(String title, String msg)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_message, null);
        builder.setView(layout);

        TextView tvTitle   = layout.findViewById(R.id.title_dialog);
        // An empty title hides the title view, so the dialog shows only the message.
        if(title.isEmpty()) tvTitle.setVisibility(View.GONE);
        else {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        TextView tvMessage = layout.findViewById(R.id.message_dialog);
        tvMessage.setText(msg);

        // Both buttons only close the dialog; the user stays on this screen to fix the selection.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    //retornar para cardActivity extras, outros e notas
    private void sendResultToCardActivity(ArrayList<itemOtherOrder> outros, ArrayList<itemFlavor> itensFlavors, String notes)
    {
        // The result uses the keys "flavors", "others" and "notes", which differ from the keys
        // read in onCreate.
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("flavors", itensFlavors);
        returnIntent.putParcelableArrayListExtra("others", outros);
        returnIntent.putExtra("notes", notes);
        // finish follows setResult so the caller receives RESULT_OK with this intent.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /***
     * Sobrescrever o método onBackPressed para exibir uma caixa de dialogo
     * de confirmação antes de voltar
     */
    @Override
    public void onBackPressed() {
        // Back does not leave at once; it only opens the confirmation dialog.
        dialogSureBack();
    }

    public void buttonBack(View v)
    {
        dialogSureBack();
    }

    /**
     * OK leaves through backPressed; cancel just closes the dialog.
     */
    private void dialogSureBack() {
        // Criar uma instância de AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Configure a caixa de diálogo
        builder.setMessage(R.string.empty_flavor).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backPressed();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /***
     * Voltar para a tela anterior
     */
    private void backPressed() {
        // Calls the superclass method directly, because calling the overridden onBackPressed would
        // open the dialog again. No result is set on this path, so by default the caller gets
        // RESULT_CANCELED.
        super.onBackPressed();
    }
}
