/*
 * Adapts a client's WebAccessHandler to the internal UrlHandler callback: each request is wrapped
 * in a new WebAccessEventImpl and handed straight to the handler.
 */
package com.norsavia.internal2;

import com.norsavia.webfilter.WebAccessEvent;
import com.norsavia.webfilter.WebAccessHandler;

class WebAccessAdapter implements UrlHandler {
   final WebAccessHandler handler;
   final WebFilterController controller;

   WebAccessAdapter(WebFilterController wfc, WebAccessHandler wHandler) {
      this.controller = wfc;
      this.handler = wHandler;
   }

   public void onRequest(UpdateSource activeData) {
      // A fresh event per request ties the handler's block call to this request's UpdateSource.
      WebAccessEvent event = new WebAccessEventImpl(this, activeData);
      this.handler.onWebAccess(event);
   }
}
