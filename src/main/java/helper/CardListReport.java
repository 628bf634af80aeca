package helper;

import java.util.ArrayList;

import model.itemOrder;

/**
 * One card of the order report with the items ordered on it.
 */
public class CardListReport {

    private String card;
    private ArrayList<itemOrder> items;

    public CardListReport(String card, ArrayList<itemOrder> items) {
        this.card = card;
        this.items = items;
    }

    public String getCard() {
        return card;
    }

    public ArrayList<itemOrder> getItems() {
        return items;
    }
}
