/*
 * Receives broadcasts and asks the controller to re-check power-save mode. This happens only when
 * the intent action equals a string that decodeString rebuilds on each receive. The controller is
 * held weakly; once it has been collected, broadcasts are ignored.
 */
package com.norsavia.internal2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

class PowerSaveReceiver extends BroadcastReceiver {
   // Encoded string table read by decodeString
   private static final byte[] encodedAction = {96, 48, -114, -31, 15, -8, 16, -1, -4, -3, -52, 67, 6, -67, 53, 4, 19, -9, 8, 1, -62, 36, 1, 10, -16, 15, 15, -10, -16, 23, -15, 28, -16, 4, -9, 3, 28, -26, 7, -5, 15, -5, 0, 1};
   private static int cipherState = 230;
   /**
    * A weak reference lets the controller be collected, and its finalize unregister this receiver,
    * even though the Context still holds the receiver.
    */
   private final WeakReference<WebFilterController> controllerRef;

   public PowerSaveReceiver(WebFilterController controller) {
      this.controllerRef = new WeakReference(controller);
   }

   public void onReceive(Context context, Intent intent) {
      byte offset = encodedAction[7];
      byte seed = encodedAction[42];
      String marker = decodeString(offset, seed, seed).intern();
      // Calling equals on the decoded string makes an intent with a null action simply not match.
      if (marker.equals(intent.getAction())) {
         WebFilterController controller = (WebFilterController)this.controllerRef.get();
         if (controller != null) {
            controller.checkPowerSaveMode();
         }
      }

   }

   // Decodes an obfuscated string from encodedAction
   private static String decodeString(int offset, int valueSeed, int lengthSeed) {
      // Builds a string of 41-2*lengthSeed bytes. The first byte is 97-2*valueSeed, and each later
      // byte is the previous byte plus the next table entry minus 2. Entries are read from index
      // offset+5 upward, because offset is raised by 4 and then incremented before each read. For
      // example, 100 followed by an entry of 5 gives 103.
      int last = 41 - 2 * lengthSeed;
      byte[] table = encodedAction;
      int value = 97 - 2 * valueSeed;
      int pos = -1;
      offset += 4;
      byte[] out = new byte[last];
      last--;
      int prev = 0;
      int delta = 0;
      boolean emit;
      if (table == null) {
         prev = offset;
         delta = last;
         emit = false;
      } else {
         emit = true;
      }

      while (true) {
         if (emit) {
            pos++;
            offset++;
            out[pos] = (byte)value;
            if (pos == last) {
               // With a high byte of 0, each byte becomes one char in the range 0 to 255.
               return new String(out, 0);
            }

            prev = value;
            delta = table[offset];
            emit = false;
            continue;
         }

         value = prev + delta - 2;
         emit = true;
      }
   }
}
