/*
 * Rebuilds an ItemListResult from its parcel form: field 1 is the int code and field 2 a typed
 * list of ListItem, read in whatever order they appear.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcel.util.ParcelReader;

public final class ItemListCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.readEnd(parcel);
      ArrayList items = null;

      int code;
      // Loops until the position readEnd returned; unknown field ids are skipped, and a missing
      // field leaves code at 0 or items null.
      for(code = 0; parcel.dataPosition() < end; ) {
         int header = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelReader.skipField(parcel, header);
            } else {
               items = ParcelReader.readTypedList(parcel, header, ListItem.CREATOR);
            }
         } else {
            code = ParcelReader.readInt(parcel, header);
         }
      }

      ParcelReader.ensureEnd(parcel, end);
      return new ItemListResult(code, items);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ItemListResult[size];
   }
}
