/*
 * Holds one card's part of a split item and can travel in a Bundle or Intent as a Parcelable.
 * writeToParcel writes card, qtd and mult, and the Parcel constructor reads them back in that same
 * order. The two have to stay in matching order, or the values land in the wrong fields.
 */
package helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of a split item: the card number, its share of the quantity and how many times it was
 * entered (mult), which weights that share.
 */
public class itemListCardFrac implements Parcelable {

    private int card;
    private double qtd;
    /**
     * Mutable like qtd, so a split can be recomputed in place on the existing objects.
     */
    private int mult;

    public itemListCardFrac(int card, double qtd, int mult) {
        this.card = card;
        this.qtd = qtd;
        this.mult = mult;
    }

    public int getCard() {
        return card;
    }

    public double getQtd() {
        return qtd;
    }

    public void setQtd(double qtd) {
        this.qtd = qtd;
    }

    public int getMult() {
        return mult;
    }

    public void setMult(int mult) {
        this.mult = mult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.card);
        dest.writeDouble(this.qtd);
        dest.writeInt(this.mult);
    }

    protected itemListCardFrac(Parcel in) {
        this.card = in.readInt();
        this.qtd = in.readDouble();
        this.mult = in.readInt();
    }

    /**
     * Required by Parcelable: the Android runtime uses it to rebuild single objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<itemListCardFrac> CREATOR = new Parcelable.Creator<itemListCardFrac>() {
        public itemListCardFrac createFromParcel(Parcel source) {
            return new itemListCardFrac(source);
        }

        public itemListCardFrac[] newArray(int size) {
            return new itemListCardFrac[size];
        }
    };
}
