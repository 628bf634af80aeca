/*
 * Shows the cards of a split as two-line rows: the card number through the card_number_list
 * format, and its quantity share with two decimals. updateList swaps the backing list but does not
 * notify, so the caller has to call notifyDataSetChanged after it for the rows to change.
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
 * Split dialog list: one row per card with the quantity that falls to it.
 */
public class AdapterListCardFrac extends BaseAdapter {

    private Context context;
    private ArrayList<itemListCardFrac> cards;

    public AdapterListCardFrac(Context context, ArrayList<itemListCardFrac> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void updateList(ArrayList<itemListCardFrac> cards) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

        // The card number is turned into a String before formatting, so card_number_list takes it
        // as a string argument. A share of 1.5 shows as "Qtd: 1.50", using the default locale's
        // decimal separator.
        itemListCardFrac card = cards.get(position);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(String.format(context.getString(R.string.card_number_list), String.valueOf(card.getCard())));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText("Qtd: " + String.format("%.2f", card.getQtd()));

        return convertView;
    }
}
