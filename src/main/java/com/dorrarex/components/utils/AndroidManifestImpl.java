package com.dorrarex.components.utils;

import android.content.Context;

import com.norsavia.internal2.DeviceIdUtils;
import com.norsavia.internal2.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the ports declared for the data-SMS receiver of a package archive. A native parser runs on
 * one entry, which is first copied out to the cache directory.
 */
public final class AndroidManifestImpl {
   private static final byte[] lookupKeyBytes = new byte[]{(byte)8, (byte)-75, (byte)-68, (byte)-79, (byte)-43, (byte)12, (byte)-12, (byte)5, (byte)8, (byte)7, (byte)25, (byte)-18, (byte)-11, (byte)7, (byte)5, (byte)3, (byte)-12, (byte)1, (byte)72, (byte)-72, (byte)13, (byte)3};
   private static int extractionMarker = 219;

   private static native String[] getPortsOfDataSmsReceiver(String manifestPath);

   /**
    * Never returns null. The list is empty when the archive is missing, no entry matches or no
    * value parses. Values that are not numbers are dropped; duplicates are kept in order.
    */
   public static List<Integer> getPorts(Context context, String archivePath) throws IOException {
      List<Integer> ports = new ArrayList<>(1);
      String[] values = readPortsFromArchive(context, archivePath);
      if(values != null) {
         int count = values.length;

         for(int index = 0; index < count; ++index) {
            String value = values[index];

            try {
               ports.add(Integer.valueOf(Integer.parseInt(value)));
            } catch (NumberFormatException e) {
               // values that are not numbers are skipped
            }
         }
      }

      return ports;
   }

   /**
    * Returns null when the archive does not exist or holds no matching entry. The extracted copy
    * is deleted in finally, so it is removed even when the native call throws.
    */
   public static String[] readPortsFromArchive(Context context, String archivePath) throws IOException {
      String[] ports = null;
      File archive = new File(archivePath);
      if(archive.exists()) {
         File extracted = null;

         try {
            extracted = extractEntryToCache(context, archive);
            if(extracted != null) {
               ports = getPortsOfDataSmsReceiver(extracted.getAbsolutePath());
            }
         } finally {
            if(extracted != null) {
               extracted.delete();
            }
         }
      }

      return ports;
   }

   /**
    * Copies only the first entry whose name equals the decoded name. The copy goes into the cache
    * directory under that same name. Returns null when no entry matches. The return inside the
    * loop still passes through finally, so the streams and zip file are handed back for closing
    * before the caller reads the file.
    */
   private static File extractEntryToCache(Context context, File archive) throws IOException {
      File extracted = null;
      ZipFile zipFile = null;
      BufferedInputStream input = null;
      BufferedOutputStream output = null;

      try {
         zipFile = new ZipFile(archive);
         Enumeration<? extends ZipEntry> entries = zipFile.entries();

         while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if(entry != null) {
               int seed = lookupKeyBytes[17] - 1;
               if(decodeString(seed, seed, seed).intern().equals(entry.getName())) {
                  extracted = new File(context.getCacheDir(), entry.getName());
                  // Removes any file already left under that name before writing the new copy.
                  extracted.delete();
                  input = new BufferedInputStream(zipFile.getInputStream(entry));
                  output = new BufferedOutputStream(new FileOutputStream(extracted));
                  StreamUtils.copy(input, output);
                  return extracted;
               }
            }
         }

         return extracted;
      } finally {
         DeviceIdUtils.closeQuietly(output);
         DeviceIdUtils.closeQuietly(input);
         if(zipFile != null) {
            zipFile.close();
         }

      }
   }

   // Rebuilds an obfuscated string from the differences stored in lookupKeyBytes.
   private static String decodeString(int indexSeed, int valueSeed, int lengthSeed) {
      int length = 19 - 2 * lengthSeed;
      int index = 4 - 3 * indexSeed;
      int position = 0;
      byte[] table = lookupKeyBytes;
      int value = 3 * valueSeed + 65;
      byte[] decoded = new byte[length];
      int last = length - 1;
      int previous = 0;
      int delta = 0;
      boolean emit;
      if(table == null) {
         previous = value;
         delta = index;
         emit = false;
      } else {
         emit = true;
      }

      while(true) {
         if(emit) {
            decoded[position] = (byte)value;
            if(position == last) {
               // This constructor maps each byte to a char with a zero high byte, so no charset is
               // involved.
               return new String(decoded, 0);
            }

            previous = value;
            position++;
            delta = table[index];
            emit = false;
            continue;
         }

         value = previous - delta + 2;
         index++;
         emit = true;
      }
   }
}
