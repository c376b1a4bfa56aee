package com.norsavia.internal2;

import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Joins all PDUs of one intent: display bodies are concatenated and raw user data appended in PDU
 * order. The result is valid only with an address and at least one user-data byte.
 */
public class SmsIntentReceiver extends SmsPduParser {
    private byte[] userData;
    private static final byte[] stringTable = {2, -126, 95, 127, 14, -15, 4};
    private static int key = 83;

    private static SmsMessage[] toSmsMessages(Object[] pdus) {
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) ((byte[]) pdus[i]));
        }
        return messages;
    }

    public SmsIntentReceiver(Intent intent) {
        // A missing extra gives a null array; nothing is parsed, address stays null, and the
        // validity check stops before reading userData.
        parsePdus((Object[]) intent.getSerializableExtra(decodeString(0, 0, 0).intern()));
    }

    @Override
    public void parsePdus(Object[] pdus) {
        if (pdus != null) {
            SmsMessage[] messages = toSmsMessages(pdus);
            StringBuilder textBuilder = new StringBuilder();
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream(1024);
                for (SmsMessage message : messages) {
                    String messageBody = message.getDisplayMessageBody();
                    // Null or empty bodies are skipped, so "null" is never appended.
                    if (!TextUtils.isEmpty(messageBody)) {
                        textBuilder.append(messageBody);
                    }
                    byte[] messageUserData = message.getUserData();
                    if (messageUserData != null) {
                        stream.write(messageUserData);
                    }
                }
                this.userData = stream.toByteArray();
            } catch (IOException e) {
                logError(e);
            } finally {
                DeviceIdUtils.closeQuietly(stream);
            }
            this.body = textBuilder.toString();
            // The sender is taken from the first PDU only; the array must hold at least one
            // element here.
            this.address = messages[0].getOriginatingAddress();
        }
        // Validity needs both a sender and a non-empty user-data buffer; text alone is not enough.
        this.valid = this.address != null && this.userData.length > 0;
    }

    public byte[] getUserData() {
        return this.userData;
    }

    private static void logError(Exception e) {
    }

    // Decodes an obfuscated string from the table.
    private static String decodeString(int size, int offset, int charOffset) {
        int index = -1;
        // Output length is 4 - 2 * size, the first byte is 112 - 3 * charOffset, and table reads
        // start at 4 - 3 * offset.
        int value = 112 - 3 * charOffset;
        int length = 4 - 2 * size;
        byte[] d = stringTable;
        int tableIndex = 4 - 3 * offset;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean write;
        if (d == null) {
            previous = length;
            delta = tableIndex;
            write = false;
        } else {
            write = true;
        }
        while (true) {
            if (write) {
                index++;
                out[index] = (byte) value;
                if (index == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = d[tableIndex];
                write = false;
                continue;
            }
            tableIndex++;
            // Each next byte is the previous byte minus the table entry plus 2.
            value = previous + -delta + 2;
            write = true;
        }
    }
}
