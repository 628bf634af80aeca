/*
 * Groups a list of OtherItem options under a product, identified by productId, with min/max bounds
 * and a status. The first constructor starts with an empty list that addItem appends to. The
 * second stores the list the caller passes. writeToParcel and the private Parcel constructor keep
 * the same order and nest the items as a typed list through OtherItem.CREATOR.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Other implements Parcelable {

    int otherId;
    String otherDesc;
    int productId;
    String otherstatus;
    /**
     * addItem appends straight to this list, so it has to be non-null before addItem is called.
     * The first constructor guarantees that; the second and setItens accept whatever they are
     * given.
     */
    ArrayList<OtherItem> itens;
    int max;
    int min;

    public Other(int otherId, String otherDesc, int productId, int max, int min, String otherstatus) {
        this.otherId = otherId;
        this.otherDesc = otherDesc;
        this.productId = productId;
        // Starts empty so that items can be added immediately with addItem.
        itens = new ArrayList<>();
        this.max = max;
        this.min = min;
        this.otherstatus = otherstatus;
    }

    public Other(int otherId, String otherDesc, int productId, ArrayList<OtherItem> itens, int max, int min, String otherstatus) {
        this.otherId = otherId;
        this.otherDesc = otherDesc;
        this.productId = productId;
        // Keeps the caller's list reference, so later changes made through either side are seen by
        // both.
        this.itens = itens;
        this.max = max;
        this.min = min;
        this.otherstatus = otherstatus;
    }

    public int getOtherId() {
        return otherId;
    }

    public void setOtherId(int otherId) {
        this.otherId = otherId;
    }

    public String getOtherDesc() {
        return otherDesc;
    }

    public void setOtherDesc(String otherDesc) {
        this.otherDesc = otherDesc;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public ArrayList<OtherItem> getItens() {
        return itens;
    }

    public void setItens(ArrayList<OtherItem> itens) {
        this.itens = itens;
    }

    /**
     * Appends to the list in place and allows duplicates. There is no check against max.
     */
    public void addItem(OtherItem item){
        this.itens.add(item);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public String getOtherstatus() { return otherstatus; }

    public void setOtherstatus(String otherstatus) { this.otherstatus = otherstatus; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.otherId);
        dest.writeString(this.otherDesc);
        // productId is boxed and written with writeValue, which adds a type tag. The constructor
        // must therefore read it with readValue and a cast, not with readInt.
        dest.writeValue(this.productId);
        // writeTypedList writes the element count followed by each item. A null list is written as
        // count -1, which createTypedArrayList turns back into null.
        dest.writeTypedList(this.itens);
        dest.writeInt(this.max);
        dest.writeInt(this.min);
        dest.writeString(this.otherstatus);
    }

    private Other(Parcel in) {
        this.otherId = in.readInt();
        this.otherDesc = in.readString();
        // Cast and unboxed to int. This matches the boxed value written by writeValue.
        this.productId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.itens = in.createTypedArrayList(OtherItem.CREATOR);
        this.max = in.readInt();
        this.min = in.readInt();
        this.otherstatus = in.readString();
    }

    public static final Parcelable.Creator<Other> CREATOR = new Parcelable.Creator<Other>() {
        public Other createFromParcel(Parcel source) {
            return new Other(source);
        }

        public Other[] newArray(int size) {
            return new Other[size];
        }
    };
}
