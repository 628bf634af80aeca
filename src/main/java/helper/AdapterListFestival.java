/*
 * Drives a flavor quantity list for a festival order. itens holds every row's state, and
 * itensFiltered is the subset that filter shows. getView binds each shown row to its
 * itemListFestival, so the +/- buttons, typing and the notes dialog all write straight into that
 * object. Both lists share the same row objects, so quantities set while filtered stay when the
 * filter is cleared, and getItens sees them all.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draravia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import model.itemFlavor;

/**
 * Festival list: each row shows a flavor with +/- and a typed quantity, and a notes button once
 * the quantity is above 0. filter only changes what is shown; getItens always gives every row.
 */
public class AdapterListFestival extends BaseAdapter {

    private Context context;
    private ArrayList<itemListFestival> itens;
    private ArrayList<itemListFestival> itensFiltered;

    public AdapterListFestival(Context context, ArrayList<itemListFestival> itens) {
        this.context = context;
        this.itens = itens;
        // A separate list, so clearing it in filter never empties itens; it starts with every row
        // shown.
        this.itensFiltered = new ArrayList<>(itens);
    }

    /**
     * Rows whose flavor is in previous take its piece and notes. previous may be null (new item).
     */
    public void setPreviousSelected(ArrayList<itemFlavor> previous) {
        if (previous == null)
            return;

        for (itemListFestival item : itens) {
            for (itemFlavor flavor : previous) {
                // Flavors are matched by id and the first match wins. Rows with no match keep
                // their current quantity and notes.
                if (flavor.getFlavorId() == item.getItemFestival().getFlavorId()) {
                    item.setQuantity(flavor.getPiece());
                    item.setNotes(flavor.getNotes());
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    // Mostra só os sabores cuja descrição contém o texto digitado
    public void filter(String text) {
        // A blank or whitespace-only text gives an empty search, which shows every row. Otherwise
        // the match is a case-insensitive substring, e.g. "cal" keeps "Calabresa". Rows with a
        // null description show only for an empty search.
        String search = text.toLowerCase().trim();
        itensFiltered.clear();

        for (itemListFestival item : itens) {
            String description = item.getItemFestival().getFlavorDescription();
            if (search.isEmpty() || (description != null && description.toLowerCase().contains(search)))
                itensFiltered.add(item);
        }
        notifyDataSetChanged();
    }

    public ArrayList<itemListFestival> getItens() {
        return itens;
    }

    @Override
    public int getCount() {
        // Counts the filtered rows, so the positions given to getItem and getView index
        // itensFiltered, not itens.
        return itensFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return itensFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_flavor, parent, false);

        final itemListFestival item = itensFiltered.get(position);

        TextView name = convertView.findViewById(R.id.flavor_name);
        TextView price = convertView.findViewById(R.id.price_flavor);
        final EditText qtd = convertView.findViewById(R.id.flavorQtd);
        ImageButton inc = convertView.findViewById(R.id.buttonMoreQtdFlavor);
        ImageButton dec = convertView.findViewById(R.id.buttonLessQtdFlavor);
        final ImageButton notes = convertView.findViewById(R.id.notes_item_checkbox);

        name.setText(item.getItemFestival().getFlavorDescription());

        // A null, zero or negative price hides the label with INVISIBLE, which keeps its space in
        // the row layout. A price of 12.5 shows as "+R$ 12.50".
        Double flavorPrice = item.getItemFestival().getFlavorPrice();
        if (flavorPrice != null && flavorPrice > 0) {
            price.setText("+R$ " + new DecimalFormat("##0.00").format(flavorPrice));
            price.setVisibility(View.VISIBLE);
        } else {
            price.setText(" ");
            price.setVisibility(View.INVISIBLE);
        }

        // Remove o watcher da linha reciclada antes de mostrar a quantidade deste item
        TextWatcher oldWatcher = (TextWatcher) convertView.getTag(R.id.holder_view);
        // Without this, the setText below would fire the previous item's watcher and write this
        // row's quantity into another item.
        if (oldWatcher != null)
            qtd.removeTextChangedListener(oldWatcher);

        // setText runs before the new watcher is attached, so binding a row with quantity 0 does
        // not itself clear that item's notes.
        qtd.setText(String.valueOf(item.getQuantity()));
        notes.setVisibility(item.getQuantity() > 0 ? View.VISIBLE : View.INVISIBLE);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // An emptied field counts as 0. Going to 0 also clears the notes, so a flavor
                // removed and added again starts without them.
                item.setQuantity(text.isEmpty() ? 0 : Integer.parseInt(text));
                if (item.getQuantity() > 0) {
                    notes.setVisibility(View.VISIBLE);
                } else {
                    notes.setVisibility(View.INVISIBLE);
                    item.setNotes("");
                }
            }
        };
        qtd.addTextChangedListener(watcher);
        // Stored on the row view under holder_view so the next bind of this recycled view can
        // remove it.
        convertView.setTag(R.id.holder_view, watcher);

        inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons only change the text and the watcher then updates the item, so typed
                // and clicked changes take one path.
                qtd.setText(String.valueOf(item.getQuantity() + 1));
            }
        });

        dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 0, so this button never takes the quantity below zero.
                if (item.getQuantity() > 0)
                    qtd.setText(String.valueOf(item.getQuantity() - 1));
            }
        });

        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog_notes = new AlertDialog.Builder(context);
                final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_notes_extras, null);
                final EditText edit = layout.findViewById(R.id.notes_extrasflavors);

                // The dialog edits the text in its own EditText. The item's notes change only on
                // OK, and Cancel leaves them as they were.
                if (item.getNotes() != null)
                    edit.setText(item.getNotes());

                dialog_notes.setView(layout);
                dialog_notes.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.setNotes(edit.getText().toString());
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
}
