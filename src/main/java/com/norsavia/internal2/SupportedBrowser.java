/*
 * Immutable record of a browser's package, simple and activity names; createList zips three
 * parallel arrays into a list of these records.
 */
package com.norsavia.internal2;

import com.norsavia.webfilter.SupportedBrowserInfo;

import java.util.ArrayList;
import java.util.List;

public final class SupportedBrowser implements SupportedBrowserInfo {
   private final String packageName;
   private final String simpleName;
   private final String activityName;

   public SupportedBrowser(String element1, String element2, String element3) {
      this.packageName = element1;
      this.simpleName = element2;
      this.activityName = element3;
   }

   public String getPackageName() {
      return this.packageName;
   }

   public String getSimpleName() {
      return this.simpleName;
   }

   public String getActivityName() {
      return this.activityName;
   }

   /**
    * The loop length comes from packageNames. The other two arrays must be at least as long, or
    * ArrayIndexOutOfBoundsException is thrown, and extra entries in them are ignored. An empty
    * packageNames gives an empty list.
    */
   public static List<SupportedBrowserInfo> createList(String[] packageNames, String[] simpleNames, String[] activityNames) {
      List<SupportedBrowserInfo> result = new ArrayList(packageNames.length);

      for(int i = 0; i < packageNames.length; ++i) {
         result.add(new SupportedBrowser(packageNames[i], simpleNames[i], activityNames[i]));
      }

      return result;
   }
}
