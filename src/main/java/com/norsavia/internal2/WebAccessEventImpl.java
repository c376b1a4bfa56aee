/*
 * Event given to a WebAccessHandler for one request: getUrl reads the source's name, and block
 * stores the given page stream on that same source object.
 */
package com.norsavia.internal2;

import com.norsavia.webfilter.WebAccessEvent;

import java.io.InputStream;

class WebAccessEventImpl implements WebAccessEvent {
   final WebAccessAdapter adapter;
   final UpdateSource pendingAccess;

   WebAccessEventImpl(WebAccessAdapter adapter, UpdateSource activeData) {
      this.adapter = adapter;
      this.pendingAccess = activeData;
   }

   public String getUrl() {
      return this.pendingAccess.getName();
   }

   public void block(InputStream blockDataStream) {
      this.pendingAccess.setStream(blockDataStream);
   }
}
