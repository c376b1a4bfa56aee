package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the web filter's categories in the host's storage, in FilterState's layout.
 */
final class FilterStateStore {
   private final ServiceStateStorage storage;

   FilterStateStore(ServiceStateStorage storage) {
      this.storage = storage;
   }

   /**
    * Nothing readable gives mask 0, an empty (changeable) extended set and the extended flag off.
    */
   FilterSnapshot readSnapshot() {
      FilterSnapshot snapshot = new FilterSnapshot();
      snapshot.extendedCategories = new HashSet<UrlCategoryExt>();
      FilterState state = new FilterState(0L, snapshot.extendedCategories, false);
      try {
         this.storage.read(state);
      } catch (IOException e) {
         return snapshot;
      }
      snapshot.categoryMask = state.getCategoryMask();
      if (state.getExtendedCategories() != null) {
         snapshot.extendedCategories = state.getExtendedCategories();
      }
      snapshot.extendedEnabled = state.isExtendedEnabled();
      return snapshot;
   }

   void writeSnapshot(long categoryMask, Set<UrlCategoryExt> extendedCategories, boolean extendedEnabled) {
      try {
         this.storage.write(new FilterState(categoryMask, extendedCategories, extendedEnabled));
      } catch (IOException e) {
         DebugLog.logException(e);
      }
   }
}
