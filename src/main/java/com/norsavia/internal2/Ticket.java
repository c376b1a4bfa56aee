package com.norsavia.internal2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading the JSON, type or data may fail with JSONException or IOException.
 */
public interface Ticket {
    String getTicketKey();
    JSONObject getTicketJson() throws JSONException, IOException;
    String getTicketType() throws JSONException, IOException;
    byte[] getTicketData() throws JSONException, IOException;
}
