/*
 * Public control point for the web filter. The constructor checks the license, restores saved
 * categories, configures the shared ProxySettings and builds a WebFilter around whichever handler
 * was given. Later category calls update the fields and push each change to the WebFilter at once,
 * but only saveCategories persists them. Unless the persisted ignore flag is set, a power-save
 * receiver disables filtering when power-save mode is on. It re-enables filtering only if that
 * receiver was what disabled it.
 */
package com.norsavia.internal2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.dorrarex.components.urlfilter.ExclusionList;
import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.webfilter.ProxySettings;
import com.norsavia.NorsaVia;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.shared.iface.ServiceStateStorage;
import com.norsavia.webfilter.AdvancedUrlFilterHandler;
import com.norsavia.webfilter.WebAccessHandler;
import com.norsavia.webfilter.WebFilterControl;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFilterController implements WebFilterControl {
   // Encoded string table read by decodeString
   private static final byte[] markerBytes = {78, 10, -62, -118, -1, -10, 16, -15, -4, -2, -4, -16, -2, 8, 5, -9, -5, 1, -13, -7, 36, -20, -17, -2, 9, -7, 5, -14, 67, -62, -11, 2, -1, -15, 8, -16, 1, 4, 3, 52, -67, -6, 67, -53, -4, -19, 9, -8, -1, 62, -36, -1, -10, 16, -15, -15, 10, 16, -23, 15, -28, 16, -4, 9, -3, -28, 26, -7, 5, -15, 5, 0, -1};
   private static int cipherState = 203;
   private final Context context;
   private int proxyPort;
   private WebFilter proxyController;
   /**
    * Bit set of UrlCategory masks, pushed to the WebFilter through setCategoryMask after every
    * change.
    */
   private long categoryMask;
   /**
    * The add, remove and clear calls mutate this set in place, while setCategoriesEnabled replaces
    * it with a new one; after either kind of change the set is passed to setBlockedCategories.
    */
   private Set<UrlCategoryExt> extendedCategories;
   private final ExclusionList exclusionList;
   private final FilterStateStore stateStore;
   private final BooleanServiceState powerIgnoreState;
   /**
    * In-memory copy of powerIgnoreState, loaded once in the constructor and written back by
    * setPowerSaveModeIgnored.
    */
   private boolean powerSaveIgnored;
   private PowerSaveReceiver powerSaveReceiver;
   /**
    * Becomes true only after checkPowerSaveMode switches filtering off. Every enable call and
    * every change of the ignore setting clear it, so a manual choice is not undone on leaving
    * power-save mode.
    */
   private boolean pausedByPowerSave;
   private static final String logTag;

   public WebFilterController(ServiceStateStorage filterStore, ServiceStateStorage otherStore, ServiceStateStorage powerStore, UrlFilterHandler handler, Context context, int proxyPort, String primaryHost, int primaryPort, String secondaryHost, int secondaryPort) throws SdkLicenseViolationException {
      // The two public constructors differ only in which handler they pass; the other one is null,
      // and the private constructor picks the WebFilter variant from that.
      this(filterStore, otherStore, powerStore, (WebAccessHandler)null, handler, context, proxyPort, primaryHost, primaryPort, secondaryHost, secondaryPort);
   }

   public WebFilterController(ServiceStateStorage filterStore, ServiceStateStorage otherStore, ServiceStateStorage powerStore, WebAccessHandler handler, Context context, int proxyPort, String primaryHost, int primaryPort, String secondaryHost, int secondaryPort) throws SdkLicenseViolationException {
      this(filterStore, otherStore, powerStore, handler, (UrlFilterHandler)null, context, proxyPort, primaryHost, primaryPort, secondaryHost, secondaryPort);
   }

   private WebFilterController(ServiceStateStorage filterStore, ServiceStateStorage otherStore, ServiceStateStorage powerStore, WebAccessHandler wafHandler, UrlFilterHandler ufHandler, Context context, int proxyPort, String primaryHost, int primaryPort, String secondaryHost, int secondaryPort) throws SdkLicenseViolationException {
      this.extendedCategories = new HashSet();
      // Verification runs before any field is set up, so if it throws, no proxy, storage or
      // receiver exists.
      LicenseChecker.verify();
      this.context = context;
      this.proxyPort = proxyPort;
      this.stateStore = new FilterStateStore(filterStore);
      // The snapshot's set replaces the empty set created above.
      FilterSnapshot snapshot = this.stateStore.readSnapshot();
      this.categoryMask = snapshot.categoryMask;
      this.extendedCategories = snapshot.extendedCategories;
      // ProxySettings is a single shared instance that is initialised once; setProxy overwrites
      // its hosts and ports.
      if (!ProxySettings.isInitialized()) {
         ProxySettings.initialize(this.context);
      }

      ProxySettings proxySettings = ProxySettings.getInstance();
      ComponentStatusNotifier listener = new ComponentStatusNotifier();
      proxySettings.setProxy(primaryHost, primaryPort, secondaryHost, secondaryPort);
      // A non-null WebAccessHandler takes precedence. If both handlers are null,
      // wrapUrlFilterHandler returns null and the WebFilter receives a null handler.
      if (wafHandler == null) {
         this.proxyController = new WebFilter(this.context, ServiceLocator.getInstance().getHandle(), StatisticsSender.getInstance(this.context), this.wrapUrlFilterHandler(ufHandler), proxyPort, proxySettings, listener, createStatisticSink());
      } else {
         this.proxyController = new WebFilter(this.context, ServiceLocator.getInstance().getHandle(), StatisticsSender.getInstance(this.context), this.wrapWebAccessHandler(wafHandler), proxyPort, proxySettings, listener, createStatisticSink());
      }

      // The snapshot's extended flag goes to the WebFilter's allowed flag, which
      // isExtendedCategoriesEnabled and saveCategories later read back.
      this.proxyController.setBlockedCategories(this.extendedCategories);
      this.proxyController.setCategoryMask(this.categoryMask);
      this.proxyController.setAllowedFlag(snapshot.extendedEnabled);
      this.exclusionList = ExclusionList.getInstance(this.context);
      this.powerIgnoreState = new BooleanServiceState(powerStore);
      // The persisted ignore flag must be loaded before registerPowerReceiver, which decides on
      // it.
      this.powerSaveIgnored = this.powerIgnoreState.isEnabled();
      this.registerPowerReceiver();
   }

   private UrlHandler wrapWebAccessHandler(WebAccessHandler wafHandler) {
      return new WebAccessAdapter(this, wafHandler);
   }

   private UrlFilterHandler wrapUrlFilterHandler(UrlFilterHandler ufHandler) {
      UrlFilterHandler result = ufHandler;
      // Only AdvancedUrlFilterHandler instances are wrapped, so they receive PageInfo on block
      // pages; other handlers pass through unchanged.
      if (ufHandler instanceof AdvancedUrlFilterHandler) {
         result = new AdvancedUrlFilterAdapter(this, ufHandler);
      }

      return result;
   }

   protected void finalize() throws Throwable {
      try {
         if (this.powerSaveReceiver != null) {
            // Because the receiver holds the controller only weakly, this cleanup can run while
            // the receiver is still registered.
            this.context.unregisterReceiver(this.powerSaveReceiver);
         }
      } finally {
         super.finalize();
      }

   }

   public void setApnProxyPort(int port) {
      // The APN port maps to the secondary proxy port, and the Wi-Fi port maps to the primary one,
      // matching the constructor's host and port pairs.
      ProxySettings.getInstance().setSecondaryPort(port);
   }

   public void setWifiProxyPort(int port) {
      ProxySettings.getInstance().setPrimaryPort(port);
   }

   public void enable(boolean enableFlag) {
      if (this.proxyController != null) {
         LocalStatusStore store = SdkCore.getInstance().getConfig();
         if (enableFlag) {
            // A SocketListeningError status is kept on enable, so an earlier listening failure is
            // not reported as OK.
            if (store.getWebfilterStatus() != ComponentStatus.SocketListeningError) {
               store.setWebfilterStatus(ComponentStatus.OK);
            }

            File baseDirectory = NorsaVia.getPathToBases();
            if (baseDirectory != null) {
               File configFile = null;
               // listFiles returns null when the path is not a readable directory, and that case
               // is treated as zero files.
               File[] files = baseDirectory.listFiles();
               int count = files == null ? 0 : files.length;

               for(int i = 0; i < count; ++i) {
                  File file = files[i];
                  byte offset = markerBytes[37];
                  byte lengthSeed = markerBytes[14];
                  // The wanted file name is rebuilt from the table on every pass; the first file
                  // with an equal name is used.
                  String marker = decodeString(offset, lengthSeed, markerBytes[71]).intern();
                  if (marker.equals(file.getName())) {
                     configFile = file;
                     break;
                  }
               }

               // No rules file, or failures reading or parsing the entries, leave the entries as
               // they are and enabling proceeds.
               if (configFile != null) try {
                  JSONObject json = JsonFileReader.readJson(configFile);
                  this.proxyController.loadAppEntries(json);
               } catch (JSONException e) {
               } catch (IOException e) {
               }
            }
         } else {
            store.setWebfilterStatus(ComponentStatus.Off);
         }

         // The status store is updated before the WebFilter is toggled, in both directions.
         this.proxyController.setEnabled(enableFlag);
      }

      // This runs even when no WebFilter exists, and it also runs inside checkPowerSaveMode's own
      // calls, which is why that method sets the flag after calling enable.
      this.pausedByPowerSave = false;
   }

   public boolean isEnabled() {
      return this.proxyController != null ? this.proxyController.isEnabled() : false;
   }

   public void enableExtendedCategories(boolean state) {
      this.proxyController.setAllowedFlag(state);
   }

   public boolean isExtendedCategoriesEnabled() {
      return this.proxyController.getAllowedFlag();
   }

   public Set<UrlCategory> getEnabledCategories() {
      // Expands the mask into categories and returns a new set, so edits to the result do not
      // touch the mask.
      List<UrlCategory> categories = UrlCategory.getCategoriesByMask(this.categoryMask);
      return new HashSet(categories);
   }

   public Set<UrlCategoryExt> getEnabledCategoriesExt() {
      // Returns the field itself, not a copy.
      return this.extendedCategories;
   }

   public void setCategoryEnabled(UrlCategory category) {
      // For example, a mask of 0b0101 ORed with a category mask of 0b0010 gives 0b0111; enabling a
      // category that is already set changes nothing.
      this.categoryMask |= category.getMask();
      this.proxyController.setCategoryMask(this.categoryMask);
   }

   public void setCategoryEnabled(UrlCategoryExt category) {
      this.extendedCategories.add(category);
      this.proxyController.setBlockedCategories(this.extendedCategories);
   }

   public void setCategoriesEnabled(UrlCategory[] categories) {
      for (UrlCategory category : categories) {
         // Adds to the existing mask, unlike the UrlCategoryExt[] overload, which replaces the
         // whole set.
         this.categoryMask |= category.getMask();
      }

      this.proxyController.setCategoryMask(this.categoryMask);
   }

   public void setCategoriesEnabled(UrlCategoryExt[] categories) {
      // Only the given values remain afterwards, with duplicates collapsed; an empty array leaves
      // no extended category enabled.
      this.extendedCategories = new HashSet();

      for (UrlCategoryExt category : categories) {
         this.extendedCategories.add(category);
      }

      this.proxyController.setBlockedCategories(this.extendedCategories);
   }

   public void setCategoryDisabled(UrlCategory category) {
      // For example, 0b0111 with 0b0010 cleared gives 0b0101; disabling a category that is not set
      // changes nothing.
      this.categoryMask &= ~category.getMask();
      this.proxyController.setCategoryMask(this.categoryMask);
   }

   public void setCategoryDisabled(UrlCategoryExt category) {
      this.extendedCategories.remove(category);
      this.proxyController.setBlockedCategories(this.extendedCategories);
   }

   public void clearCategories() {
      this.categoryMask = 0L;
      this.proxyController.setCategoryMask(this.categoryMask);
      // The set is cleared in place, so the same instance is handed back to the WebFilter.
      this.extendedCategories.clear();
      this.proxyController.setBlockedCategories(this.extendedCategories);
   }

   public void saveCategories() {
      // This is the only place categories are persisted; the extended flag is read from the
      // WebFilter because no field holds it.
      this.stateStore.writeSnapshot(this.categoryMask, this.extendedCategories, this.proxyController.getAllowedFlag());
   }

   public int getExclusionsCount() {
      if (this.exclusionList == null) {
         return 0;
      } else {
         return this.exclusionList.size();
      }
   }

   public void addExclusion(String url) {
      if (this.exclusionList != null) {
         this.exclusionList.add(url);
      }

   }

   public String getExclusion(int index) {
      if (this.exclusionList == null) {
         return null;
      } else {
         // An out-of-range index gives null rather than an exception; for example, index 3 on a
         // list of size 3 returns null.
         return index >= 0 && index < this.exclusionList.size() ? this.exclusionList.get(index).getUrl() : null;
      }
   }

   public void removeExclusion(int index) {
      if (this.exclusionList != null && index >= 0 && index < this.exclusionList.size()) {
         // Out-of-range indexes are ignored silently.
         this.exclusionList.removeAt(index);
      }

   }

   public void removeExclusions() {
      if (this.exclusionList != null) {
         this.exclusionList.clear();
      }

   }

   public void saveExclusions() {
      if (this.exclusionList != null) {
         // add, remove and clear change the list only in memory until this is called.
         this.exclusionList.save();
      }

   }

   public void applyWifiProxySettings() {
      // The Wi-Fi proxy calls act only on API level 22 and below; on later versions they do
      // nothing.
      if (Build.VERSION.SDK_INT <= 22) {
         this.proxyController.refreshProxySettings();
      }

   }

   public void restoreWifiProxySettings() {
      if (Build.VERSION.SDK_INT <= 22) {
         // The status is marked Off before the host block is applied.
         SdkCore.getInstance().getConfig().setWebfilterStatus(ComponentStatus.Off);
         this.proxyController.applyHostBlock();
      }

   }

   public void applyApnProxySettings() {
      this.proxyController.refreshObservers();
   }

   public void restoreApnProxySettings() {
      this.proxyController.resetHostBlock();
   }

   public void setPowerSaveModeIgnored(boolean ignored) {
      // Nothing happens when the value is unchanged. Otherwise the value is persisted, any
      // power-save pause is forgotten so that leaving power-save mode will not re-enable
      // filtering, and the receiver is registered or removed to match.
      if (this.powerSaveIgnored != ignored) {
         this.powerSaveIgnored = ignored;
         this.powerIgnoreState.setEnabled(this.powerSaveIgnored);
         this.pausedByPowerSave = false;
         this.registerPowerReceiver();
      }
   }

   public boolean isPowerSaveModeIgnored() {
      return this.powerSaveIgnored;
   }

   @TargetApi(21)
   private void registerPowerReceiver() {
      // Below API 21 no receiver is ever registered. When ignoring, any existing receiver is
      // removed; otherwise one is registered only if none exists, which prevents double
      // registration.
      if (Build.VERSION.SDK_INT >= 21) {
         if (this.powerSaveIgnored) {
            if (this.powerSaveReceiver != null) {
               this.context.unregisterReceiver(this.powerSaveReceiver);
               this.powerSaveReceiver = null;
            }
         } else if (this.powerSaveReceiver == null) {
            this.powerSaveReceiver = new PowerSaveReceiver(this);
            byte seed = markerBytes[71];
            // The filter's action string must equal the one PowerSaveReceiver compares against, or
            // checkPowerSaveMode is never reached.
            IntentFilter filter = new IntentFilter(decodeString(29, seed, seed).intern());
            this.context.registerReceiver(this.powerSaveReceiver, filter);
         }
      }

   }

   @TargetApi(21)
   final void checkPowerSaveMode() {
      // Called from PowerSaveReceiver. Filtering is disabled when it is on and power-save mode is
      // active. It is re-enabled only when power-save mode is off and this method disabled it, so
      // a filter the user turned off stays off.
      if (!this.powerSaveIgnored) {
         byte seed = markerBytes[71];
         PowerManager pm = (PowerManager)this.context.getSystemService(decodeString(seed, seed | 12, markerBytes[17]).intern());
         boolean currentState = pm.isPowerSaveMode();
         if (this.isEnabled() && currentState) {
            this.enable(false);
            // enable clears pausedByPowerSave, so the flag has to be set after that call, not
            // before.
            this.pausedByPowerSave = true;
         } else if (!this.isEnabled() && !currentState && this.pausedByPowerSave) {
            this.enable(true);
            this.pausedByPowerSave = false;
         }
      }
   }

   private static FilterListener createStatisticSink() {
      // The result is null when no statistic plugin instance is found, and the WebFilter then gets
      // a null listener.
      FilterListener result = null;
      KfpStatisticPluginImpl plugin = KfpStatisticPluginImpl.findInstance();
      if (plugin != null) {
         result = new UrlPhishingReporter(plugin);
      }

      return (FilterListener)result;
   }

   // Decodes an obfuscated string from markerBytes
   private static String decodeString(int offset, int lengthSeed, int valueSeed) {
      int pos = 0;
      byte[] table = markerBytes;
      // Builds a string of 41-3*lengthSeed bytes. The first byte is 15*valueSeed+97, and each
      // later byte is the previous byte minus the next table entry minus 2. Entries are read from
      // index offset+4 upward. For example, 100 followed by an entry of -5 gives 103.
      int value = 15 * valueSeed;
      value += 97;
      int length = 41 - 3 * lengthSeed;
      offset += 4;
      byte[] out = new byte[length];
      int prev = 0;
      int delta = 0;
      boolean emit;
      if (table == null) {
         prev = value;
         delta = length;
         emit = false;
      } else {
         emit = true;
      }

      while (true) {
         if (emit) {
            out[pos++] = (byte)value;
            if (pos == length) {
               // With a high byte of 0, each byte becomes one char in the range 0 to 255.
               return new String(out, 0);
            }

            prev = value;
            delta = table[offset];
            emit = false;
            continue;
         }

         value = prev + -delta - 2;
         offset++;
         emit = true;
      }
   }

   static {
      logTag = WebFilterController.class.getSimpleName();
   }
}
