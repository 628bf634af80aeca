/*
 * Holds one line of an order: orderId, product, quantity, card, notes, confirmed, unit price and
 * local_imp, plus optional lists of chosen flavors and chosen other options. The two lists stay
 * null until addFlavor or addItemOther creates them on first use. toJson writes only the line's
 * own fields. flavorsToJson builds the flavors separately through itemFlavor.addArrayJson. The
 * Parcel form carries everything, including both nested lists.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class itemOrder implements Parcelable {
    private int itemId;
    private String prodCode;
    private double quantity;
    private int card;
    private Long orderId;
    private String prodName;
    private String notes;
    private int prodId;
    /**
     * Null until the first addFlavor or until setFlavors is called. A null list also survives
     * parceling as null.
     */
    private ArrayList<itemFlavor> flavors;
    private ArrayList<itemOtherOrder> others;
    private String confirmed;
    private String notesOther;
    /**
     * Optional unit price. toJson only adds it when it is set.
     */
    private Double vunit;
    /**
     * Optional. toJson only adds it when it is non-null.
     */
    private Integer local_imp;

    public itemOrder() {
    }

    public itemOrder(int itemId, Long orderId, String prodCode, double quantity, int card, String notes, String prodName, int prodId, String confirmed, String notesOther,Double vunit, Integer local_imp) {
        this.itemId = itemId;
        this.orderId = orderId;
        this.prodCode = prodCode;
        this.quantity = quantity;
        this.card = card;
        this.notes = notes;
        this.prodName=prodName;
        this.prodId = prodId;
        // Both lists start null on purpose. addFlavor and addItemOther create them lazily, and the
        // Parcel code keeps null as null.
        this.flavors=null;
        this.others=null;
        this.confirmed=confirmed;
        this.notesOther=notesOther;
        this.vunit=vunit;
        this.local_imp=local_imp;
    }


    /**
     * Returns an empty array when there are no flavors. Otherwise every flavor appends to one
     * shared array. For example, one non-"R" flavor with piece 2 and one "R" flavor with piece 3
     * give three entries: two with piece 1 and one with piece 3.
     */
    public JSONArray flavorsToJson(){

        JSONArray array= new JSONArray();
        if(this.flavors!=null) {
            for (int i = 0; i < this.flavors.size(); i++) {
                // addArrayJson returns the array it was given, so this assignment keeps the same
                // array.
                array=this.flavors.get(i).addArrayJson(array);
            }
        }
        return array;
    }

    /**
     * Sends the line's scalar fields only; flavors, others and notesOther are not part of this
     * object. A null orderId or string makes org.json omit that key. Any JSONException is printed,
     * and the partial object is returned.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("itemID", getItemId());
            jObj.put("orderID", getOrderId());
            jObj.put("prodId", getProdId());
            jObj.put("prodCode", getProdCode());
            jObj.put("prodName", getProdName());
            jObj.put("quantity", getQuantity());
            jObj.put("card",getCard());
            // Reads the field directly instead of calling joinNotes, so notesOther is not merged
            // into this value.
            jObj.put("notes", this.notes);
            jObj.put("confirmed", getConfirmed());
            if(this.local_imp!=null){
                jObj.put("local_imp", this.local_imp);
            }
            if(this.vunit!=null){
                jObj.put("vunit", this.vunit);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj;
    }

    /**
     * Joins notes and notesOther with a single space, but only when both are non-empty. For
     * example, "A" and "B" give "A B", "" and "B" give "B", and "A" and "" give "A". Both fields
     * must be non-null, because isEmpty is called on each.
     */
    private String joinNotes(){
        String notesJson= this.notes;
        if(!this.notesOther.isEmpty()){
            if(!this.notes.isEmpty()){
                notesJson+=" ";
            }
            notesJson+=this.notesOther;
        }
        return notesJson;
    }

    /**
     * Creates the list on first use, so callers never need to set it up first.
     */
    public void addFlavor(itemFlavor flavor) {
        if(this.flavors==null){
            this.flavors=new ArrayList<>();
        }
        this.flavors.add(flavor);
    }

    public void addItemOther(itemOtherOrder item) {
        if(this.others==null){
            this.others=new ArrayList<>();
        }
        this.others.add(item);
    }

    public ArrayList<itemFlavor> getFlavors() {
        return flavors;
    }

    public void setFlavors(ArrayList<itemFlavor> flavors) {
        this.flavors = flavors;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getProdCode() {
        return prodCode;
    }

    public void setProdCode(String prodCode) {
        this.prodCode = prodCode;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getCard() {
        return card;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public int getProdId() {
        return prodId;
    }

    public void setProdId(int prodId) {
        this.prodId = prodId;
    }

    public String getConfirmed() { return confirmed; }

    public void setConfirmed(String confirmed) { this.confirmed = confirmed; }

    public ArrayList<itemOtherOrder> getOthers() {
        return others;
    }

    public void setOthers(ArrayList<itemOtherOrder> others) {
        this.others = others;
    }

    public String getNotesOther() {
        return notesOther;
    }

    public void setNotesOther(String notesOther) {
        this.notesOther = notesOther;
    }

    public Double getVunit() {
        return vunit;
    }

    public void setVunit(Double vunit) {
        this.vunit = vunit;
    }

    public Integer getLocal_imp() { return local_imp; }

    public void setLocal_imp(Integer local_imp) { this.local_imp = local_imp; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemId);
        dest.writeString(this.prodCode);
        dest.writeDouble(this.quantity);
        dest.writeInt(this.card);
        // orderId is boxed and written with writeValue, so a null id survives the Parcel.
        dest.writeValue(this.orderId);
        dest.writeString(this.prodName);
        dest.writeString(this.notes);
        dest.writeInt(this.prodId);
        dest.writeString(this.confirmed);
        // Each list is written as a count and its elements. A null list gets count -1 and is read
        // back as null, which keeps the lazy-list state.
        dest.writeTypedList(this.flavors);
        dest.writeTypedList(this.others);
        dest.writeString(this.notesOther);
        // vunit goes through Java serialization, and a null is restored as null. The constructor
        // must read it back with readSerializable at the same position.
        dest.writeSerializable(this.vunit);
        dest.writeValue(this.local_imp);
    }

    private itemOrder(Parcel in) {
        this.itemId = in.readInt();
        this.prodCode = in.readString();
        this.quantity = in.readDouble();
        this.card = in.readInt();
        this.orderId = (Long) in.readValue(Long.class.getClassLoader());
        this.prodName = in.readString();
        this.notes = in.readString();
        this.prodId = in.readInt();
        this.confirmed = in.readString();
        // itemFlavor.CREATOR rebuilds each entry, including its nested Flavor.
        this.flavors = in.createTypedArrayList(itemFlavor.CREATOR);
        this.others = in.createTypedArrayList(itemOtherOrder.CREATOR);
        this.notesOther = in.readString();
        this.vunit=(Double) in.readSerializable();
        this.local_imp=(Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<itemOrder> CREATOR = new Parcelable.Creator<itemOrder>() {
        public itemOrder createFromParcel(Parcel source) {
            return new itemOrder(source);
        }

        public itemOrder[] newArray(int size) {
            return new itemOrder[size];
        }
    };
}
