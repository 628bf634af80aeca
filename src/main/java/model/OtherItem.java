/*
 * Represents one selectable option that belongs to an Other group through otherId, with a
 * description, price and status. toJson builds the JSON form with keys named after the fields. The
 * Parcel constructor and writeToParcel share one field order. Other uses CREATOR to rebuild whole
 * lists of these items.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherItem implements Parcelable {

    int ouiId;
    String ouiDesc;
    int otherId;
    /**
     * Boxed, so a missing price can stay null both in the Parcel and in the object.
     */
    Double ouiPrice;
    String ouistatus;


    public OtherItem(int ouiId, String ouiDesc, int otherId, Double ouiPrice, String ouistatus) {
        this.otherId = otherId;
        this.ouiId = ouiId;
        this.ouiDesc = ouiDesc;
        this.ouiPrice = ouiPrice;
        this.ouistatus = ouistatus;
    }

    public int getOuiId() {
        return ouiId;
    }

    public void setOuiId(int ouiId) {
        this.ouiId = ouiId;
    }

    public String getOuiDesc() {
        return ouiDesc;
    }

    public void setOuiDesc(String ouiDesc) {
        this.ouiDesc = ouiDesc;
    }

    public int getOtherId() {
        return otherId;
    }

    public void setOtherId(int otherId) {
        this.otherId = otherId;
    }

    public Double getOuiPrice() {
        return ouiPrice;
    }

    public void setOuiPrice(Double ouiPrice) {
        this.ouiPrice = ouiPrice;
    }

    public String getOuistatus() {
        return ouistatus;
    }

    public void setOuistatus(String ouistatus) {
        this.ouistatus = ouistatus;
    }

    /**
     * Returns a new object on each call. A null price, description or status makes org.json drop
     * that key. If put throws, for example on a NaN price, the error is printed and the partial
     * object is returned.
     */
    public JSONObject toJson(){
        JSONObject jObj = new JSONObject();
        try {

            jObj.put("ouiId", getOuiId());
            jObj.put("ouiDesc", getOuiDesc());
            jObj.put("otherId", getOtherId());
            jObj.put("ouiPrice", getOuiPrice());
            jObj.put("ouistatus", getOuistatus());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ouiId);
        dest.writeString(this.ouiDesc);
        // otherId is written with writeValue even though it is an int. The constructor's readValue
        // and cast must stay paired with this call.
        dest.writeValue(this.otherId);
        dest.writeValue(this.ouiPrice);
        dest.writeString(this.ouistatus);
    }

    private OtherItem(Parcel in) {
        this.ouiId = in.readInt();
        this.ouiDesc = in.readString();
        this.otherId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ouiPrice = (Double) in.readValue(Double.class.getClassLoader());
        this.ouistatus = in.readString();
    }

    /**
     * Other.createTypedArrayList calls this once per list entry to rebuild each item.
     */
    public static final Parcelable.Creator<OtherItem> CREATOR = new Parcelable.Creator<OtherItem>() {
        public OtherItem createFromParcel(Parcel source) {
            return new OtherItem(source);
        }

        public OtherItem[] newArray(int size) {
            return new OtherItem[size];
        }
    };
}
