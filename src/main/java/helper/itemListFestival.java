package helper;

import model.Flavor;

/**
 * One row of the festival (rodízio) list: the flavor, how many were asked for and their notes.
 */
public class itemListFestival {

    private Flavor itemFestival;
    private int quantity;
    private String notes;

    public itemListFestival(Flavor itemFestival, int quantity, String notes) {
        this.itemFestival = itemFestival;
        this.quantity = quantity;
        this.notes = notes;
    }

    public Flavor getItemFestival() {
        return itemFestival;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
