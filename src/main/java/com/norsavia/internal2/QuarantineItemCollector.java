/*
 * Handles one message per quarantine item: it reads the item's fields in a fixed order, appends
 * the built item to a list kept across calls, and answers true.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.QuarantineItemInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class QuarantineItemCollector implements ConnectionOptions {

    private final ArrayList<QuarantineItemInfo> items = new ArrayList<QuarantineItemInfo>();

    @Override
    public void invoke(ParsedMessage parser, MessageWriter answer) {
        QuarantineItemInfo item = new QuarantineItemInfo();
        item.mFileName = parser.readString();
        item.mFilePath = parser.readString();
        item.mVirusName = parser.readString();
        item.mQuarantineName = parser.readString();
        // The catch date is in seconds. Multiplying by 1000L in long arithmetic avoids int
        // overflow; for example, 1,700,000,000 seconds exceeds the int range once scaled to
        // milliseconds.
        item.mCatchDate = parser.readInt();
        item.mCatchDateStr = new Date(item.mCatchDate * 1000L).toLocaleString();

        items.add(item);

        answer.writeBoolean(true);
    }

    /**
     * Returns the live list, so items added by later invoke calls show up in it.
     */
    public List<QuarantineItemInfo> getItems() {
        return items;
    }
}
