/*
 * Runs a local proxy for an Android context and passes each request through a chain of registered
 * handlers. The service acts as the ProxyEndpoint for its ServerController, so the listener thread
 * reads the port, address, files folder and progress listener from here, and the port and address
 * come from ProxySettings. start and stop lock the controller so a restart does not overlap a
 * shutdown. The running flag records what was last asked for, not whether the listener thread is
 * still alive.
 */
package com.norsavia.internal2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.dorrarex.components.webfilter.ProxySettings;
import com.dorrarex.components.webfilter.Request;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProxyService implements ProxyEndpoint {

	
	private static final byte[] encodedTable = { 49, 24, -54, -40, -11, 2, 1, 10, 3, -16, 12, -12, 14, -10, -4, 15, 4, -2 }; 
    private static int bias = 101; 
       
    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int valueKey, int indexKey, int lengthKey) { 
        byte[] table = encodedTable;
        int length = 8 * lengthKey + 4;
        // Each byte after the first is the previous byte minus the next table entry plus one,
        // starting after table[14 - 11 * indexKey]; length is 8 * lengthKey + 4.
        int value = 20 * valueKey + 99;
        int index = 14 - 11 * indexKey;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            index++;
            value = value - table[index] + 1;
            pos++;
        }
    }
    
    
	private final ProxySettings settings;
	/**
	 * Synchronized and insertion-ordered, so handlers run in the order they were added, and adding
	 * the same handler again has no effect.
	 */
	private final Set<Disposable> handlers;
	private final ServerController serverController;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;
	private final File filesDir;
	private volatile boolean running;
	private ProgressListener listener;

	public ProxyService(Context context, ProgressListener listener) {
		// A null context fails here, before any service lookup.
		if (context == null) {
			throw new IllegalArgumentException();
		}
		this.listener = listener;
		settings = ProxySettings.getInstance(context);
		handlers = Collections.synchronizedSet(new LinkedHashSet<Disposable>());
		// Passes this as the endpoint, so the controller's listener reads port and listener
		// through this object.
		serverController = new ServerController(this);
		filesDir = context.getFilesDir();
		// System service names are decoded at construction and interned before the lookups.
		wifiManager = (WifiManager) context.getSystemService(decodeString(encodedTable[6], encodedTable[6] - 1, encodedTable[6] - 1).intern());
		connectivityManager = (ConnectivityManager) context.getSystemService(decodeString(encodedTable[6] - 1, encodedTable[6], encodedTable[6]).intern());
	}

	public void start() {
		// Locks the same controller object that stop locks, so the start check and running flag
		// change together.
		synchronized (serverController) {
			if (!serverController.isRunning()) {
				serverController.start();
			}
			running = true;
		}
	}

	public void stop() {
		synchronized (serverController) {
			if (serverController.isRunning()) {
				// Passes true, so stop blocks until the listener thread has exited.
				serverController.stop(true);
			}
			running = false;
		}
	}

	public void addHandler(Disposable handler) {
		if (handler != null)
			handlers.add(handler);
	}

	public void removeHandler(Disposable handler) {
		if (handler != null)
			handlers.remove(handler);
	}

	@Override
	public int handleRequest(Request request, OutputStream out) {
		// With no handlers the result is 2; otherwise it is the status of the last handler called.
		int status = 2;
		for (Disposable handler : handlers) {
			status = handler.handleRequest(request, out);
			// A status of 1 ends the chain, so handlers added later are not called; for example,
			// with three handlers where the second returns 1, the third never runs.
			if (status == 1) {
				break;
			}
		}
		return status;
	}

	@Override
	public InetSocketAddress getAddress() {
		return settings.getActiveAddress();
	}

	@Override
	public int getPort() {
		return settings.getActivePort();
	}

	@Override
	public File getFilesDir() {
		return filesDir;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public ProgressListener getListener() {
		return this.listener;
	}
}
