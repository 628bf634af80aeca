/*
 * Holds one flavor's id, description, situation, price, type and min/max limits as a mutable value
 * object, and makes it Parcelable so it can be passed inside an Android Parcel. writeToParcel
 * flattens the fields, and CREATOR rebuilds them through the private Parcel constructor. The two
 * must keep the same field order, because a Parcel stores no field names. itemFlavor carries a
 * Flavor as a nested parcelable and reads flavorType when it builds its JSON.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class Flavor implements Parcelable {

    int flavorId;
    String flavorDescription;
    String flavorSituation;
    /**
     * Boxed, so the price may be null. writeToParcel keeps a null here by using writeValue.
     */
    Double flavorPrice;
    /**
     * itemFlavor.addArrayJson compares this to "R" to choose between one JSON entry and one entry
     * per piece. A null type takes the per-piece path.
     */
    String flavorType;
    /**
     * flavor_min and flavor_max are boxed like the price, so either may be null and still
     * round-trip through the Parcel.
     */
    Integer flavor_min;
    Integer flavor_max;

    public Flavor(int flavorId, String flavorDescription, String flavorSituation, Double flavorPrice, String flavorType, Integer flavor_min, Integer flavor_max) {
        this.flavorId = flavorId;
        this.flavorDescription = flavorDescription;
        this.flavorSituation = flavorSituation;
        this.flavorPrice = flavorPrice;
        this.flavorType = flavorType;
        this.flavor_min = flavor_min;
        this.flavor_max = flavor_max;
    }

    public Integer getFlavor_min() {
        return flavor_min;
    }

    public void setFlavor_min(Integer flavor_min) {
        this.flavor_min = flavor_min;
    }

    public Integer getFlavor_max() {
        return flavor_max;
    }

    public void setFlavor_max(Integer flavor_max) {
        this.flavor_max = flavor_max;
    }

    public int getFlavorId() {
        return flavorId;
    }

    public void setFlavorId(int flavorId) {
        this.flavorId = flavorId;
    }

    public String getFlavorDescription() {
        return flavorDescription;
    }

    public void setFlavorDescription(String flavorDescription) {
        this.flavorDescription = flavorDescription;
    }

    public String getFlavorSituation() {
        return flavorSituation;
    }

    public void setFlavorSituation(String flavorSituation) {
        this.flavorSituation = flavorSituation;
    }

    public Double getFlavorPrice() {
        return flavorPrice;
    }

    public void setFlavorPrice(Double flavorPrice) {
        this.flavorPrice = flavorPrice;
    }

    public String getFlavorType() {
        return flavorType;
    }

    public void setFlavorType(String flavorType) {
        this.flavorType = flavorType;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the Parcel layout the private constructor reads back. A new field has
        // to be added at the same position in both methods, or every later read gets the wrong
        // bytes.
        dest.writeInt(this.flavorId);
        dest.writeString(this.flavorDescription);
        dest.writeString(this.flavorSituation);
        // writeValue stores a type tag ahead of the value, so a null price is written as null.
        // writeDouble would have to unbox it and throw.
        dest.writeValue(this.flavorPrice);
        dest.writeString(this.flavorType);
        dest.writeValue(this.flavor_min);
        dest.writeValue(this.flavor_max);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Price, min and max are written as values, so
     * a null one comes back null.
     */
    private Flavor(Parcel in) {
        this.flavorId = in.readInt();
        this.flavorDescription = in.readString();
        this.flavorSituation = in.readString();
        this.flavorPrice = (Double) in.readValue(Double.class.getClassLoader());
        this.flavorType = in.readString();
        this.flavor_min = (Integer) in.readValue(Integer.class.getClassLoader());
        this.flavor_max = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android finds this field by its exact name when it unparcels a Flavor, for example from
     * itemFlavor's readParcelable call. Renaming it breaks deserialization.
     */
    public static final Parcelable.Creator<Flavor> CREATOR = new Parcelable.Creator<Flavor>() {
        public Flavor createFromParcel(Parcel source) {
            return new Flavor(source);
        }

        public Flavor[] newArray(int size) {
            return new Flavor[size];
        }
    };
}
