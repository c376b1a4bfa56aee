/*
 * Plain holder for the category mask, extended categories and extended flag that the controller
 * reads at startup.
 */
package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategoryExt;

import java.util.Set;

public final class FilterSnapshot {
   long categoryMask;
   Set<UrlCategoryExt> extendedCategories;
   boolean extendedEnabled;
}
