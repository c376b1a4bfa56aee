/*
 * Connects the URL filter component to an AdvancedUrlFilterHandler when it needs a block page. The
 * controller wraps such a handler in this adapter, and getBlockPageData turns the component's
 * UrlInfo into a PageInfo before asking that handler for the page stream.
 */
package com.norsavia.internal2;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.norsavia.webfilter.AdvancedUrlFilterHandler;
import com.norsavia.webfilter.PageInfo;

import java.io.InputStream;

class AdvancedUrlFilterAdapter implements UrlFilterHandler {
   final UrlFilterHandler delegate;
   final WebFilterController controller;

   AdvancedUrlFilterAdapter(WebFilterController wfc, UrlFilterHandler ufHandler) {
      this.controller = wfc;
      this.delegate = ufHandler;
   }

   public InputStream getBlockPageData(String url, UrlInfo info) {
      // The bit mask in mCategories is expanded into an array, because PageInfo carries categories
      // as an array rather than as a mask.
      UrlCategory[] categories = UrlCategory.getCategoriesArrayByMask(info.mCategories);
      PageInfo cloneInfo = new PageInfo();
      cloneInfo.mVerdict = info.mVerdict;
      cloneInfo.mCategories = categories;
      cloneInfo.mCategoryExt = info.mCategoriesExt;
      // The cast holds because wrapUrlFilterHandler builds this adapter only for
      // AdvancedUrlFilterHandler instances.
      InputStream result = ((AdvancedUrlFilterHandler)this.delegate).getBlockPageData(url, cloneInfo);
      return result;
   }
}
