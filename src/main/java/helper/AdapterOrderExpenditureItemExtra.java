/*
 * Lists the extras of one ordered product using the row_expenditure layout that product rows also
 * use. It fills the name, the quantity followed by "un" and the price after "R$" straight from the
 * stored strings.
 */
package helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draravia.R;

import java.util.ArrayList;

/**
 * Extras and other options of one ordered product: name, quantity and price per row.
 */
public class AdapterOrderExpenditureItemExtra extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; the adapter neither copies nor changes it.
     */
    private ArrayList<itemRowProdOrderExpenditure> extras;

    public AdapterOrderExpenditureItemExtra(Context context, ArrayList<itemRowProdOrderExpenditure> extras) {
        this.context = context;
        this.extras = extras;
    }

    @Override
    public int getCount() {
        return extras.size();
    }

    @Override
    public Object getItem(int position) {
        return extras.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id. No click listener is set on these rows, unlike the product rows
        // in AdapterOrderExpenditure.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.row_expenditure, parent, false);

        // Extras are itemRowProdOrderExpenditure objects too, and their own extras list is not
        // shown here.
        itemRowProdOrderExpenditure extra = extras.get(position);

        ((TextView) convertView.findViewById(R.id.nameProdExpenditure)).setText(extra.getName());
        ((TextView) convertView.findViewById(R.id.qtdProdExpenditure)).setText(extra.getQtd() + " un");
        ((TextView) convertView.findViewById(R.id.priceProdExpenditure)).setText("R$" + extra.getPrice());

        return convertView;
    }
}
