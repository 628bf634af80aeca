/*
 * Feeds an ExpandableListView with the option groups of one order item: a flavor group, an add-on
 * group, then one group per Other entry, all built once in the constructor into _listData. Flavor
 * and add-on groups show quantity rows. Their + and - buttons only rewrite the quantity EditText,
 * and a TextWatcher parses that text back into the row's itemFlavor. Other groups show checkbox
 * rows whose state lives in the group header and is capped by the group's maximum.
 * setPreviousSelected restores an earlier order's counts, notes and checks, and rows read those
 * values when they are next bound.
 */
package helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.Other;
import model.OtherItem;
import model.itemFlavor;
import model.itemOtherOrder;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Groups in display order; the index here is the groupPosition every adapter callback
     * receives.
     */
    private List<itemHeadExpandable> _listData;
    /**
     * Caller's source lists; a group is created only for a non-empty list.
     */
    private ArrayList<itemFlavor> flavors, extras;
    private ArrayList<Other> others;

    /**
     * minFlavors and maxFlavors bound only the flavor group; the add-on group gets 0 and 0, which
     * defineLabelQtde renders as a blank label.
     */
    public ExpandableListAdapter(Context context, ArrayList<itemFlavor> flavors, ArrayList<itemFlavor> extras, ArrayList<Other> others, int minFlavors, int maxFlavors) {
        this._context = context;
        this.flavors = flavors;
        this.extras = extras;
        this.others = others;
        this._listData = new ArrayList<>();

        setHeaderChild(minFlavors, maxFlavors);
    }

    /**
     * The order of the adds fixes group positions. With flavors, extras and two Others, the groups
     * are S at 0, A at 1, and O at 2 and 3; an empty flavor list moves every later group up one.
     * The S, A and O tags decide the row layout in getChildType and getChildView.
     */
    private void setHeaderChild(int minFlavors, int maxFlavors) {


        if (flavors.size() > 0) { //SABORES

            this._listData.add(new itemHeadExpandable(new itemFlavorHeadExpandable("SABORES", minFlavors, maxFlavors, this.flavors), "S"));
        }

        if (extras.size() > 0) { //EXTRAS
            this._listData.add(new itemHeadExpandable(new itemFlavorHeadExpandable("ADICIONAIS", 0, 0, this.extras), "A"));
        }

        if (others.size() > 0) { //OTHERS
            int i = 0;
            while (i < others.size()) {
                this._listData.add(new itemHeadExpandable(others.get(i), "O"));
                i++;
            }
        }
    }

    /**
     * Matches earlier order lines to rows by id. A flavor or add-on row found in pedidos takes
     * that line's piece count and notes, and an Other row whose ouiId appears in pedidosoutros is
     * marked checked. Rows with no match keep their current values.
     */
    public void setPreviousSelected(ArrayList<itemFlavor> pedidos, ArrayList<itemOtherOrder> pedidosoutros) {


        for (int i = 0; i < this._listData.size(); i++) {

            itemHeadExpandable header = _listData.get(i);


            if (header.getFlavor() != null) {

                int count = header.getFlavor().getItens().size();

                for (int j = 0; j<count; j++){

                    Integer flavorId = header.getFlavor().getItens().get(j).getFlavorId();
                    // -1 when this flavor was not part of the earlier order.
                    int indicePedido = findIDFlavor(pedidos, flavorId);

                    if (indicePedido >= 0) {
                        itemFlavor objPedido = pedidos.get(indicePedido);
                        this._listData.get(i).getFlavor().getItens().get(j).setPiece(objPedido.getPiece());
                        this._listData.get(i).getFlavor().getItens().get(j).setNotes(objPedido.getNotes());
                    }
                }
            } else if (header.getObjOther() != null) {

                ArrayList<OtherItem> itens = header.getObjOther().getItens();
                int count = itens.size();

                for (int j = 0; j<count; j++){

                    boolean pedido_exists = findIDOtherItem(pedidosoutros, itens.get(j).getOuiId());

                    if (pedido_exists){
                        // Only the header's state changes here; the checkbox shows it when
                        // setLayoutOther next binds the row.
                        header.setCheckedPosition(j, true);
                    }
                }
            }
        }
    }

    //Retorna o índice do sabor com o id informado, ou -1.
    private int findIDFlavor(ArrayList<itemFlavor> list, Integer id) {

        // Linear scan in which the first matching id wins; calling equals on id means a null id
        // throws.
        for (int i = 0; i < list.size(); i++){
            if (id.equals(list.get(i).getFlavorId())){
                return i;
            }
        }

        return -1;
    }

    private boolean findIDOtherItem(ArrayList<itemOtherOrder> list, Integer id) {

        for (int i = 0; i < list.size(); i++){

            // Compares unboxed int values, so equal ids match whatever Integer instance holds
            // them.
            if (list.get(i).getOuiId() == id.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the row object through the header: an itemFlavor for flavor and add-on groups, an
     * OtherItem for Other groups, and null when the header has neither. The checkbox click handler
     * also uses it to check a remembered row's tag.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        itemHeadExpandable header = _listData.get(groupPosition);

        if (header.getFlavor() != null) {

            return header.getFlavor().getItens().get(childPosition);
        } else if (header.getObjOther() != null) {

            return header.getObjOther().getItens().get(childPosition);
        }

        return null;
    }

    /**
     * Same header lookup as getChild, so child counts and child objects always agree; a header
     * with neither part reports no rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        itemHeadExpandable header = _listData.get(groupPosition);

        if (header.getFlavor() != null) {

            return header.getFlavor().getItens().size();
        } else if (header.getObjOther() != null) {

            return header.getObjOther().getItens().size();
        }

        return 0;
    }

    /**
     * Tag S or A gives the quantity row type 0; every other group gets the checkbox row type 1.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {

        itemHeadExpandable header = _listData.get(groupPosition);

        if (header.getTipo() == "S" || header.getTipo() == "A") {
            return CHILD_TYPE_1;
        }

        return CHILD_TYPE_2;
    }

    @Override
    public int getChildTypeCount() {
        // Must match the number of distinct values getChildType returns, so the list view keeps a
        // separate recycle pool for each layout.
        return 2;
    }

    /**
     * These values are also stored in each row's tipo_view tag, which lets the setLayout methods
     * reject a recycled view of the other kind.
     */
    private static final int CHILD_TYPE_1 = 0;
    private static final int CHILD_TYPE_2 = 1;

    /**
     * Other groups get a checkbox row plus a click listener that enforces the group maximum;
     * flavor and add-on groups get a quantity row from setLayoutFlavor.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final itemHeadExpandable header = _listData.get(groupPosition);

        final int childType = getChildType(groupPosition, childPosition);

        if (header.getTipo() != "S" && header.getTipo() != "A") {

            convertView = setLayoutOther(childPosition, convertView, header, childType);

            CheckBox childText = convertView.findViewById(R.id.item_checkbox);
            final ImageButton notes = convertView.findViewById(R.id.notes_item_checkbox);


            // A new listener is set on every bind and replaces the one from the row's previous
            // item, so childPosition and header always refer to the item currently shown.
            childText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckBox check = (CheckBox) v;

                    // The state is recorded first, so getQtdSelected already counts this check.
                    header.setCheckedPosition(childPosition, check.isChecked());

                    if (check.isChecked()) {

                        // A max of 0 means no limit. For example, with max 2 and two boxes
                        // checked, checking a third makes the count 3, which is above 2. The
                        // remembered earlier item is then unchecked and the count returns to 2.
                        int nrMaxSelecionados = header.getObjOther().getMax();
                        int nrSelecionados = header.getQtdSelected();

                        // Ao passar do máximo, desmarca o último item selecionado
                        // The remembered row may since show another item; only a row still
                        // showing the dropped item is unchecked on screen.
                        if (nrMaxSelecionados > 0 && nrMaxSelecionados < nrSelecionados) {
                            if (header.getLast_view_selected().getTag() == getChild(groupPosition, header.getLast_index_selected())) {
                                header.getLast_view_selected().setChecked(false);
                                header.getLast_notes_selected().setVisibility(View.GONE);
                            }
                            // The header state is cleared even when the remembered row is scrolled
                            // away, which keeps the count within max.
                            header.setCheckedPosition(header.getLast_index_selected(), false);
                        }

                        // The newly checked item becomes the one dropped on the next overflow.
                        header.setLast_index_selected(childPosition);
                        header.setLast_view_selected(check);
                        header.setLast_notes_selected(notes);

                    } else {

                        notes.setVisibility(View.GONE);

                        // Forgets the remembered item; setLayoutOther sets it again when a checked
                        // row is next bound.
                        header.setLast_index_selected(null);
                        header.setLast_view_selected(null);
                        header.setLast_notes_selected(null);
                    }
                }
            });

        } else {
            convertView = setLayoutFlavor(childPosition, convertView, header, childType);
        }

        return convertView;
    }

    /**
     * Binds a quantity row for the flavor at childPosition. The EditText is the only path that
     * writes piece: +, - and typing all change its text, and the watcher stores the parsed value.
     */
    private View setLayoutFlavor(int childPosition, View convertView, itemHeadExpandable header, int childType) {

        final itemFlavor flavor;

        // "##0.00" always prints two decimals and a units digit, e.g. 12.5 becomes "12.50" and 0.5
        // "0.50" with the locale's separator.
        DecimalFormat f = new DecimalFormat("##0.00");
        FlavorHolder holder;

        // A recycled view is reused only when its tipo_view tag matches childType; otherwise
        // item_list_flavor is inflated and a fresh FlavorHolder is stored under holder_view.
        if (convertView == null || ((Integer) convertView.getTag(R.id.tipo_view)).intValue() != childType) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_flavor, null);
            convertView.setTag(R.id.tipo_view, Integer.valueOf(childType));

            holder = new FlavorHolder();
            holder.qtd = convertView.findViewById(R.id.flavorQtd);
            // Null marks that no watcher is attached to qtd yet.
            holder.textWatcher = null;
            holder.inc = convertView.findViewById(R.id.buttonMoreQtdFlavor);
            holder.dec = convertView.findViewById(R.id.buttonLessQtdFlavor);
            holder.notes = convertView.findViewById(R.id.notes_item_checkbox);

            convertView.setTag(R.id.holder_view, holder);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.flavor_name);

        TextView txtListPrice = convertView
                .findViewById(R.id.price_flavor);

        holder = (FlavorHolder) convertView.getTag(R.id.holder_view);


        flavor = header.getFlavor().getItens().get(childPosition);

        txtListChild.setText(flavor.getFlavorObj().getFlavorDescription());

        // A price above zero shows as, for example, "+R$ 3.50". A zero or null price leaves the
        // slot INVISIBLE, so it keeps its space and the row does not shift.
        if (flavor.getFlavorObj().getFlavorPrice() != null){
            if (flavor.getFlavorObj().getFlavorPrice() > 0) {
                txtListPrice.setText("+R$ " + f.format(flavor.getFlavorObj().getFlavorPrice()));
                txtListPrice.setVisibility(View.VISIBLE);
            } else {
                txtListPrice.setText(" ");
                txtListPrice.setVisibility(View.INVISIBLE);
            }
        } else {
            txtListPrice.setText(" ");
            txtListPrice.setVisibility(View.INVISIBLE);
        }

        // Notes are offered only once at least one piece is chosen.
        if (flavor.getPiece() > 0) {
            holder.notes.setVisibility(View.VISIBLE);
        } else {
            holder.notes.setVisibility(View.INVISIBLE);
        }

        // Final copy so the anonymous listeners below can reach this row's views.
        final FlavorHolder finalHolder = holder;
        // Replaced on every bind, so the dialog always edits the flavor now shown in the row.
        holder.notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog_notes = new AlertDialog.Builder(_context);

                LayoutInflater inflater = (LayoutInflater) _context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layout = inflater.inflate(R.layout.dialog_notes_extras, null);

                final EditText edit = layout.findViewById(R.id.notes_extrasflavors);

                if (flavor.getNotes() != null) {
                    edit.setText(flavor.getNotes());
                }

                dialog_notes.setView(layout);

                dialog_notes.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str = edit.getText().toString();
                        // Empty text leaves the existing notes unchanged, so this dialog cannot
                        // erase notes; pressing - at zero clears them.
                        if (!str.isEmpty()) {
                            flavor.setNotes(str);
                        }
                    }
                });

                dialog_notes.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog_notes.show();
            }
        });

        // A flavorObj of type A with a nonzero flavor_max stops at that max; for example, with max
        // 3 and piece 3 the click does nothing. Otherwise the text becomes piece + 1, or 1 when
        // starting from below 1, and the watcher stores it.
        holder.inc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (flavor.getFlavorObj().getFlavorType().equals("A") && flavor.getFlavorObj().getFlavor_max() != 0 && flavor.getPiece() >= flavor.getFlavorObj().getFlavor_max()){
                    return;
                } else {

                    if (String.valueOf(flavor.getPiece()).isEmpty() || (Double.valueOf(flavor.getPiece()) < 1)){
                        finalHolder.qtd.setText("1");
                        finalHolder.notes.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.qtd.setText(String.valueOf(flavor.getPiece() + 1));
                    }
                }
            }
        });

        holder.dec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // At zero the text stays "0", the notes button hides and the notes are cleared.
                // Above zero the text drops by one. The count never goes below zero, and going
                // from 1 to 0 keeps the notes until - is pressed again.
                if (String.valueOf(flavor.getPiece()).isEmpty() || flavor.getPiece() == 0){
                    finalHolder.qtd.setText("0");
                    finalHolder.notes.setVisibility(View.INVISIBLE);
                    flavor.setNotes("");
                } else {
                    if (flavor.getPiece() > 0) {
                        finalHolder.qtd.setText(String.valueOf(flavor.getPiece() - 1));
                    }
                }
            }
        });

        // The watcher runs on every text change, whether it comes from typing, the buttons or the
        // setText at the end of this method.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text counts as zero pieces; otherwise the trimmed text becomes the count.
                if (!s.toString().isEmpty()) {
                    flavor.setPiece(Integer.valueOf(s.toString().trim()));
                } else {
                    flavor.setPiece(0);
                }

                // Keeps the cursor at the end after each change.
                finalHolder.qtd.setSelection(finalHolder.qtd.getText().toString().length());
            }
        };

        // Remove o watcher anterior da view reciclada antes de adicionar o novo
        if (holder.textWatcher != null) {
            holder.qtd.removeTextChangedListener(holder.textWatcher);
        }

        // The watcher is attached before the setText below, so the count stays bound to the flavor
        // this row now shows.
        holder.qtd.addTextChangedListener(textWatcher);
        holder.textWatcher = textWatcher;

        // This triggers the new watcher, which writes the same value back into flavor while the
        // field shows the current count.
        holder.qtd.setText(String.valueOf(flavor.getPiece()));

        return convertView;
    }

    /**
     * Binds an add-on as a checkbox row. The checked state comes from the header and the label and
     * price from the header's flavor items, and the notes button shows only for checked rows.
     */
    private View setLayoutExtra(final int childPosition, View convertView, final itemHeadExpandable header, int childType) {

        DecimalFormat f = new DecimalFormat("##0.00");

        if (convertView == null || ((Integer) convertView.getTag(R.id.tipo_view)).intValue() != childType) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_extras, null);
            convertView.setTag(R.id.tipo_view, Integer.valueOf(childType));
        }

        CheckBox childText = convertView.findViewById(R.id.item_checkbox);
        TextView childPrice = convertView.findViewById(R.id.price_item_checkbox);
        final ImageButton notes = convertView.findViewById(R.id.notes_item_checkbox);

        notes.setVisibility(View.GONE);

        childText.setChecked(header.getCheckBoxState()[childPosition]);

        if (header.getCheckBoxState()[childPosition]) {

            // A checked row becomes the header's remembered selection, so the last checked row
            // bound is the one an overflow would drop.
            header.setLast_view_selected(childText);
            header.setLast_index_selected(childPosition);
            header.setLast_notes_selected(notes);

        }

        final itemFlavor flavor = header.getFlavor().getItens().get(childPosition);

        childText.setText(flavor.getFlavorObj().getFlavorDescription());

        // Here a zero or null price collapses the slot with GONE instead of keeping its space.
        if (flavor.getFlavorObj().getFlavorPrice() != null){
            if (flavor.getFlavorObj().getFlavorPrice() > 0) {
                childPrice.setText("+R$ " + f.format(flavor.getFlavorObj().getFlavorPrice()));
                childPrice.setVisibility(View.VISIBLE);
            } else {
                childPrice.setText(" ");
                childPrice.setVisibility(View.GONE);
            }
        } else {

            childPrice.setText(" ");
            childPrice.setVisibility(View.GONE);
        }

        if (header.getCheckBoxState()[childPosition]){
            notes.setVisibility(View.VISIBLE);
        }

        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog_notes = new AlertDialog.Builder(_context);

                LayoutInflater inflater = (LayoutInflater) _context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final View layout = inflater.inflate(R.layout.dialog_notes_extras, null);

                final EditText edit = layout.findViewById(R.id.notes_extrasflavors);

                if (flavor.getNotes() != null) {
                    edit.setText(flavor.getNotes());
                }

                dialog_notes.setView(layout);

                // As in setLayoutFlavor, empty text leaves the stored notes as they were.
                dialog_notes.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str = edit.getText().toString();
                        if (!str.isEmpty()) {
                            flavor.setNotes(str);
                        }
                    }
                });

                dialog_notes.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog_notes.show();
            }
        });

        return convertView;
    }

    /**
     * Binds an OtherItem checkbox row from the header's checkbox state. The item is stored as the
     * checkbox tag, which lets the click handler in getChildView tell whether the remembered view
     * still shows the remembered item.
     */
    private View setLayoutOther(final int childPosition, View convertView, itemHeadExpandable header, int childType) {

        DecimalFormat f = new DecimalFormat("##0.00");

        if (convertView == null || ((Integer) convertView.getTag(R.id.tipo_view)).intValue() != childType) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_extras, null);
            convertView.setTag(R.id.tipo_view, Integer.valueOf(childType));
        }

        CheckBox childText = convertView.findViewById(R.id.item_checkbox);
        TextView childPrice = convertView.findViewById(R.id.price_item_checkbox);
        ImageButton notes = convertView.findViewById(R.id.notes_item_checkbox);

        // Hidden on every bind of an Other row.
        notes.setVisibility(View.GONE);

        childText.setChecked(header.getCheckBoxState()[childPosition]);

        if (header.getCheckBoxState()[childPosition]) {

            // Re-binding a checked row makes it the remembered selection, so after scrolling, the
            // overflow rule unchecks the last checked row that was bound.
            header.setLast_view_selected(childText);
            header.setLast_index_selected(childPosition);
            header.setLast_notes_selected(notes);

        }

        final OtherItem other = header.getObjOther().getItens().get(childPosition);
        // Identity tag read by the overflow check in getChildView.
        childText.setTag(other);

        childText.setText(other.getOuiDesc());

        // A zero or null price collapses the slot with GONE.
        if (other.getOuiPrice() != null){
            if (other.getOuiPrice() > 0) {
                childPrice.setText("+R$ " + f.format(other.getOuiPrice()));
                childPrice.setVisibility(View.VISIBLE);
            } else {
                childPrice.setText(" ");
                childPrice.setVisibility(View.GONE);
            }
        } else {
            childPrice.setText(" ");
            childPrice.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return groupPosition;
    }

    /**
     * The header shows the title, a min/max label and a required marker that is visible only when
     * min is above zero. A recycled view is reused without a type check because all groups share
     * one layout.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_head_list_extras, null);
        }
        TextView txtData = convertView.findViewById(R.id.name_group_extras);
        TextView txtQtd = convertView.findViewById(R.id.qtd_head_extras);
        ImageView image_group = convertView.findViewById(R.id.required_image_group);

        //Define um cast para o grupo atual
        itemHeadExpandable header = (itemHeadExpandable) getGroup(groupPosition);

        if (header.getObjOther() != null) {
            txtData.setText(header.getObjOther().getOtherDesc());
            txtQtd.setText(defineLabelQtde(header.getObjOther().getMin(),
                    header.getObjOther().getMax()));

            if (header.getObjOther().getMin() == 0){
                image_group.setVisibility(View.INVISIBLE);
            } else {
                image_group.setVisibility(View.VISIBLE);
            }
        } else if (header.getFlavor() != null) {
            txtData.setText(header.getFlavor().getTitle());
            txtQtd.setText(defineLabelQtde(header.getFlavor().getMin(),
                    header.getFlavor().getMax()));

            if (header.getFlavor().getMin() == 0){
                image_group.setVisibility(View.INVISIBLE);
            } else {
                image_group.setVisibility(View.VISIBLE);
            }

        }


        ImageView imageView = convertView
                .findViewById(R.id.group_indicator);

        // Passes the expanded flag as the indicator's selected state, so its drawable can change
        // with it.
        imageView.setSelected(isExpanded);

        return convertView;
    }

    /**
     * For example, (0,3) gives "máx. 3", (2,0) gives "min. 2", (1,3) gives "1 - 3", and (0,0)
     * falls through to a single space.
     */
    private String defineLabelQtde(int min, int max){
        String label = " ";

        if (min == 0 && max > 0) {
            label = "máx. " + max;
        } else if (min > 0 && max == 0) {
            label = "min. " + min;
        } else if (min > 0 && max > 0) {
            label = min + " - " + max;
        }

        return label;
    }

    public List<itemHeadExpandable> get_listData() {
        return _listData;
    }

    /**
     * Replaces the list that every adapter callback reads, so group positions follow the new list
     * from then on.
     */
    public void set_listData(List<itemHeadExpandable> _listData) {
        this._listData = _listData;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so the same ids repeat across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Per-row view cache kept under holder_view. textWatcher tracks the watcher currently on qtd
     * so the next bind can remove it before adding its own. Without that, a recycled EditText
     * would keep writing into the flavors it showed before.
     */
    private class FlavorHolder {
        TextWatcher textWatcher;
        EditText qtd;
        ImageButton inc;
        ImageButton dec;
        ImageButton notes;
    }
}
