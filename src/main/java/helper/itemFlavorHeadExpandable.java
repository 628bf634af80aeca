package helper;

import java.util.ArrayList;

import model.itemFlavor;

/**
 * Header of a flavors or extras group: its title, the min and max of pieces, and the items.
 */
public class itemFlavorHeadExpandable {

    private String title;
    private int min;
    private int max;
    private ArrayList<itemFlavor> itens;

    public itemFlavorHeadExpandable(String title, int min, int max, ArrayList<itemFlavor> itens) {
        this.title = title;
        this.min = min;
        this.max = max;
        this.itens = itens;
    }

    public String getTitle() {
        return title;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public ArrayList<itemFlavor> getItens() {
        return itens;
    }
}
