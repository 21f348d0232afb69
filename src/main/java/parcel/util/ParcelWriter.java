/*
 * Writes numbered fields into a Parcel. A fixed-size field is one header int, with the field id in
 * the low 16 bits and the byte size in the high 16, followed by the value. A variable-size field
 * uses 0xffff as the size, then a length int that is back-patched once the body is written, and
 * beginHeader/endHeader frame a whole object the same way. Nullable writers omit a null field
 * unless isNull is true, which writes a size-0 header instead. Field ids must stay below 0x10000
 * or they spill into the size bits.
 */
package parcel.util;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    public static int beginHeader(Parcel parcel) {
        return writeObjectStart(parcel, 20293);
    }

    /**
     * header must be the value beginHeader returned on this parcel.
     */
    public static void endHeader(Parcel parcel, int header) {
        writeObjectEnd(parcel, header);
    }

    public static void writeBoolean(Parcel parcel, int fieldId, boolean value) {
        // A boolean occupies a 4-byte int, 1 or 0.
        writeHeader(parcel, fieldId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int fieldId, Bundle bundle, boolean isNull) {
        if (bundle == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        // A bundle has no fixed size, so it is framed by writeObjectStart and writeObjectEnd like
        // the other object writers.
        int start = writeObjectStart(parcel, fieldId);
        parcel.writeBundle(bundle);
        writeObjectEnd(parcel, start);
    }

    public static void writeBinder(Parcel parcel, int fieldId, IBinder binder, boolean isNull) {
        if (binder == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        parcel.writeStrongBinder(binder);
        writeObjectEnd(parcel, start);
    }

    public static void writeInt(Parcel parcel, int fieldId, int value) {
        writeHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int fieldId, int[] values, boolean isNull) {
        if (values == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        parcel.writeIntArray(values);
        writeObjectEnd(parcel, start);
    }

    public static void writeLong(Parcel parcel, int fieldId, long value) {
        writeHeader(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int fieldId, Long value, boolean isNull) {
        if (value == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        // Same layout as writeLong once the Long is unboxed.
        writeHeader(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int flags, boolean isNull) {
        if (value == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        // The value writes its own bytes with the caller's flags between the marker and the
        // patched length.
        value.writeToParcel(parcel, flags);
        writeObjectEnd(parcel, start);
    }

    public static void writeString(Parcel parcel, int fieldId, String value, boolean isNull) {
        if (value == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        parcel.writeString(value);
        writeObjectEnd(parcel, start);
    }

    public static void writeStringList(Parcel parcel, int fieldId, List value, boolean isNull) {
        if (value == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        parcel.writeStringList(value);
        writeObjectEnd(parcel, start);
    }

    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] values, int flags, boolean isNull) {
        if (values == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        int size = values.length;
        // The element count comes first; each element is then a 0 int if null, or its byte length
        // followed by its bytes.
        parcel.writeInt(size);

        for (int i = 0; i < size; i++) {
            Parcelable value = values[i];
            if (value == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableItem(parcel, value, flags);
            }
        }

        writeObjectEnd(parcel, start);
    }

    public static void writeParcelableList(Parcel parcel, int fieldId, List values, boolean isNull) {
        if (values == null) {
            if (isNull) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }

        int start = writeObjectStart(parcel, fieldId);
        int size = values.size();
        parcel.writeInt(size);

        for (int i = 0; i < size; i++) {
            Parcelable value = (Parcelable) values.get(i);
            if (value == null) {
                parcel.writeInt(0);
            } else {
                // List elements always use flags 0, unlike writeParcelableArray, which passes the
                // caller's flags.
                writeParcelableItem(parcel, value, 0);
            }
        }

        writeObjectEnd(parcel, start);
    }

    private static int writeObjectStart(Parcel parcel, int fieldId) {
        // 0xffff in the size half marks a back-patched length; fieldId 2 gives 0xffff0002.
        parcel.writeInt(fieldId | 0xffff0000);
        parcel.writeInt(0);
        // Returns the body start, just after the placeholder length.
        return parcel.dataPosition();
    }

    private static void writeObjectEnd(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start - 4 is the placeholder slot; for start 8 and end 20 it writes 12, the body length
        // without the header ints, and writing then resumes at 20.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    private static void writeHeader(Parcel parcel, int fieldId, int size) {
        // fieldId 1 with size 4 gives 0x00040001; only sizes 0, 4 and 8 are used, never the 0xffff
        // marker.
        parcel.writeInt(fieldId | size << 16);
    }

    private static void writeParcelableItem(Parcel parcel, Parcelable value, int flags) {
        int start = parcel.dataPosition();
        // This placeholder is overwritten by the element's byte length, measured from just after
        // this slot.
        parcel.writeInt(1);
        int valueStart = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - valueStart);
        parcel.setDataPosition(end);
    }
}
