/*
 * Row view of one data event inside a DataHolder: getEventType reads the event_type column, and
 * getDataItem wraps the same holder and row, plus the extra index, in a DataItemRef.
 */
package app.wearable;

import databuffer.DataRowRef;
import wearmodel.DataItemView;

import com.google.android.gms.common.data.DataHolder;

public final class DataEventRef extends DataRowRef {
    private final int index;

    public DataEventRef(DataHolder paramDataHolder, int paramInt1, int paramInt2) {
        super(paramDataHolder, paramInt1);
        this.index = paramInt2;
    }

    public final DataItemView getDataItem() {

        return new DataItemRef(holder, row, this.index);
    }

    public final int getEventType() {
        return getInt("event_type");
    }

    @Override
    public final String toString() {
        String str1;
        // Type 1 prints as changed, type 2 as deleted, and any other value as unknown.
        if (getEventType() == 1) {
            str1 = "changed";
        } else if (getEventType() == 2) {
            str1 = "deleted";
        } else {
            str1 = "unknown";
        }
        String str2 = String.valueOf(getDataItem());
        // 32 is the length of the fixed text: 19 for the prefix, 11 for the separator and 2 for
        // the close, so a changed event needs 32 + 7 characters plus the item's length.
        StringBuilder localStringBuilder = new StringBuilder(32 + str1.length() + str2.length());
        localStringBuilder.append("DataEventRef{ type=");
        localStringBuilder.append(str1);
        localStringBuilder.append(", dataitem=");
        localStringBuilder.append(str2);
        localStringBuilder.append(" }");
        return localStringBuilder.toString();
    }
}
