package com.norsavia.internal2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.List;

/**
 * One keyboard layout of the secure keyboard, loaded from its XML resource. Each row's attributes
 * are read by {@link XmlAttributeLoader}, against the defaults below.
 */
public class KeyboardLayoutHolder extends Keyboard {
    /** Width and height that fractions of a row are taken of: the display's. */
    int defaultColor;
    int defaultSize;
    /** The keyboard's default key width, key height, horizontal and vertical gap. */
    int defaultMaxLines;
    int defaultGravity;
    int defaultPadding;
    int defaultMaxLength;

    public KeyboardLayoutHolder(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public KeyboardLayoutHolder(Context context, int xmlLayoutResId, int modeId, int width,
            int height) {
        super(context, xmlLayoutResId, modeId, width, height);
    }

    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        defaultColor = metrics.widthPixels;
        defaultSize = metrics.heightPixels;
        defaultMaxLines = getKeyWidth();
        defaultGravity = getKeyHeight();
        defaultPadding = getHorizontalGap();
        defaultMaxLength = getVerticalGap();
        XmlAttributeLoader attributes = new XmlAttributeLoader(res, this, parser);
        Row row = new Row(this);
        row.defaultWidth = attributes.textColor;
        row.defaultHeight = attributes.textSize;
        row.defaultHorizontalGap = attributes.maxLines;
        row.verticalGap = attributes.gravity;
        row.rowEdgeFlags = attributes.maxLength;
        row.mode = attributes.backgroundResId;
        return row;
    }

    /**
     * Lays each row that is wider than width out within it, as the platform's keyboard does with
     * a row that does not fit: its keys' widths are scaled, each key keeps its gap before it.
     */
    public void resize(int width) {
        List<Key> keys = getKeys();
        for (int start = 0, end; start < keys.size(); start = end) {
            int gaps = 0;
            int widths = 0;
            for (end = start; end < keys.size() && keys.get(end).y == keys.get(start).y; end++) {
                gaps += keys.get(end).gap;
                widths += keys.get(end).width;
            }
            if (gaps + widths > width) {
                float scale = (float) (width - gaps) / widths;
                for (int i = start, x = 0; i < end; i++) {
                    Key key = keys.get(i);
                    key.width *= scale;
                    key.x = x + key.gap;
                    x = key.x + key.width;
                }
            }
        }
    }

    /**
     * An attribute given as a dimension, or as a fraction of base; defValue when it is absent.
     */
    static int loadAttribute(TypedArray array, int index, int base, int defValue) {
        TypedValue value = array.peekValue(index);
        if (value == null) {
            return defValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return array.getDimensionPixelOffset(index, defValue);
        }
        if (value.type == TypedValue.TYPE_FRACTION) {
            return Math.round(array.getFraction(index, base, base, defValue));
        }
        return defValue;
    }
}
