package com.norsavia.internal2;

import com.dorrarex.components.updater.Index;
import com.norsavia.shared.Architecture;
import com.norsavia.shared.Architecture.ARCH_ABI;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Reads the threat index and the ABI version file once at construction; the getters fall back to
 * fixed values when either is null.
 */
public final class ThreatDatabaseInfo {

	private final Index threatIndex;

	private final BaseVersionFile signedInfo;

	private static final Date buildDate;
	private static final byte encodedData[] = { (byte) 9, (byte) 48,
			(byte) 37, (byte) -44, (byte) 37, (byte) -11, (byte) 12,
			(byte) 3, (byte) 0, (byte) -13, (byte) -2, (byte) 17, (byte) -84,
			(byte) 72, (byte) -7, (byte) 18, (byte) -11, (byte) -72,
			(byte) 83, (byte) -10, (byte) 17, (byte) -21, (byte) 8,
			(byte) 8, (byte) -8, (byte) -14, (byte) 10, (byte) -54,
			(byte) 5, (byte) -2, (byte) -8, (byte) 69, (byte) 1,
			(byte) 0, (byte) 5, (byte) -10, (byte) 1, (byte) 19,
			(byte) 8, (byte) 8, (byte) -8, (byte) -14, (byte) 2,
			(byte) 17, (byte) -5, (byte) -63, (byte) 69, (byte) 1,
			(byte) 0, (byte) -6, (byte) -5, (byte) -9, (byte) 2,
			(byte) 17, (byte) -5, (byte) -63, (byte) 69, (byte) 1,
			(byte) 0, (byte) -6, (byte) -5, (byte) -9, (byte) 10,
			(byte) -54, (byte) 5, (byte) -2, (byte) -8, (byte) 69,
			(byte) 1, (byte) 0, };
	private static int encodedKey = 174;
	static {
		// GregorianCalendar months count from 0. This value is used only as the getIndexDate
		// fallback.
		buildDate = new GregorianCalendar(2012, 4, 12, 17, 52).getTime();
	}

	public static ThreatDatabaseInfo create(File databasePath) {
		return new ThreatDatabaseInfo(databasePath);
	}

	private ThreatDatabaseInfo(File bases) {
		// Either field may end up null; every getter checks before use.
		threatIndex = (Index) ObjectFileStore.load(new File(bases,
				decodeString(25, (encodedData[8]), encodedData[28])));
		signedInfo = BaseVersionFile.load(bases,
				getAbiFileName());

	}

	public long getThreatCount() {
		return threatIndex != null ? threatIndex.getMobileThreatsCount() : 0;
	}

	public Date getIndexDate() {
		// A new Date is returned each time, so callers cannot alter the shared buildDate.
		return threatIndex != null ? threatIndex.getDate() : new Date(
				buildDate.getTime());
	}

	public boolean hasSignedInfo() {
		return signedInfo != null;
	}

	public Date getSignedDate() {
		return signedInfo != null ? signedInfo.getDate() : new Date(0);
	}

	public int getSignedVersion() {
		return signedInfo != null ? signedInfo.getVersion() : 0;
	}

	/**
	 * When no version file loads, falls back to the stored time from ServiceStateHolder.
	 */
	public static Date readFileDate(File fullBasesDirectory) {
		BaseVersionFile bvf = BaseVersionFile.load(fullBasesDirectory,
				getAbiSuffix());
		if (bvf != null) {
			return bvf.getDate();
		}
		ServiceStateHolder store = ServiceStateHolder.getInstance();
		return new Date(store.getLongO());
	}

	/**
	 * Needs a 32-character hex id: the stored one, else the cached device id. Any other length
	 * throws IllegalStateException, and non-hex text makes parseLong throw NumberFormatException.
	 */
	public static long computeChecksum() {
		String id = ServiceStateHolder.getInstance().getTextC();
		if (id.length() != 32) {
			id = DeviceIdUtils.getCachedDeviceId(SdkCore.getInstance()
					.getContext());
		}
		if (id.length() == 32) {
			long[] parts = new long[4];
			int partLen = id.length() / parts.length;
			// Four 8-digit hex chunks, each at most 0xFFFFFFFF, are XORed into one value in
			// 0..4294967295.
			for (int i = 0; i < parts.length; ++i) {
				String s = id.substring(i * partLen, (i + 1) * partLen);
				parts[i] = Long.parseLong(s, 16);
			}
			long idInt = parts[0] ^ parts[1] ^ parts[2] ^ parts[3];
			long chkSumMask = (1 << 18) - 1;
			// Scales idInt into 0..262143: 4294967295 gives 262143 and 0 gives 0. The product
			// stays below 2^50, so the long cannot overflow.
			long checksum = chkSumMask * idInt
					/ 4294967295L;
			return checksum;
		} else {
			throw new IllegalStateException(
					decodeString(55, -encodedData[25],
							-encodedData[21]));
		}
	}

	public static String getPrimaryFileName() {
		return decodeString(encodedData[26],
				-encodedData[49], encodedData[8]);
	}

	public static String getSecondaryFileName() {
		return decodeString(encodedData[8],
				-encodedData[14], encodedData[8]);
	}

	/**
	 * Same result as getSecondaryFileName on x86 and getPrimaryFileName on Arm or Armv7; null on
	 * any other ABI.
	 */
	public static String getAbiFileName() {
		ARCH_ABI abi = Architecture.detectArchitecture();
		if (abi == Architecture.ARCH_ABI.X86) {
			return decodeString(encodedData[8],
					-encodedData[14], encodedData[8]);
		} else if (abi == Architecture.ARCH_ABI.Armv7
				|| abi == ARCH_ABI.Arm) {
			return decodeString(encodedData[26],
					-encodedData[49], encodedData[8]);
		}
		return null;
	}

	/**
	 * null on any ABI other than x86, Armv7 and Arm.
	 */
	private static String getAbiSuffix() {
		ARCH_ABI abi = Architecture.detectArchitecture();
		if (abi == Architecture.ARCH_ABI.X86) {
			return decodeString(encodedData[2],
					encodedData[22], -encodedData[14]);
		} else if (abi == Architecture.ARCH_ABI.Armv7
				|| abi == ARCH_ABI.Arm) {
			return decodeString(-encodedData[21],
					-encodedData[14],
					-encodedData[14]);
		}
		return null;
	}

	// Rebuilds a string from a start value and a run of byte deltas.
	private static String decodeString(
			int offsetKey, int lengthKey,
			int seed) {
		byte[] data = encodedData;
		int pos = 0;
		int value = 115 - 2 * seed;
		// Output holds lengthKey + 5 bytes and is interned here already.
		int last = lengthKey + 5;
		int offset = 58 - offsetKey;
		byte[] out = new byte[last];
		last--;
		int previous = 0;
		int delta = 0;
		boolean write;
		if (data == null) {
			previous = value;
			delta = offset;
			write = false;
		} else {
			write = true;
		}
		while (true) {
			if (write) {
				out[pos] = (byte) value;
				if (pos == last) {
					return new String(out, 0).intern();
				}
				previous = value;
				// offset moves up before each read, so the first delta comes from data[59 -
				// offsetKey].
				offset++;
				pos++;
				delta = data[offset];
				write = false;
				continue;
			}
			value = previous + delta;
			write = true;
		}
	}

}
