package helper;

import android.widget.CheckBox;
import android.widget.ImageButton;

import model.Other;

/**
 * One group of the flavor screen: either a flavors/extras header ("S"/"A") or an Other ("O").
 * Keeps one check state per item of the group and the last item checked, which is the one
 * unchecked when the group goes over its max.
 */
public class itemHeadExpandable {

    private itemFlavorHeadExpandable flavor;
    private Other objOther;
    private String tipo;
    private boolean[] checkBoxState;

    private CheckBox last_view_selected;
    private Integer last_index_selected;
    private ImageButton last_notes_selected;

    public itemHeadExpandable(itemFlavorHeadExpandable flavor, String tipo) {
        this.flavor = flavor;
        this.tipo = tipo;
        this.checkBoxState = new boolean[flavor.getItens().size()];
    }

    public itemHeadExpandable(Other objOther, String tipo) {
        this.objOther = objOther;
        this.tipo = tipo;
        this.checkBoxState = new boolean[objOther.getItens().size()];
    }

    public itemFlavorHeadExpandable getFlavor() {
        return flavor;
    }

    public Other getObjOther() {
        return objOther;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean[] getCheckBoxState() {
        return checkBoxState;
    }

    public void setCheckedPosition(int position, boolean checked) {
        checkBoxState[position] = checked;
    }

    // Quantidade de itens marcados no grupo
    public int getQtdSelected() {
        int qtd = 0;
        for (boolean checked : checkBoxState) {
            if (checked)
                qtd++;
        }
        return qtd;
    }

    public CheckBox getLast_view_selected() {
        return last_view_selected;
    }

    public void setLast_view_selected(CheckBox last_view_selected) {
        this.last_view_selected = last_view_selected;
    }

    public Integer getLast_index_selected() {
        return last_index_selected;
    }

    public void setLast_index_selected(Integer last_index_selected) {
        this.last_index_selected = last_index_selected;
    }

    public ImageButton getLast_notes_selected() {
        return last_notes_selected;
    }

    public void setLast_notes_selected(ImageButton last_notes_selected) {
        this.last_notes_selected = last_notes_selected;
    }
}
