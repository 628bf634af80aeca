/*
 * Turns a list of CardListReport objects into two-line rows of
 * android.R.layout.simple_list_item_2. For each row, getView joins the card's items into one
 * newline-separated text. It also reads the shared preference again each time a row is drawn to
 * pick the heading format, so a change to the flag shows on the next redraw.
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

import model.itemOrder;

/**
 * Order report list: one row per card, its number on the first line (labelled as a table with
 * "dont_use_card", as OrderActivity does) and its items below, one per line as "quantity x name".
 */
public class AdapterCardListReport extends BaseAdapter {

    private Context context;
    /**
     * Held by reference: changes the caller makes to this list show once the list view redraws.
     */
    private ArrayList<CardListReport> cards;

    public AdapterCardListReport(Context context, ArrayList<CardListReport> cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a card when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

        CardListReport card = cards.get(position);

        // The separator goes before every item but the first, so two items give "2 x Beer\n1 x
        // Fries" with no trailing newline. A card with no items leaves the second line empty.
        StringBuilder items = new StringBuilder();
        for (itemOrder item : card.getItems()) {
            if (items.length() > 0)
                items.append("\n");
            items.append(item.getQuantity()).append(" x ").append(item.getProdName());
        }

        String format;
        if (context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE).getBoolean("dont_use_card", false))
            format = context.getString(R.string.table);
        else
            format = context.getString(R.string.card_number_list);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(String.format(format, card.getCard()));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(items.toString());

        return convertView;
    }
}
