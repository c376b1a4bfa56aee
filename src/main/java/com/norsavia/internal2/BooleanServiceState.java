/*
 * Holds one boolean flag that is kept in a ServiceStateStorage. isEnabled passes this object to
 * the storage to read, and setEnabled passes it over to write. load and save carry the flag as a
 * single DataOutputStream boolean byte.
 */
package com.norsavia.internal2;

import com.norsavia.shared.iface.ServiceState;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BooleanServiceState implements ServiceState {
   private boolean enabled;
   private final ServiceStateStorage storage;

   public BooleanServiceState(ServiceStateStorage storage) {
      this.storage = storage;
   }

   public boolean isEnabled() {
      try {
         // Read failures are swallowed, including end of stream on empty storage, so the value
         // already in memory is returned; for a new object that value is false.
         this.storage.read(this);
      } catch (EOFException e) {
         ;
      } catch (IOException e) {
         ;
      }

      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;

      // If the write fails, the new value stays in memory but is not persisted.
      try {
         this.storage.write(this);
      } catch (IOException e) {
         ;
      }

   }

   public void load(InputStream is) throws IOException {
      DataInputStream in = new DataInputStream(is);
      this.enabled = in.readBoolean();
   }

   public void save(OutputStream os) throws IOException {
      DataOutputStream out = new DataOutputStream(os);
      out.writeBoolean(this.enabled);
   }
}
