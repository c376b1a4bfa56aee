package com.dorrarex.components.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.LocalSocketAddress.Namespace;
import android.os.Build;

import com.norsavia.internal2.FileUtils2;
import com.norsavia.internal2.WatchDogTask;

import java.io.File;
import java.io.IOException;

/**
 * Runs an executable from sourceDir and waits on a filesystem local socket under filesDir. It also
 * listens for intentAction broadcasts. At most one instance is kept.
 */
public final class WatchDog extends BroadcastReceiver implements Runnable {
   private static final byte[] decodeKeyBytes = new byte[]{(byte)2, (byte)-126, (byte)95, (byte)127, (byte)-2, (byte)-6, (byte)22, (byte)-18, (byte)-4, (byte)18, (byte)-6, (byte)-3, (byte)-54, (byte)70, (byte)-3, (byte)31, (byte)14, (byte)-70, (byte)78, (byte)-83, (byte)68, (byte)16, (byte)-12, (byte)-3, (byte)20, (byte)-14, (byte)-68, (byte)71, (byte)4, (byte)4, (byte)-6, (byte)-68, (byte)74, (byte)6, (byte)-77, (byte)68, (byte)19, (byte)-1, (byte)2, (byte)-4, (byte)-1, (byte)-76, (byte)69, (byte)6, (byte)10, (byte)-12, (byte)-1, (byte)18, (byte)-4, (byte)4, (byte)8, (byte)-2, (byte)-6, (byte)22, (byte)-18, (byte)-53, (byte)70, (byte)-3, (byte)28, (byte)9, (byte)4, (byte)-6, (byte)0, (byte)-67, (byte)85, (byte)-4, (byte)-78, (byte)68, (byte)13, (byte)2, (byte)10, (byte)-88, (byte)80, (byte)4, (byte)-81, (byte)77, (byte)-10, (byte)21, (byte)-6, (byte)-10, (byte)6, (byte)-71, (byte)70, (byte)20, (byte)-18, (byte)-1, (byte)19, (byte)0, (byte)-18, (byte)2, (byte)11, (byte)-6, (byte)73, (byte)-18, (byte)6, (byte)6, (byte)3, (byte)-10, (byte)-67, (byte)24, (byte)1, (byte)-1, (byte)-20, (byte)31, (byte)14, (byte)-70, (byte)78, (byte)-83, (byte)71, (byte)4, (byte)6, (byte)-9, (byte)-67, (byte)88, (byte)-21, (byte)20, (byte)-16, (byte)6, (byte)-3, (byte)12, (byte)-7, (byte)-70, (byte)70, (byte)20, (byte)-18, (byte)-1, (byte)19, (byte)0, (byte)-18, (byte)2, (byte)11, (byte)-6};
   private static volatile WatchDog instance = null;
   private static int keySeed = 157;
   public static String watchFileName;
   private final Context appContext;
   private final String intentAction;
   private final String processTag;
   private final String sourceDir;
   private volatile boolean stopped;
   private final String socketPath;
   private volatile LocalSocket socket;
   private volatile Process watcherProcess;

   static {
      // The executable name depends on whether the API level is at least 16.
      if(Build.VERSION.SDK_INT >= 16) {
         watchFileName = decodeString(keySeed & 123, decodeKeyBytes[37], decodeKeyBytes[62]);
      } else {
         watchFileName = decodeString(keySeed & 127, 46, decodeKeyBytes[62]);
      }
   }

   public static void start2(Context context, String sourceDir, String intentAction, String processTag) {
      // Double-checked locking on the volatile instance. Nothing happens from API 20 upward or
      // when an instance already exists, and the arguments of later calls are then ignored.
      if(Build.VERSION.SDK_INT < 20 && instance == null) {
         synchronized(WatchDog.class) {
            if(instance == null) {
               instance = new WatchDog(context, sourceDir, intentAction, processTag);
               (new Thread(instance)).start();
            }
         }
      }

   }

   public static void stop() {
      if(instance != null) {
         instance.terminate();
         instance = null;
      }

   }

   private WatchDog(Context context, String sourceDir, String intentAction, String processTag) {
      this.appContext = context;
      this.intentAction = intentAction;
      this.processTag = processTag;
      // The socket path lies inside filesDir. The same path is passed to the executable in
      // buildCommand.
      this.socketPath = this.appContext.getFilesDir().getAbsolutePath() + decodeString(34, decodeKeyBytes[113] - 1, 61);
      this.sourceDir = sourceDir;
   }

   @Override
   public void run() {
      registerAndLaunch();
   }

   private void terminate() {
      this.stopped = true;
      if(this.watcherProcess != null) {
         this.watcherProcess.destroy();
      }

   }

   private void registerAndLaunch() {
      if(!this.stopped) {
         // Registering before launching puts the receiver in place before the started process can
         // send its broadcast.
         this.appContext.registerReceiver(this, new IntentFilter(this.intentAction));
         this.launchWatcher();
      }

   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Unregistering here means each registration handles only one broadcast.
      this.appContext.unregisterReceiver(this);
      if(!this.stopped) {
         (new Thread(new WatchDogTask(this))).start();
      }

   }

   // Blocks until the watcher process closes its end of the local socket.
   private void awaitSocketClose() {
      if(!this.stopped) {
         try {
            this.socket = new LocalSocket();
            this.socket.connect(new LocalSocketAddress(this.socketPath, Namespace.FILESYSTEM));
            this.socket.getInputStream().read();
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            try {
               this.socket.close();
            } catch (IOException e) {
               // nothing to do when closing fails
            }

            this.socket = null;
         }
      }

   }

   private String getWatchFilePath() {
      File watchFile = new File(this.sourceDir, watchFileName);
      if(!watchFile.exists()) {
         throw new RuntimeException(decodeString(-decodeKeyBytes[120], 98, 41));
      } else {
         File filesDir = this.appContext.getFilesDir();
         if(!filesDir.exists()) {
            // filesDir must exist because the socket path sits in it. The result of mkdir is not
            // checked.
            filesDir.mkdir();
         }

         return watchFile.getAbsolutePath();
      }
   }

   private String buildCommand(String executablePath) {
      // Arguments go in the order: path, socket path, action, tag, SDK level. Runtime.exec splits
      // the command on whitespace, so none of these values may contain spaces.
      return new StringBuilder(executablePath).append(' ').append(this.socketPath).append(' ').append(this.intentAction).append(' ').append(this.processTag).append(' ').append(Build.VERSION.SDK_INT).toString();
   }

   private void launchWatcher() {
      String executablePath;
      try {
         executablePath = this.getWatchFilePath();
         // The first command is awaited before the launch, but its exit code is not checked.
         Runtime.getRuntime().exec(decodeString(decodeKeyBytes[58] - 1, decodeKeyBytes[113] + 1, decodeKeyBytes[59]) + executablePath).waitFor();
         this.watcherProcess = Runtime.getRuntime().exec(this.buildCommand(executablePath));
         return;
      } catch (Exception e) {
         // retry from a copy of the executable placed in the app's private directory
         File sourceFile = new File(this.sourceDir, watchFileName);
         File privateDir = this.appContext.getDir("", 0);
         File copiedFile = new File(privateDir, watchFileName);

         try {
            // When the file neither exists nor can be created, execution falls through to the
            // exception after this block.
            if(copiedFile.exists() || copiedFile.createNewFile()) {
               FileUtils2.copyFile(sourceFile, copiedFile);
               executablePath = copiedFile.getAbsolutePath();
               Runtime.getRuntime().exec(decodeString(decodeKeyBytes[58] - 1, decodeKeyBytes[113] + 1, decodeKeyBytes[59]) + executablePath).waitFor();
               this.watcherProcess = Runtime.getRuntime().exec(this.buildCommand(executablePath));
               return;
            }
         } catch (Exception copyError) {
            throw new RuntimeException(decodeString(decodeKeyBytes[0], -decodeKeyBytes[55], 38), copyError);
         }

         throw new RuntimeException(decodeString(decodeKeyBytes[62], decodeKeyBytes[44], 41));
      }
   }

   public static void awaitSocketClose(WatchDog watchDog) {
      watchDog.awaitSocketClose();
   }

   public static void registerAndLaunch(WatchDog watchDog) {
      watchDog.registerAndLaunch();
   }

   // Rebuilds an obfuscated string from the differences stored in decodeKeyBytes.
   private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
      int length = 37 - lengthSeed;
      int value = 108 - valueSeed;
      byte[] table = decodeKeyBytes;
      int index = indexSeed + 4;
      int position = 0;
      byte[] decoded = new byte[length];
      int previous = 0;
      int delta = 0;
      boolean emit;
      if(table == null) {
         previous = index;
         delta = length;
         emit = false;
      } else {
         emit = true;
      }

      while(true) {
         if(emit) {
            index++;
            decoded[position++] = (byte)value;
            if(position == length) {
               return new String(decoded, 0).intern();
            }

            previous = value;
            delta = table[index];
            emit = false;
            continue;
         }

         value = previous + delta - 1;
         emit = true;
      }
   }
}
