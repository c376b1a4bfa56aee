/*
 * Holds one list entry: an optional package name and an optional category, both fixed at
 * construction. isSuitable tests a package against whichever of the two is set, asking
 * AppCategorizer for the category. toString joins both fields with three fragments decoded from
 * ENCODED.
 */
package com.norsavia.appcontrol.impl;

import com.norsavia.appcategorizer.AppCategorizer;
import com.norsavia.appcategorizer.AppCategory;
import com.norsavia.appcontrol.AppControlItem;

import java.io.IOException;
import java.io.Serializable;

public final class AppControlItemImpl implements AppControlItem, Serializable {
    private static final byte[] ENCODED = new byte[]{(byte) 9, (byte) 48, (byte) 37, (byte) -44, (byte) 27, (byte) -46, (byte) 1, (byte) 46, (byte) -43, (byte) 2, (byte) -5, (byte) 3, (byte) 4, (byte) 4, (byte) 36, (byte) -42, (byte) 16, (byte) -7, (byte) 78, (byte) -79, (byte) 16, (byte) -1, (byte) -7, (byte) 11, (byte) -5, (byte) 3, (byte) 44, (byte) 27, (byte) -66, (byte) 3, (byte) -18, (byte) 16, (byte) -1, (byte) -7, (byte) -2, (byte) -6, (byte) 64, (byte) 27};
    private static final String CLASS_NAME;
    /**
     * Kept fixed so that stored instances stay readable by Java serialization while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private static int encodingSeed = 30;
    private final AppCategory mCategory;
    private final String mPackageName;

    static {
        CLASS_NAME = AppControlItemImpl.class.getSimpleName();
    }

    /**
     * Accepts both arguments as null, unlike AppControlFactory.createItem; such an item matches
     * every package.
     */
    public AppControlItemImpl(String str, AppCategory appCategory) {
        this.mPackageName = str;
        this.mCategory = appCategory;
    }

    @Override
    public AppCategory getCategory() {
        return this.mCategory;
    }

    @Override
    public String getPackage() {
        return this.mPackageName;
    }

    public boolean isSuitable(String packageName) {
        boolean categoryMatches;
        // A null package name matches any package; otherwise the match is exact and
        // case-sensitive.
        boolean packageMatches = this.mPackageName == null || this.mPackageName.equals(packageName);
        // The category is looked up whenever one is set, even when the package check already
        // failed. An IOException counts as no match, so a category item matches nothing while
        // lookups fail. Example: item (null, C) matches package p only if AppCategorizer reports C
        // for p.
        if (this.mCategory != null) {
            try {
                categoryMatches = this.mCategory == AppCategorizer.getInstance().getCategory(packageName);
            } catch (IOException e) {
                categoryMatches = false;
            }
        } else {
            categoryMatches = true;
        }
        return packageMatches && categoryMatches;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(decode(ENCODED[9], ENCODED[6], encodingSeed & 45).intern())
                .append(this.mPackageName)
                .append(decode(61, ENCODED[6] - 1, -ENCODED[10]).intern())
                .append(this.mCategory);
        int key = ENCODED[6] - 1;
        byte indexKey = ENCODED[6];
        return builder.append(decode(key, indexKey, indexKey - 1).intern()).toString();
    }

    // Decodes a string from ENCODED: each next character is the previous one minus the next byte plus 1.
    private static String decode(int valueKey, int indexKey, int lengthKey) {
        // The length is always odd, at 2 * lengthKey + 1, so lengthKey 3 gives 7 bytes. The first
        // delta is read at 28 - 24 * indexKey, before the index advances.
        int length = 2 * lengthKey;
        length++;
        int value = 93 - valueKey;
        int outIndex = 0;
        byte[] data = ENCODED;
        int dataIndex = 28 - 24 * indexKey;
        byte[] result = new byte[length];
        int lastIndex = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = value;
            delta = dataIndex;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[outIndex] = (byte) value;
                if (outIndex == lastIndex) {
                    return new String(result, 0);
                }
                outIndex++;
                previous = value;
                delta = data[dataIndex];
                emit = false;
                continue;
            }
            dataIndex++;
            value = previous + -delta + 1;
            emit = true;
        }
    }
}
