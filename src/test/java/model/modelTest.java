/*
 * Tests that itemOrder expands its flavors into JSON rows by piece, and that itemOrder, Order,
 * Flavor and OtherItem keep their values, nulls included, through a Parcel round trip. Robolectric
 * supplies a working Parcel on the JVM. Each round trip writes to a fresh Parcel, rewinds it,
 * rebuilds the object through its CREATOR, then compares JSON text or getters.
 */
package model;

import android.os.Parcel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class modelTest {

    @Test
    public void flavorsGoOnePerPieceFestivalOnce() {
        Flavor festival = new Flavor(6, "RODIZIO CALABRESA", "A", 0.0, "R", 0, 0);
        itemOrder item = new itemOrder();
        // An item with no flavors yields an empty array.
        assertEquals("[]", item.flavorsToJson().toString());
        item.addFlavor(new itemFlavor(2, 2, "sem cebola"));    // no Flavor known: one per piece
        item.addFlavor(new itemFlavor(6, 4, "", festival));     // festival: once with its pieces
        item.addFlavor(new itemFlavor(3, 0, ""));               // no piece: nothing
        JSONArray out = item.flavorsToJson();
        // The two-piece flavor gives two rows of piece 1 each, so there are three rows in all.
        assertEquals("[{\"flavorID\":2,\"piece\":1,\"notes\":\"sem cebola\"},{\"flavorID\":2,\"piece\":1,\"notes\":\"sem cebola\"},"
                + "{\"flavorID\":6,\"piece\":4,\"notes\":\"\"}]", out.toString());
        JSONArray same = new JSONArray();
        // addArrayJson hands back the array it was given.
        assertEquals(same, new itemFlavor(1, 1, "").addArrayJson(same));
    }

    /** Unsent items travel back to the card (itemsMemory) and the order to each screen as parcels. */
    @Test
    public void itemAndOrderSurviveParcels() {
        itemOrder item = new itemOrder(7, 42L, "30", 1.5, 105, "sem sal", "HAMBURGUER DA CASA", 4, null, "AO PONTO", null, 2);
        item.addFlavor(new itemFlavor(6, 3, "x", new Flavor(6, "RODIZIO", "A", 0.0, "R", 0, 0)));
        item.addItemOther(new itemOtherOrder(0, 7, 2));
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        // Rewinding is needed because writing leaves the position at the end, where the creator
        // would find nothing to read.
        p.setDataPosition(0);
        itemOrder back = itemOrder.CREATOR.createFromParcel(p);
        // Comparing JSON text checks every field that toJson emits.
        assertEquals(item.toJson().toString(), back.toJson().toString());
        assertEquals("AO PONTO", back.getNotesOther());
        // The nulls passed to the constructor must come back as null, not as a default value.
        assertNull(back.getVunit());
        assertEquals(item.flavorsToJson().toString(), back.flavorsToJson().toString());
        // The nested other-item entry keeps its third constructor value.
        assertEquals(2, back.getOthers().get(0).getOuiId());

        Order order = new Order(42L, "2026-12-17 20:00:00", "dev", 12, 0, 1, 2, "1700000000", "N", "obs");
        p = Parcel.obtain();
        order.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(order.toJson().toString(), Order.CREATOR.createFromParcel(p).toJson().toString());
    }

    /** A new item has no order id yet, and a price, min or max may be unknown: they stay null. */
    @Test
    public void nullsSurviveParcels() {
        itemOrder item = new itemOrder();
        // The Flavor's price, min and max are null here, unlike the 0.0 and 0 used above.
        item.addFlavor(new itemFlavor(6, 1, "", new Flavor(6, "CALABRESA", "A", null, "R", null, null)));
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        p.setDataPosition(0);
        itemOrder back = itemOrder.CREATOR.createFromParcel(p);
        assertNull(back.getOrderId());
        Flavor flavor = back.getFlavors().get(0).getFlavorObj();
        assertNull(flavor.getFlavorPrice());
        assertNull(flavor.getFlavor_min());
        assertNull(flavor.getFlavor_max());

        p = Parcel.obtain();
        new OtherItem(2, "AO PONTO", 7, null, "A").writeToParcel(p, 0);
        p.setDataPosition(0);
        // OtherItem is checked alone, with its price given as null.
        assertNull(OtherItem.CREATOR.createFromParcel(p).getOuiPrice());
    }
}
