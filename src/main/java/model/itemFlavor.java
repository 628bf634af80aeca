/*
 * Links a flavor to an order item, with the number of pieces and free-text notes, and may hold the
 * full Flavor object. itemOrder.flavorsToJson calls addArrayJson on each entry and shares one
 * JSONArray between them. The Flavor's type decides how many entries each link adds. The Parcel
 * form nests the Flavor with writeParcelable, so a rebuilt link keeps its Flavor.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class itemFlavor implements Parcelable {

    private int itemFlavorId;
    private int itemId;
    private int flavorId;
    private int piece;
    private String notes;
    private Flavor flavorObj;

    public itemFlavor(){

    }

    /**
     * Copies the id from the flavor, so the flavor must be non-null. Notes start as an empty
     * string instead of null, which keeps the "notes" key in the JSON.
     */
    public itemFlavor(Flavor flavor,int piece){
        this.flavorObj=flavor;
        this.flavorId=flavor.getFlavorId();
        this.piece=piece;
        this.notes="";
    }

    /**
     * Constructors without a Flavor leave flavorObj null. addArrayJson then always splits the link
     * into one entry per piece.
     */
    public itemFlavor(int flavorId, int piece, String notes) {
        this.flavorId = flavorId;
        this.piece = piece;
        this.notes=notes;
    }

    public itemFlavor(int flavorId, int piece, String notes, Flavor flavorObj) {
        this.flavorId = flavorId;
        this.piece = piece;
        this.notes = notes;
        this.flavorObj = flavorObj;
    }

    public itemFlavor(int itemFlavorId, int itemId, int flavorId, int piece, String notes) {
        this.itemFlavorId = itemFlavorId;
        this.itemId = itemId;
        this.flavorId = flavorId;
        this.piece = piece;
        this.notes = notes;
    }

    /**
     * Appends to the caller's array and returns that same array. For type "R" it adds one object
     * holding the full piece count. For any other type, or with no Flavor, it adds piece objects,
     * each with piece set to 1. With piece = 3, for example, type "R" adds one entry {piece:3} and
     * other types add three entries {piece:1}. If piece is 0 or negative in the split path,
     * nothing is added.
     */
    public JSONArray addArrayJson(JSONArray array)
    {
        if (this.flavorObj!=null && this.flavorObj.getFlavorType()!=null && this.flavorObj.getFlavorType().equals("R")) { //se for rodizio não repete
            try {
                JSONObject jsonData = new JSONObject();
                // The key is "flavorID" with a capital ID, and the receiver of this array matches
                // on it.
                jsonData.put("flavorID", this.flavorId);
                jsonData.put("piece", this.piece);
                jsonData.put("notes", this.notes);

                array.put(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < this.piece; i++) { //manda cada peca do item separado em um json
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("flavorID", this.flavorId);
                    jsonData.put("piece", 1);
                    jsonData.put("notes", this.notes);

                    array.put(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }

    public Flavor getFlavorObj() {
        return flavorObj;
    }

    public int getItemFlavorId() {
        return itemFlavorId;
    }

    public void setItemFlavorId(int itemFlavorId) {
        this.itemFlavorId = itemFlavorId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getFlavorId() {
        return flavorId;
    }

    public void setFlavorId(int flavorId) {
        this.flavorId = flavorId;
    }

    public void setFlavorObj(Flavor flavorObj) {
        this.flavorObj = flavorObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flavorId);
        dest.writeInt(this.itemFlavorId);
        dest.writeInt(this.itemId);
        dest.writeInt(this.piece);
        dest.writeString(this.notes);
        // writeParcelable writes the class name and then the content. A null flavorObj is written
        // as null and read back as null.
        dest.writeParcelable(this.flavorObj, flags);
    }

    protected itemFlavor(Parcel in) {
        this.flavorId = in.readInt();
        this.itemFlavorId = in.readInt();
        this.itemId = in.readInt();
        this.piece = in.readInt();
        this.notes = in.readString();
        // Flavor's class loader is passed so that readParcelable can find Flavor.CREATOR.
        this.flavorObj = in.readParcelable(Flavor.class.getClassLoader());
    }

    public static final Parcelable.Creator<itemFlavor> CREATOR = new Parcelable.Creator<itemFlavor>() {
        public itemFlavor createFromParcel(Parcel source) {
            return new itemFlavor(source);
        }

        public itemFlavor[] newArray(int size) {
            return new itemFlavor[size];
        }
    };
}
