/*
 * Persists two ticket keys, a profile id and a timestamp to the file at
 * LicenseUtils.getBasesFilePath through ObjectFileStore, acting as the FileStreamCodec for both
 * directions. The constructor restores from that file at once. ticketPair is built only in
 * readFrom, from the restored keys and timestamp. writeTo and readFrom must keep the same order:
 * three Strings, then a boxed Long.
 */
package com.norsavia.internal2;

import com.norsavia.licensing.activation2.KssTicketData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;

public class SessionStore implements FileStreamCodec {
    private ConfigLoader ticketPair;
    private String token;
    private String secondaryToken;
    private String profileId;
    private long timestamp;


    public final boolean init(Ticket ticket, Ticket secondiryTicket, String profileId, long timestamp) {
        // A null ticket or profile id, or a zero timestamp, rejects the call before any field
        // changes. Otherwise the result is whether ObjectFileStore wrote the file.
        if (ticket == null
            || secondiryTicket == null
            || profileId == null
            || timestamp == 0)
            return false;

        this.token = ticket.getTicketKey();
        this.secondaryToken = secondiryTicket.getTicketKey();
        this.profileId = profileId;
        this.timestamp = timestamp;
        return ObjectFileStore.writeSafely(new File(LicenseUtils.getBasesFilePath()), this);
    }


    public String getToken() {
        return this.token;
    }


    public ConfigLoader getTicketPair() {
        return this.ticketPair;
    }


    public String getProfileId() {
        return this.profileId;
    }


    public SessionStore() {
        this.restore();
    }

    private void restore() {
        ObjectFileStore.readSafely(new File(LicenseUtils.getBasesFilePath()), this);
    }


    @Override
    public void writeTo(FileOutputStream stream) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        try {
            oos.writeObject(this.token);
            oos.writeObject(this.secondaryToken);
            oos.writeObject(this.profileId);
            // The long is autoboxed to Long here, which readFrom relies on when it casts back.
            oos.writeObject(this.timestamp);
        } finally {
            oos.close();
        }
    }


    @Override
    public void readFrom(FileInputStream stream) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(stream);
        try {
            String tk = (String) ois.readObject();
            String sec = (String) ois.readObject();
            String prof = (String) ois.readObject();
            long ts = ((Long) ois.readObject()).longValue();

            // The same restored timestamp is paired with both keys.
            KssTicketData t1 = new KssTicketData(tk, ts);
            KssTicketData t2 = new KssTicketData(sec, ts);

            this.ticketPair = new ConfigLoader(t1, t2);
            this.token = tk;
            this.secondaryToken = sec;
            this.profileId = prof;
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ois.close();
        }
    }
}
