package helper;

import java.util.ArrayList;

/**
 * One product of an order (or one extra of a product): name, quantity and price as shown, and the
 * extras and other options it carries.
 */
public class itemRowProdOrderExpenditure {

    private int id;
    private String name;
    private String qtd;
    private String price;
    private ArrayList<itemRowProdOrderExpenditure> extras = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQtd() {
        return qtd;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public ArrayList<itemRowProdOrderExpenditure> getExtras() {
        return extras;
    }

    public void addExtras(ArrayList<itemRowProdOrderExpenditure> extras) {
        this.extras.addAll(extras);
    }
}
