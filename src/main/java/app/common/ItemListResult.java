/*
 * Parcelable result pairing an int code with a list of ListItem entries, written as field 1 and
 * field 2 inside one object header.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import parcel.util.AbstractParcelable;
import parcel.util.ParcelWriter;

public class ItemListResult extends AbstractParcelable {
   public static final Parcelable.Creator<ItemListResult> CREATOR = new ItemListCreator();
   private final int code;
   private List items;

   public ItemListResult(int code, List items) {
      this.code = code;
      this.items = items;
   }

   public final int getCode() {
      return this.code;
   }

   public final List getItems() {
      return this.items;
   }

   public final void addItem(ListItem parcelableItem) {
      // The list is created on first add when none exists, for example after unparcelling a result
      // that had no field 2.
      if (this.items == null) {
         this.items = new ArrayList();
      }

      this.items.add(parcelableItem);
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      int header = ParcelWriter.beginHeader(dest);
      ParcelWriter.writeInt(dest, 1, this.code);
      // Passing false means a null list writes no field at all.
      ParcelWriter.writeParcelableList(dest, 2, this.items, false);
      ParcelWriter.endHeader(dest, header);
   }
}
