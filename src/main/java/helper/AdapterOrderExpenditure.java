/*
 * Feeds an expandable list of a card's orders. Groups come from pedidos in order, and each group's
 * children are the product rows stored in prods under that group's order number. Child rows mark
 * products that have extras with "(+)" and pass those extras to
 * OrderExpenditureActivity.showExtras on tap, so the context given here must be that activity.
 */
package helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draravia.OrderExpenditureActivity;
import com.draravia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Orders of a card: one group per order (number, elapsed time, status) with its products as
 * children, looked up in prods by the order number. A product with extras opens them on click.
 */
public class AdapterOrderExpenditure extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<itemRowOrderExpenditure> pedidos;
    private HashMap<Integer, ArrayList<itemRowProdOrderExpenditure>> prods;

    public AdapterOrderExpenditure(Context context, ArrayList<itemRowOrderExpenditure> pedidos, HashMap<Integer, ArrayList<itemRowProdOrderExpenditure>> prods) {
        this.context = context;
        this.pedidos = pedidos;
        this.prods = prods;
    }

    @Override
    public int getGroupCount() {
        return pedidos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An order with no entry in prods shows as a group with no children instead of failing.
        ArrayList<itemRowProdOrderExpenditure> itens = prods.get(pedidos.get(groupPosition).getNr_pedido());
        return itens == null ? 0 : itens.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return pedidos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only reached for positions below getChildrenCount, so the map entry exists here.
        return prods.get(pedidos.get(groupPosition).getNr_pedido()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay with an order or product when pedidos or
        // prods change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);

        // The subtitle joins elapsed time and status exactly as stored, e.g. "12 min - Pronto"; a
        // null field shows as the text "null".
        itemRowOrderExpenditure pedido = pedidos.get(groupPosition);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText("Pedido " + pedido.getNr_pedido());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(pedido.getTime_elapsed() + " - " + pedido.getStatus());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.row_expenditure, parent, false);

        // Goes through getChild so the lookup by order number matches the one getChildrenCount
        // uses.
        final itemRowProdOrderExpenditure item = (itemRowProdOrderExpenditure) getChild(groupPosition, childPosition);

        // Produto com adicionais/outros ganha um "(+)" e abre a lista deles ao tocar
        String name = item.getName();
        if (item.getExtras().size() > 0)
            name += " (+)";

        ((TextView) convertView.findViewById(R.id.nameProdExpenditure)).setText(name);
        ((TextView) convertView.findViewById(R.id.qtdProdExpenditure)).setText(item.getQtd() + " un");
        ((TextView) convertView.findViewById(R.id.priceProdExpenditure)).setText("R$" + item.getPrice());

        // Set again on every bind, replacing the listener of the recycled view, so a tap always
        // refers to the item shown now. Items without extras ignore the tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getExtras().size() > 0)
                    ((OrderExpenditureActivity) context).showExtras(item.getExtras());
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
