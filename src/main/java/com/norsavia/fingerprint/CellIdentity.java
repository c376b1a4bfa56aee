/*
 * Captures the serving cell of a TelephonyManager and formats it as text. newInstance reads the
 * cell location and network operator string; the constructor takes cid and lac from a GSM or CDMA
 * location and parses MCC and MNC from the operator string. Fields left at -1 make isValid false.
 * asCGI, asLAI and toString build their text from patterns that decodeString derives from
 * stringTable. equals and hashCode both compare the same five fields.
 */
package com.norsavia.fingerprint;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.util.Locale;

/**
 * Additional info about mobile operator.
 * {@link #getCid()} and {@link #getLac()} are valid only if {@link #isValid()} is true.
 */
@NotObfuscated
public class CellIdentity {

    /**
     * Stays PHONE_TYPE_NONE unless the constructor recognises a GSM or CDMA location, and asCGI
     * branches on it.
     */
    private int phoneType = TelephonyManager.PHONE_TYPE_NONE;
    /**
     * -1 marks "not set" for all four codes; isValid relies on it, so a platform value of -1 reads
     * the same as unset.
     */
    private int mcc = -1;
    private int mnc = -1;
    private int lac = -1;
    private int cid = -1;

    /**
     * Do not create CellIdentity object directly. Use {@link #newInstance(TelephonyManager)} to get the
     * instance of CellIdentity.
     */
    public static CellIdentity newInstance(TelephonyManager tm) {
        // A null location, for example with no registered cell, yields the no-argument instance
        // with every field unset.
        CellLocation cellLocation = tm.getCellLocation();
        if(null != cellLocation) {
            return new CellIdentity(cellLocation, tm.getNetworkOperator());
        } else {
            return new CellIdentity();
        }
    }

    CellIdentity() {
    }

    CellIdentity(CellLocation cellLocation, String networkOperator) {
        // Any other CellLocation subclass keeps phoneType NONE and cid and lac at -1, though MCC
        // and MNC may still be parsed.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
            phoneType = TelephonyManager.PHONE_TYPE_GSM;
            cid = gsmLocation.getCid();
            lac = gsmLocation.getLac();
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
            phoneType = TelephonyManager.PHONE_TYPE_CDMA;
            cid = cdmaLocation.getBaseStationId();
            lac = cdmaLocation.getSystemId();
        }
        // Needs at least five characters: the first three are the MCC and the rest the MNC, so
        // "23401" gives mcc 234 and mnc 1 (the leading zero is lost). Non-digit text makes
        // parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(networkOperator)
                && (networkOperator.length() > 4)) {
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
            mnc = Integer.parseInt(networkOperator.substring(3));
        }
    }

    /**
     * @return Is fields {@link #getCid()} and {@link #getLac()} valid.
     */
    public boolean isValid() {
        // Also requires MCC and MNC, so a parsed cell with an unreadable operator string is
        // invalid.
        return (mcc != -1) && (mnc != -1) && (lac != -1) && (cid != -1);
    }

    /**
     * @return Mobile country code.
     */
    public int getMcc() {
        return mcc;
    }

    /**
     * @return Mobile network code.
     */
    public int getMnc() {
        return mnc;
    }

    /**
     * @return Location area code.
     */
    public int getLac() {
        return lac;
    }

    /**
     * @return Cell id
     */
    public int getCid() {
        return cid;
    }

    public int getPhoneType() {
        return phoneType;
    }

    /**
     * GSM fills its pattern with all four codes, CDMA with the asLAI text plus cid, and any other
     * type returns a fixed decoded string.
     */
    public String asCGI() {
        switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_GSM:
            return String.format(Locale.getDefault(), decodeString(stringTable[41], stringTable[10], stringTable[1]),
                    mcc, mnc, lac, cid);
        case TelephonyManager.PHONE_TYPE_CDMA: {
            byte b = stringTable[10];
            return String.format(Locale.getDefault(), decodeString(b, b, b), asLAI(), cid);
        }
        case TelephonyManager.PHONE_TYPE_NONE:
        default: {
            // The arguments come from decodeKey, so changing decodeKey changes the text returned
            // here.
            int i = decodeKey & 0x3f;
            return decodeString(i, i << 1, 43);
        }
        }
    }

    public String asLAI() {
        return String.format(Locale.getDefault(), decodeString(stringTable[41], stringTable[10], stringTable[11]),
                mcc, mnc, lac);
    }

    @Override
    public String toString() {
        // Alternates decoded label pieces with mcc, mnc, lac and cid in that order, then appends a
        // closing piece.
        StringBuilder res = new StringBuilder(decodeString(stringTable[11], stringTable[11] | 0x5b,
                (stringTable[11] | 0x5b) & 0x37));
        res.append(decodeString(-stringTable[13], -stringTable[33], -stringTable[33] >>> 1)).append(mcc);
        res.append(decodeString(-stringTable[45], stringTable[11], stringTable[11] | 0xe)).append(mnc);
        res.append(decodeString(stringTable[10], stringTable[28], decodeKey >>> 2)).append(lac);
        res.append(decodeString(stringTable[10], stringTable[28], stringTable[26])).append(cid);
        res.append(decodeString(stringTable[11], stringTable[11] | 0x5d, decodeKey >>> 2));
        return res.toString();
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals with the usual multiplier 31, so equal objects get
        // equal hashes.
        int prime = 31;
        int result = 1;
        result = prime * result + cid;
        result = prime * result + lac;
        result = prime * result + mcc;
        result = prime * result + mnc;
        result = prime * result + phoneType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass with the same fields compares equal.
        if (!(obj instanceof CellIdentity)) {
            return false;
        }
        CellIdentity other = (CellIdentity) obj;
        if ((cid != other.cid) || (lac != other.lac) || (mcc != other.mcc)
                || (mnc != other.mnc) || (phoneType != other.phoneType)) {
            return false;
        }
        return true;
    }

    /**
     * Every entry feeds decodeString, so changing one changes the text of asCGI, asLAI and
     * toString.
     */
    private static final byte[] stringTable = new byte[] {
            55, 29, 116, 114, -50, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 38, -63,
            63, -63, 63, -63, 63, -63, 0, 10, 6, 12, -44, 11, -2, 6, -45, -1, 11, 6, 12, -35, -6, 5, 7, -78, 78, -11,
            -4, -36, -63, 63, -63, 63, -11, -4, -36
    };
    private static int decodeKey = 0x4E;

    /**
     * Decodes an obfuscated string from {@link #stringTable}.
     */
    private static String decodeString(int length, int value, int index) {
        // Output is length + 1 bytes. The first byte is value + 32, and each later byte k is byte
        // k-1 minus stringTable[46 - index + k], truncated to a byte. The String(byte[], int)
        // constructor with hibyte 0 maps each byte to a char from 0 to 255, and the result is
        // interned.
        length++;
        byte[] table = stringTable;
        int pos = 0;
        int tableIndex = 46 - index;
        value += 32;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = tableIndex;
            delta = length;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                tableIndex++;
                out[pos++] = (byte) value;
                if (pos == length) {
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = table[tableIndex];
                emit = 0;
                continue;
            }
            value = previous + -delta;
            emit = 1;
        }
    }
}
