package com.norsavia.antivirus.impl;

/**
 * The engine's verdict type, by the code it sends; an unknown code reads as UndefinedH.
 */
public enum VerdictType {
    UndefinedH(0);

    private final int code;

    VerdictType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VerdictType fromInt(int code) {
        for (VerdictType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UndefinedH;
    }
}
