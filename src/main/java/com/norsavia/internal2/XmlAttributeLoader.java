/*
 * Reads keyboard key attributes from the XML element the parser is on. Styleable attribute arrays
 * and indices are looked up by name through ReflectionHelper, with each name built by
 * buildLookupKey from the byte table. Each array is read through Resources.obtainAttributes. The
 * first group sets textColor, textSize, maxLines and gravity through
 * KeyboardLayoutHolder.loadAttribute with values from config; the second sets maxLength and
 * backgroundResId. An empty array skips its group, leaving those fields at zero.
 */
package com.norsavia.internal2;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.Xml;

import java.util.ArrayList;

public class XmlAttributeLoader {

    public int maxLines;
    public int gravity;
    ArrayList<Keyboard.Key> childViews = new ArrayList<Keyboard.Key>();
    int maxLength;
    KeyboardLayoutHolder config;
    int backgroundResId;

    public int textColor;
    public int textSize;
    /**
     * Byte table from which buildLookupKey builds the resource names used by the constructor.
     */
    private static final byte[] lookupTable = {
            31, -99, 107, -40, -32, -26, 17, -19, 8, -23, 8, -1, 7, -35, -14,
            -32, -26, 17, -19, 8, -23, 8, -1, -15, -13, -9, 3, -23, 5, -5, -12,
            13, -17, 31, -32, -21, -32, -26, 17, -19, 8, -23, 8, -1, -18, 0, -26,
            43, -35, -10, -4, -7, -18, -32, -26, 17, -19, 8, -23, 8, -1, -18, 0,
            -26, 28, -24, -1, -22, 6, -32, -26, 17, -19, 8, -23, 8, -1, 7, -35,
            -14, 18, -25, -3, -14, 44, -37, -9, -4, 25, -44, 5, -12, -18, -32,
            -26, 17, -19, 8, -23, 8, -1, 7, -35, -14, 18, -18, 0, -26, 17, -19,
            8, -23, 8, 17, -40, 5, -7, -32, -26, 17, -19, 8, -23, 8, -32, -26, 17,
            -19, 8, -23, 8, -1, -29, 11, -19, -8, 5, 0, -4, -17, 31, -32, -21
    };
    private static int shift = 3;

    public XmlAttributeLoader(final Resources resources, final KeyboardLayoutHolder config, final XmlResourceParser xmlParser) {
        this.config = config;

        final int x = lookupTable[12];
        final int styleable_attr_key = lookupTable[45];
        final int y = lookupTable[6];
        // The array holds the attribute ids to read; its length decides whether the group runs at
        // all.
        final int[] attr_key_textColor = ReflectionHelper.getIntArrayField(buildLookupKey(x, styleable_attr_key, y));

        if (attr_key_textColor.length > 0) {
            final TypedArray attr_key_textColorTypedArray = resources.obtainAttributes(
                    Xml.asAttributeSet(xmlParser), attr_key_textColor);
            textColor = KeyboardLayoutHolder.loadAttribute(
                    attr_key_textColorTypedArray,
                    ReflectionHelper.getIntConstant(buildLookupKey(shift | 0x44,
                            lookupTable[45], lookupTable[8])),
                    config.defaultColor, config.defaultMaxLines);
            textSize = KeyboardLayoutHolder.loadAttribute(
                    attr_key_textColorTypedArray,
                    ReflectionHelper.getIntConstant(buildLookupKey(88, lookupTable[45],
                            lookupTable[12])),
                    config.defaultSize, config.defaultGravity);
            maxLines = KeyboardLayoutHolder.loadAttribute(
                    attr_key_textColorTypedArray,
                    ReflectionHelper.getIntConstant(buildLookupKey(109,
                            lookupTable[45], shift)), config.defaultColor,
                    config.defaultPadding);
            final int styleable_attr_key_ = lookupTable[45];
            gravity = KeyboardLayoutHolder.loadAttribute(
                    attr_key_textColorTypedArray,
                    ReflectionHelper.getIntConstant(buildLookupKey(styleable_attr_key_, styleable_attr_key_, lookupTable[28])),
                    config.defaultSize, config.defaultMaxLength);
            // Each TypedArray is recycled once reading ends and must not be used after that.
            attr_key_textColorTypedArray.recycle();
        }
        final int[] attr_key_3 = ReflectionHelper.getIntArrayField(buildLookupKey(120, lookupTable[45], lookupTable[31]));
        if (attr_key_3.length > 0) {
            final TypedArray attr_key_3_TypedArray = resources.obtainAttributes(
                    Xml.asAttributeSet(xmlParser), attr_key_3);
            // Both lookups fall back to 0 when the attribute is absent.
            maxLength = attr_key_3_TypedArray.getInt(ReflectionHelper.getIntConstant(buildLookupKey(shift | 0x34,
                    lookupTable[45],
                    lookupTable[45])), 0);
            backgroundResId = attr_key_3_TypedArray.getResourceId(ReflectionHelper.getIntConstant(buildLookupKey(lookupTable[0],
                    lookupTable[45],
                    lookupTable[45])), 0);
            attr_key_3_TypedArray.recycle();
        }
    }

    // Decodes a string from the lookup table.
    private static String buildLookupKey(int index, int offset, int length) {
        // The output has 25 - length bytes. The first byte is 4 * offset + 75; each later byte is
        // the previous one minus the next table entry, starting at table[124 - index], minus 6.
        byte[] table = lookupTable;
        int lookupTableIndex = (124 - index);
        int hdr = 4 * offset;
        hdr += 75;
        int i = 0;

        int result = 25 - length;
        byte[] buffer = new byte[result];

        int currentResult = 0;
        int nextResult = 0;
        boolean shouldShift = false;

        if (table == null) {
            currentResult = hdr;
            nextResult = lookupTableIndex;
            shouldShift = false;
        } else {
            shouldShift = true;
        }

        while (true) {
            if (shouldShift) {
                int position = i;
                i++;
                buffer[position] = (byte) hdr;

                if (i == result) {
                    // Each byte becomes a char with a zero high byte, and the result is interned
                    // so repeated names share one instance.
                    return new String(buffer, 0).intern();
                }
                currentResult = hdr;
                nextResult = table[lookupTableIndex];
                shouldShift = false;
            } else {
                hdr = currentResult + -nextResult - 6;
                lookupTableIndex++;
                shouldShift = true;
            }
        }
    }

}
