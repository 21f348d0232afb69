/*
 * Immutable status record of a version, two flags and two ints, parcelled as fields 1 to 5 inside
 * one object header; CREATOR is a StatusCreator.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.util.AbstractParcelable;
import parcel.util.ParcelWriter;

public class ParcelableStatus extends AbstractParcelable {
   public static final Parcelable.Creator<ParcelableStatus> CREATOR = new StatusCreator();
   private final int version;
   private final boolean active;
   private final boolean visible;
   private final int count;
   private final int offset;

   public ParcelableStatus(int version, boolean active, boolean visible, int count, int offset) {
      this.version = version;
      this.active = active;
      this.visible = visible;
      this.count = count;
      this.offset = offset;
   }

   public int getCount() {
      return this.count;
   }

   public int getOffset() {
      return this.offset;
   }

   public boolean isActive() {
      return this.active;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public int getVersion() {
      return this.version;
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      // Every field must be written between beginHeader and endHeader, since endHeader back-fills
      // the total length.
      int header = ParcelWriter.beginHeader(out);
      // Values are read through the non-final getters, so a subclass override changes what is
      // written.
      ParcelWriter.writeInt(out, 1, this.getVersion());
      // Each boolean takes a 4-byte int slot, 1 or 0.
      ParcelWriter.writeBoolean(out, 2, this.isActive());
      ParcelWriter.writeBoolean(out, 3, this.isVisible());
      ParcelWriter.writeInt(out, 4, this.getCount());
      ParcelWriter.writeInt(out, 5, this.getOffset());
      ParcelWriter.endHeader(out, header);
   }
}
