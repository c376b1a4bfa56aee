package com.norsavia.internal2;

final class MountEntry {
	
	final String device;
	final String mountPoint;
	final String fsType;
	private final String mountOptions;
	/**
	 * 0 means the inode was not read, and toString omits it then.
	 */
	long inode;
	private static int salt = 109;
	
	private static final byte[] encodedBytes = { 30, -85, 77, -18, 41, 5, -20, -26, 37, 2, 5, -1, -84, 83, 1, -2, -9, 5, -7, -71, 77, 8, -2, 1, -84, 67, 12, -1, 6, -19, 8, 5, -78, 65, 19, -84, 76, -7, -4, 18, 1, -84, 20, -20, 84, -5, -4, -6, 9, 5 };
	
	private MountEntry(String device, String mountPoint, String fsType, String mountOptions) {
		this.device = device;
		this.mountPoint = mountPoint;
		this.fsType = fsType;
		this.mountOptions = mountOptions;
	}
	
	/**
	 * Fewer than four fields throws IllegalStateException. Fields past the fourth are ignored.
	 */
	static MountEntry parse(String input) {
		byte b = encodedBytes[14];
		int i = b - 1;
		String[] fields = input.split(decodeString(b, i, i).intern());
		if (fields.length < 4) {
			byte e = encodedBytes[14];
			int i1 = e - 1;
			throw new IllegalStateException(decodeString(i1, i1 | 0x15, e).intern());
		}
		return new MountEntry(fields[0], fields[1], fields[2], fields[3]);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(device).append(' ').append(mountPoint).append(' ').append(fsType).append(' ').append(mountOptions);
		if (inode != 0) {
			byte a = encodedBytes[14];
			byte s = encodedBytes[9];
			sb.append(decodeString(a, s, s - 2).intern());
			sb.append(inode);
		}
		return sb.toString();
	}
	
	// Decodes an obfuscated string from encodedBytes
	private static String decodeString(int a, int b, int c) {
		// The output length is 2 * b + 1, always odd. Reading starts at table index 4 * c + 4, and
		// each byte adds the next table byte to the previous one.
		int value = 73 - (41 * a);
		int length = (2 * b) + 1;
		int position = (4 * c) + 4;
		byte[] bytes = encodedBytes;
		byte[] newBytes = new byte[length];
		int count = 0;
		
		while (true) {
			newBytes[count] = (byte) value;
			count++;
			if (count == length) {
				return new String(newBytes, 0);
			}
			value = value + bytes[position];
			position++;
		}
	}
}
