/*
 * Runnable that sends the payload to the address through a P2PSender, passing the ServiceLocator
 * handle; any exception during the send is swallowed.
 */
package com.norsavia.internal2;

import com.norsavia.antivirus.impl.EmulatorManager;
import com.norsavia.p2p.P2PSender;
import com.evvania.ksn.locator.ServiceLocator;

public class P2PSendTask implements Runnable {

    final EmulatorManager manager;
    final String address;
    final String payload;

    public P2PSendTask(EmulatorManager manager, String address, String payload) {
        this.manager = manager;
        this.address = address;
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            // A new sender is built on each run, so no sender state carries over between tasks.
            P2PSender sender = new P2PSender();
            if (!sender.send(this.address, this.payload, ServiceLocator.getInstance().getHandle())) {
            }
        } catch (Exception ignored) {
        }
    }
}
