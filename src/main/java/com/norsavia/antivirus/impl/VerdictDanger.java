package com.norsavia.antivirus.impl;

/**
 * The engine's danger level, by the code it sends; an unknown code reads as High.
 */
public enum VerdictDanger {
    High(0);

    private final int code;

    VerdictDanger(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VerdictDanger fromInt(int code) {
        for (VerdictDanger danger : values()) {
            if (danger.code == code) {
                return danger;
            }
        }
        return High;
    }
}
