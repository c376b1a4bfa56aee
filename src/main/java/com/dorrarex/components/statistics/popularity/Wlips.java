/*
 * Wraps a native batch of application hashes. The constructor opens a native handle, applications
 * are added by file name or by ready APK and DEX digests, and finish sends the batch in the
 * constructor's mode and releases the handle. Calls must come in that order: any add or finish
 * after finish throws IllegalStateException. A wrapper collected with its handle still open
 * releases it in finalize and throws. Static native helpers also compute the APK and DEX MD5
 * digests that Wlip uses.
 */
package com.dorrarex.components.statistics.popularity;

public final class Wlips
{
	/**
	 * Zero means there is no open batch: either prepareToSend returned 0 or finish has already
	 * released it.
	 */
	private int handle;
	private int mode;

	private static final byte[] ENCODED = {7, -22, -128, 0, -33, -16, 68, -80, 81, -68, -6, -3, 65, -68, -18,
			-3, 1, 0, 3, -1, -22, 8, -9, -2, 49, 23, -54, -36, 16, -22, 8, -13, -4, 8, 3, -19, 80, -75, 4, -21, 80, -68,
			-14, -9, 10, 1, -6, -24, 86, -69, -6, -3, -12, 75, -86, 11, -12, -9, -36, 16, -22, 8, -13, -4, 8, 3, -19,
			80, -75, 4, -21, 80, -81, -4, -8, 81, -69, -6, -3, -12, 75, -86, 11, -12, -9, -36, 16, -22, 8, -13, -4, 8,
			3, -19, 80, -75, 4, -21, 80, -68, -14, -9, 10, 1, -6, -24, 86, -69, -6, -3, -12, 75, -86, 11, -12, -9};
	private static int seed = 232;

	public Wlips( int mode)
    {
        this.mode = mode;
        handle = prepareToSend();
	}

	public boolean addApplicationByName(String fileName, boolean excludeDex)
	{
		if (handle == 0)
			throw new IllegalStateException(decodeString(27, ENCODED[19], ENCODED[3]).intern());
		return addApplication(handle, fileName, excludeDex);
	}

	public boolean addApplicationByMd52(byte[] apkMd5, byte[] dexMd5, boolean excludeDex)
	{
		if (handle == 0)
			throw new IllegalStateException(decodeString(27, ENCODED[19], ENCODED[3]).intern());

		return addApplicationByMd5(handle, apkMd5, dexMd5, excludeDex);
	}
	
	public boolean finish()
	{
		if( handle == 0 )
			throw new IllegalStateException( decodeString(ENCODED[38], ENCODED[36], ENCODED[16]).intern());
		
		// The handle is released and zeroed even when send returns false, so a batch is sent at
		// most once.
		boolean res = send( handle, mode );
		release( handle );
		handle = 0;
		
		return res;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Reached only when finish was never called; the handle is released before the exception
		// is thrown.
		if(handle!=0)
		{
			release(handle);
			byte offset = ENCODED[3];
			throw new IllegalStateException(decodeString(offset, offset | 0x35, ENCODED[16]).intern());
		}
		super.finalize();
	}
	
	public static native byte[] getApkMd5(String fileName);
	public static native byte[] getDexMd5(String fileName);

    private static native int prepareToSend();

    private static native boolean addApplication(int handle, String fileName, boolean excludeDex);

	private static native boolean addApplicationByMd5(int handle, byte[] apkMd5, byte[] dexMd5, boolean excludeDex);

    private static native boolean send(int handle, int mode);

    private static native void release(int handle);

	// Rebuilds an obfuscated string from the encoded table: each next byte is derived from the previous one.
	private static String decodeString(int length, int index, int start)
	{
		int position = -1;
		// The output is length plus 28 bytes; for the 27 passed by the add methods that is 55
		// bytes, and the loop returns once position reaches 54.
		length += 28;
		index += 4;
		// The first byte is 16 times start plus 67, truncated to a byte when stored.
		int current = 16 * start;
		current += 67;
		byte[] data = ENCODED;
		byte[] out = new byte[length];
		length--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (data == null) {
			previous = length;
			delta = index;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				position++;
				out[position] = (byte) current;
				if (position == length) {
					// The String(byte[], int) constructor sets each char's high byte to the given
					// 0, so each byte maps to one char.
					return new String(out, 0);
				}
				previous = current;
				index++;
				delta = data[index];
				emit = false;
				continue;
			}
			// Each later byte is the previous value minus the next table entry minus 3; because
			// index is advanced before each read, the first read is at the passed index plus 5.
			current = previous + -delta - 3;
			emit = true;
		}
	}
}
