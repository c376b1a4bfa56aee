/*
 * Runs a remote engine session. create opens a stream through DatabaseOpener, starts a session
 * with SessionManager, obtains a RemoteInvocation and sends command 0 with the engine name; on
 * status 0 it registers the callback and pushes thresholds and level. Every other method follows
 * one pattern: fetch a MessageChannel from service, write an integer command code and its
 * arguments, then receive the reply. service is only set in init, and finalize releases it before
 * shutting down the root connection.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.MonitorItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A <code>ScanSession</code> talks to the scan engine by sending numbered commands
 * through a remote session object.
 */
final class ScanSession {
	/**
	 * The endpoint every command goes through; assigned once in init.
	 */
	private RemoteInvocation service;
	private Connection rootObject;
	/**
	 * Kept after init because setCallback opens channels through it.
	 */
	private SessionManager factory;
	
	/**
	 * Private, so instances come only from create, which always runs init.
	 */
	private ScanSession() {
		// do nothing
	}
	
	public static ScanSession create(DatabaseOpener loader, String engineName, ConnectionOptions eventSource,
			OpenOptions settings,
			int low, int level, int high) {
		ScanSession scanSession = new ScanSession();
		scanSession.init(loader, engineName, eventSource, settings, low, level, high);
		return scanSession;
	}
	
	private void init(DatabaseOpener loader, String engineName, ConnectionOptions eventSource,
			OpenOptions settings,
			int low, int level, int high) {
		factory = new SessionManager();

		int status;
        Channel stream;

        // An IOException is rethrown unchecked with a decoded message, keeping the original as the
        // cause.
        try {
           stream = loader.openStream(settings.getFilesPath(), factory);
        }
        catch (IOException e) {
            throw new RuntimeException(decodeString(encodedBytes[16], encodedBytes[98], encodedBytes[21]), e);
        }
        
        rootObject = (Connection) factory.startSession(stream);
        // The command endpoint is fetched from the root connection by a decoded name.
        service = (RemoteInvocation) rootObject.callRemote(decodeString(encodedBytes[98], 30, (-encodedBytes[4])));
        MessageChannel request = service.fetchResponse();
        request.writeInt(0);
        request.writeString(engineName);
        ParsedMessage response = request.receive();
        
        // -2 stands for a reply without a status. A false reply flag yields a message ending in
        // -2, while a true flag with status 5 yields one ending in 5.
        status = -2;
        if (response.readBoolean()) {
            status = response.readInt();
            if (status == 0) {
            	// The callback, thresholds and level are sent in this order, and only after the
            	// engine has accepted command 0.
            	setCallback(eventSource);
            	setThresholds(low, high);
            	setLevel(level);            	
               return;
            }
        }
        
        // Reached on a false reply flag or any non-zero status; the status is appended to the
        // message.
        throw new RuntimeException(decodeString(encodedBytes[106],encodedBytes[98], encodedBytes[98] | 60) + status);
	}
    
    public int getStatus() {
        // -3 is returned when the reply flag is false, keeping it apart from any status the engine
        // sends.
        int result = -3;
        MessageChannel request = service.fetchResponse();
        request.writeInt(1);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
            result = response.readInt();
        }
        return result;
    }

    public void reset() {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(2);
    	// The reply is received but its contents are ignored; the setter commands report nothing
    	// to the caller.
    	request.receive();
	}
	
	public void flush() {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(8);
    	request.receive();
	}
	
    public void setThresholds(int low, int high) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(3);
    	// Written low first, then high, matching the parameter order.
    	request.writeInt(low);
    	request.writeInt(high);
    	request.receive();
    }

    public void setLevel(int level) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(4);
    	request.writeInt(level);
    	request.receive();    	
    }
    public void setPath(String path) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(9);
    	request.writeString(path);
    	request.receive();    	
    }
    public void setName(String name) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(10);
    	request.writeString(name);
    	request.receive();    	
    }
    public void setEntry(String name, int value) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(11);
    	request.writeString(name);
    	request.writeInt(value);
    	request.receive();    	
    }
    public void addRule(String rule) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(12);
    	request.writeString(rule);
    	request.receive();    	
    }

    /**
     * Command 15. The reply carries a flag, a status, then a list of ValueArray pairs, and each
     * pair becomes a MonitorItem. A false flag and a non-zero status throw different messages, and
     * only the second appends the status.
     */
    public List<MonitorItem> getMonitorItems() {
        MessageChannel request = service.fetchResponse();
        request.writeInt(15);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
          int status = response.readInt();
          if(status == 0) {
            Vector v = response.readList();
            
            List<MonitorItem> list = new ArrayList<MonitorItem>(v.size());
            for(Iterator i = v.iterator(); i.hasNext(); ) {
              ValueArray e = (ValueArray) i.next();
              // Assumes element 0 is a String and element 1 an Integer; any other types throw
              // ClassCastException.
              MonitorItem item = new MonitorItem((String)e.values[0], ((Integer)e.values[1]).intValue());
              list.add(item);
            }
            return list;
          }
          else {
        	  throw new RuntimeException(decodeString(encodedBytes[11],encodedBytes[106], encodedBytes[106] | 0x81) + status);
          }
        }
        else {
        	  throw new RuntimeException(decodeString(encodedBytes[32],encodedBytes[18], 98));
        }
    }
    public void removeItem(String name) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(13);
    	request.writeString(name);
    	request.receive();    	
    }
    public void addItem(String name) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(14);
    	request.writeString(name);
    	request.receive();    	
    }

    /**
     * Command 16 has the same reply layout as getMonitorItems, but the list elements are copied
     * over directly.
     */
    public List<String> getNames() {
        MessageChannel request = service.fetchResponse();
        request.writeInt(16);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
          int status = response.readInt();
          if(status == 0) {
            Vector v = response.readList();
            List<String> list = new ArrayList<String>(v.size());
            // The raw Vector's elements are not checked to be strings at this point.
            list.addAll(v);
            return list;
          }
          else {
        	  throw new RuntimeException(decodeString(encodedBytes[11],encodedBytes[106], encodedBytes[106] | 0x81) + status);
          }
        }
        else {
        	  throw new RuntimeException(decodeString(encodedBytes[32],encodedBytes[18], 98));
        }
    }
    
    /**
     * Command 6 sends a session handle opened for eventSource. The handle is released only after
     * receive returns, so it stays open for the whole exchange.
     */
    public void setCallback(ConnectionOptions eventSource) {
    	MessageChannel request = service.fetchResponse();
    	request.writeInt(6);
    	ChannelHandle holder = factory.openChannel(eventSource);
	    request.writeSession(holder);
    	request.receive();
	    holder.release();
	    
    }

    @Override
    protected void finalize() throws Throwable {
    	try {
    		service.release();
    		rootObject.shutdown();
    	} finally {
    		super.finalize();
    	}
    }

    public boolean isEnabled() {
    	// Returns false when the reply flag is false, and otherwise the second boolean in the
    	// reply.
    	boolean enabled = false;
        MessageChannel request = service.fetchResponse();
        request.writeInt(5);
        ParsedMessage response = request.receive();
        if (response.readBoolean()) {
          enabled = response.readBoolean();
        }
        return enabled;

    }
	
	private static int seed = 0xA5;
	private static final byte[] encodedBytes = { 0x4,66,-93,114,-26,-7,-2,8,2,69,-83,6,80,-66,-14,14,5,-18,16,70,-49,-1,5,49,-76,-1,2,6,-10,6,-2,-11,3,64,-60,11,-20,4,16,-6,62,-50,-12,-5,12,-12,14,-8,-2,3,70,-58,-3,-2,5,63,-35,-33,5,36,-33,2,6,-10,6,-2,-26,-7,-2,8,2,69,-83,6,80,-66,-14,14,5,-18,16,70,-49,-1,5,49,-76,-1,2,6,-10,6,-2,83,-12,14,-68,-12,1,4,-2,57,27,-24,4,-2,0,-7,10,79,-68,-12,1,4,-2,83,-72,-4,79,-83,13,4,70,-77,14,-18,12,-12,18,70,-79,16,-16,-1,-44,1,4,-2,83,-72,-4,79,-83,13,4,70,-77,14,-18,12,-12,18,70,-79,16,-16,-1,59,27, };

	/**
	 * Builds a string of length 38 - 2*idx1 starting from the value idx2 + 69. Each next value is
	 * the previous value minus encodedBytes[index] plus 1, with index advanced after the length
	 * check, so the first byte read is at idx3 + 5. The result is interned, and the callers pass
	 * entries of encodedBytes itself as arguments.
	 */
	private static String decodeString(int idx1, int idx2, int idx3) {
		byte[] encodedData = encodedBytes;
		int decodedLen = 38 - (2*idx1);
		int value = idx2 + 69;
		int index = idx3 + 4;
		byte[] decodedData = new byte[decodedLen];
		int i = 0;
		while (true) {
			decodedData[i] = (byte) value;
			if (i == decodedLen - 1) {
				return new String(decodedData, 0).intern();
			}
			index++;
			i++;
			value = value - encodedData[index] + 1;
		}
	}
}
