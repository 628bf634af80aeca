/*
 * Holds an order's header: id, date, device, table, waiter, send and confirmed flags, a syncroId,
 * fractionate and obs. toJson turns it into a JSONObject whose keys follow the field names.
 * writeToParcel and the private Parcel constructor move it between Android components, and CREATOR
 * links the two. Order items in itemOrder point back to an order through a Long orderId.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {
    private Long orderId;
    private String date;
    private String device;
    private int table;
    private int send;
    private int confirmed;
    private int waiter;
    private String syncroId;
    private String fractionate;
    private String obs;

    /**
     * Leaves orderId and all strings null and every int 0. The caller fills the fields through the
     * setters.
     */
    public Order(){

    }

    public Order(Long orderId, String date, String device, int table, int send, int confirmed, int waiter, String syncroId, String fractionate, String obs) {
        this.orderId = orderId;
        this.date = date;
        this.device = device;
        this.table = table;
        this.send = send;
        this.confirmed = confirmed;
        this.waiter = waiter;
        this.syncroId = syncroId;
        this.fractionate = fractionate;
        this.obs = obs;
    }

  /**
   * Builds a fresh JSONObject each call. With org.json, put with a null value removes the key, so
   * null fields such as an unset orderId or obs are left out rather than sent as null. If put
   * throws, the exception is only printed and the object built so far is returned.
   */
  public JSONObject toJson(){
        JSONObject jObj= new JSONObject();
        try {
            jObj.put("orderId", getOrderId());
            jObj.put("date", getDate());
            jObj.put("device", getDevice());
            jObj.put("table", getTable());
            jObj.put("send", getSend());
            jObj.put("confirmed",getConfirmed());
            jObj.put("waiter", getWaiter());
            jObj.put("syncroId", getSyncroId());
            jObj.put("fractionate",getFractionate());
            jObj.put("obs", getObs());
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
        // writeLong takes a primitive, so orderId is unboxed here and must be set before the order
        // is parceled.
        dest.writeLong(this.orderId);
        dest.writeString(this.date);
        dest.writeString(this.device);
        dest.writeInt(this.table);
        dest.writeInt(this.send);
        dest.writeInt(this.confirmed);
        dest.writeInt(this.waiter);
        dest.writeString(this.syncroId);
        dest.writeString(this.fractionate);
        dest.writeString(this.obs);
    }

    /**
     * Reads in exactly the write order of writeToParcel. Because the id comes back through
     * readLong, a rebuilt order always has a non-null orderId.
     */
    private Order(Parcel in) {
        this.orderId = in.readLong();
        this.date = in.readString();
        this.device = in.readString();
        this.table = in.readInt();
        this.send = in.readInt();
        this.confirmed = in.readInt();
        this.waiter = in.readInt();
        this.syncroId = in.readString();
        this.fractionate = in.readString();
        this.obs = in.readString();
    }

    /**
     * Android looks up this exact field name to rebuild an Order from a Parcel.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTable() {
        return table;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getWaiter() {
        return waiter;
    }

    public void setWaiter(int waiter) {
        this.waiter = waiter;
    }

    public int getSend() {
        return send;
    }

    public void setSend(int send) {
        this.send = send;
    }

    public int getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(int confirmed) {
        this.confirmed = confirmed;
    }

    public String getSyncroId() {
        return syncroId;
    }

    public void setSyncroId(String syncroId) {
        this.syncroId = syncroId;
    }

    public String getFractionate() {
        return fractionate;
    }

    public void setFractionate(String fractionate) {
        this.fractionate = fractionate;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }
}
