package com.norsavia.p2p;

import com.norsavia.internal2.EventSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (stubs/) for the maker's peer-to-peer event sender, which sends events to the maker's
 * cloud. It sends nothing: it records what it is given, in order, and answers success.
 */
public class P2PSender implements EventSender {
    /** What the senders were given: "address payload" for a send, "all" for a sendAll. */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    public boolean send(String address, String payload, int handle) {
        SENT.add(address + " " + payload);
        return true;
    }

    @Override
    public void sendAll(int handle) {
        SENT.add("all");
    }
}
