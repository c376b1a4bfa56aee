/*
 * Persists the filter configuration in one record. save writes a marker string from decodeString,
 * then the extended flag, the category mask, and a length-prefixed Java-serialized set of extended
 * categories. load reads the same layout back. If the marker differs or any read fails, load
 * rewinds and reads the stream as a bare long mask, with the extended flag false and the set
 * empty.
 */
package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.norsavia.shared.iface.ServiceState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

final class FilterState implements ServiceState {
   // Encoded string table read by decodeString
   private static final byte[] markerBytes = {108, 15, -75, 72, 26, 15, -19, -2, 4, -1, -13, -8, 10, -36, 14, 9, 0, -17, -10, -2, -22, 29, -23, 15, -19, -22, 29, -9, -1, -21, 2, -6, -73, 82, -21, 9, -3, -14, 2, -5, -82, 12, -3};
   private static int cipherState = 17;
   private long categoryMask;
   private Set<UrlCategoryExt> extendedCategories;
   private boolean extendedEnabled;

   public FilterState(long categoryMask, Set<UrlCategoryExt> extendedCategories, boolean extendedEnabled) {
      this.categoryMask = categoryMask;
      this.extendedCategories = extendedCategories;
      this.extendedEnabled = extendedEnabled;
   }

   public long getCategoryMask() {
      return this.categoryMask;
   }

   public Set<UrlCategoryExt> getExtendedCategories() {
      return this.extendedCategories;
   }

   public boolean isExtendedEnabled() {
      return this.extendedEnabled;
   }

   /**
    * Rewinds to the mark set in load and rereads the first eight bytes as the mask. An IOException
    * from reset or readLong leaves load uncaught. reset can fail once reading has gone more than
    * 1024 bytes past the mark, as it can with a large serialized set.
    */
   private void resetState(DataInputStream in) throws IOException {
      in.reset();
      this.categoryMask = in.readLong();
      this.extendedEnabled = false;
      this.extendedCategories = new HashSet();
   }

   public void load(InputStream is) throws IOException {
      // BufferedInputStream supplies the mark and reset support that the fallback path needs,
      // whatever stream the caller passes.
      DataInputStream in = new DataInputStream(new BufferedInputStream(is));
      byte[] data = null;
      in.mark(1024);

      try {
         String marker = in.readUTF();
         // save builds its marker with the same three-seed call, so both methods must keep
         // identical arguments for a saved record to be recognised.
         byte seed = markerBytes[16];
         if (decodeString(seed, seed, seed).intern().equals(marker)) {
            this.extendedEnabled = in.readBoolean();
            this.categoryMask = in.readLong();
            // The count is the length that save writes ahead of the serialized bytes; readFully
            // throws EOFException if fewer bytes follow, which sends load to the fallback.
            int byteCount = in.readInt();
            data = new byte[byteCount];
            in.readFully(data);
            ByteArrayInputStream bis = null;

            try {
               bis = new ByteArrayInputStream(data);
               ObjectInputStream ois = null;

               try {
                  ois = new ObjectInputStream(bis);
                  this.extendedCategories = (Set)ois.readObject();
               } catch (ClassNotFoundException e) {
                  // Wrapping ClassNotFoundException in an IOException routes an unknown class to
                  // the same fallback as any other read failure.
                  throw new IOException(e);
               } finally {
                  if (ois != null) {
                     ois.close();
                  }

               }
            } finally {
               if (bis != null) {
                  bis.close();
               }

            }

            // The early return keeps the trailing resetState for the case where the marker does
            // not match.
            return;
         }
      } catch (IOException e) {
         // Values set before the failure are overwritten, so a half-read record never survives.
         this.resetState(in);
         return;
      }

      this.resetState(in);
   }

   /**
    * The fields are written in exactly the order load reads them; the set goes into a buffer first
    * so its byte length can be written ahead of it.
    */
   public void save(OutputStream os) throws IOException {
      DataOutputStream out = new DataOutputStream(os);
      byte seed = markerBytes[16];
      String marker = decodeString(seed, seed, seed).intern();
      out.writeUTF(marker);
      out.writeBoolean(this.extendedEnabled);
      out.writeLong(this.categoryMask);
      ByteArrayOutputStream bos = null;

      try {
         bos = new ByteArrayOutputStream();
         ObjectOutputStream oos = null;

         try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this.extendedCategories);
         } finally {
            if (oos != null) {
               // Closing the ObjectOutputStream flushes its buffered block data into bos; taking
               // toByteArray before the close could give an incomplete set.
               oos.close();
            }

         }

         byte[] data = bos.toByteArray();
         out.writeInt(data.length);
         out.write(data);
      } finally {
         if (bos != null) {
            bos.close();
         }

      }

   }

   // Decodes an obfuscated string from markerBytes
   private static String decodeString(int valueSeed, int indexSeed, int lengthSeed) {
      // Builds a string of 4*lengthSeed+40 bytes. The first byte is 4*valueSeed+67. Each later
      // byte is the previous byte plus the next table entry plus 4, and entries are read from
      // index 4-3*indexSeed upward. For example, a previous byte of 70 and an entry of -2 give 72.
      int index = 3 - 3 * indexSeed;
      int pos = -1;
      int value = 4 * valueSeed;
      value += 67;
      int last = 4 * lengthSeed;
      last += 40;
      byte[] table = markerBytes;
      byte[] out = new byte[last];
      last--;
      int prev = 0;
      int delta = 0;
      boolean emit;
      if (table == null) {
         prev = index;
         delta = value;
         emit = false;
      } else {
         emit = true;
      }

      while (true) {
         if (emit) {
            index++;
            pos++;
            out[pos] = (byte)value;
            if (pos == last) {
               // The high-byte constructor with 0 maps each byte to one char from 0 to 255, so
               // negative bytes become 128 to 255.
               return new String(out, 0);
            }

            prev = value;
            delta = table[index];
            emit = false;
            continue;
         }

         value = prev + delta + 4;
         emit = true;
      }
   }
}
