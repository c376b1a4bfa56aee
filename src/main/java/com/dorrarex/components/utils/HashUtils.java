package com.dorrarex.components.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
   private static final byte[] decodeKeyBytes = new byte[]{(byte)27, (byte)-110, (byte)114, (byte)-36, (byte)-12, (byte)-16, (byte)29, (byte)-28, (byte)-26, (byte)-24};
   private static int initialHash = 195;

   public static int combineHash(int hash, int value) {
      // The int wraps on overflow. For example, combineHash(1, 2) is 37 * 1 + 2 = 39.
      return scaleHash(hash) + value;
   }

   private static int scaleHash(int hash) {
      return 37 * hash;
   }

   public static final byte[] digestString(String text, String algorithm) {
      // The platform default charset is used, so the same text can give different digests on
      // devices with different defaults.
      return digest2(text.getBytes(Charset.defaultCharset()), algorithm);
   }

   public static final byte[] digest2(byte[] data, String algorithm) {
      byte[] result = null;

      try {
         result = MessageDigest.getInstance(algorithm).digest(data);
      } catch (NoSuchAlgorithmException e) {
         // falls back to the native implementation for the one supported algorithm
         if(!algorithm.equalsIgnoreCase(decodeString(0, 0, 0).intern())) {
            // Any other unknown algorithm becomes an unchecked exception that wraps the original
            // cause. The name match ignores case.
            throw new RuntimeException(e);
         }

         result = calculateSha256(data);
      }

      return result;
   }

   private static native byte[] calculateSha256(byte[] data);

   // Rebuilds an obfuscated string from the differences stored in decodeKeyBytes.
   private static String decodeString(int indexSeed, int lengthSeed, int valueSeed) {
      int index = 4 * indexSeed + 4;
      int value = 4 * valueSeed + 115;
      int position = 0;
      byte[] table = decodeKeyBytes;
      int length = 7 - 2 * lengthSeed;
      byte[] decoded = new byte[length];
      int previous = 0;
      int delta = 0;
      boolean emit;
      if(table == null) {
         previous = index;
         delta = value;
         emit = false;
      } else {
         emit = true;
      }

      while(true) {
         if(emit) {
            decoded[position] = (byte)value;
            if(++position == length) {
               return new String(decoded, 0);
            }

            previous = value;
            delta = table[index];
            emit = false;
            continue;
         }

         index++;
         value = previous - delta - 23;
         emit = true;
      }
   }
}
