/*
 * Records that an order item, identified by itemId, chose one OtherItem option, identified by
 * ouiId, under its own id. toJson sends only itemId and ouiId. The Parcel form carries all three
 * ints, and writeToParcel and the Parcel constructor use the same id, itemId, ouiId order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class itemOtherOrder implements Parcelable {
    private int id;
    private int itemId;
    private int ouiId;

    public itemOtherOrder() {

    }

    public itemOtherOrder(int id, int itemId, int ouiId) {
        this.id = id;
        this.itemId = itemId;
        this.ouiId = ouiId;
    }

    /**
     * Sets only the option. id and itemId stay 0, so toJson sends itemId 0 until setItemId is
     * called.
     */
    public itemOtherOrder(int ouiId) {
        this.ouiId = ouiId;
    }

    /**
     * Leaves out id. The JSON holds only the item and option links.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("itemId", this.itemId);
            jObj.put("ouiId", this.ouiId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getOuiId() {
        return ouiId;
    }

    public void setOuiId(int ouiId) {
        this.ouiId = ouiId;
    }


    /**
     * Reads in the same id, itemId, ouiId order that writeToParcel writes.
     */
    protected itemOtherOrder(Parcel in) {
        id = in.readInt();
        itemId = in.readInt();
        ouiId=in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(itemId);
        dest.writeInt(ouiId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * itemOrder's createTypedArrayList uses this to rebuild its others list.
     */
    public static final Creator<itemOtherOrder> CREATOR = new Creator<itemOtherOrder>() {
        @Override
        public itemOtherOrder createFromParcel(Parcel in) {
            return new itemOtherOrder(in);
        }

        @Override
        public itemOtherOrder[] newArray(int size) {
            return new itemOtherOrder[size];
        }
    };
}
