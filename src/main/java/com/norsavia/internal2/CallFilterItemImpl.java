/*
 * Mutable holder for one call-filter rule: an event type, a body-text mask, a phone-number mask
 * and a filter type, read through the CallFilterItem getters and changed with plain setters. An
 * item is built empty, from the three rule values, or by copying another CallFilterItem.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.CallFilterItem;

public class CallFilterItemImpl implements CallFilterItem {
    private int eventType;
    private String bodyTextMask;
    private String phoneNumberMask;
    private int filterType;


    public CallFilterItemImpl(){}

    public CallFilterItemImpl( int eventType, String bodyTextMask, String phoneNumberMask) {
        this.eventType = eventType;
        this.bodyTextMask = bodyTextMask;
        this.phoneNumberMask = phoneNumberMask;
    }

    /**
     * Copies the event type and both masks from another item. The filter type is not copied and
     * stays 0 until setFilterType is called, as with every constructor.
     */
    public CallFilterItemImpl (CallFilterItem rightItem) {
        bodyTextMask = rightItem.getBodyTextMask();
        phoneNumberMask = rightItem.getPhoneNumberMask();
        eventType = rightItem.getEventType();
    }

    @Override
    public String getBodyTextMask() {
        return bodyTextMask;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    @Override
    public String getPhoneNumberMask() {
        return phoneNumberMask;
    }

    public void setBodyTextMask(String bodyTextMask) {
        this.bodyTextMask = bodyTextMask;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setPhoneNumberMask(String phoneNumberMask) {
        this.phoneNumberMask = phoneNumberMask;
    }

    @Override
    public int getFilterType() { return filterType; }

    public void setFilterType(final int filterType) {
        this.filterType = filterType;
    }
}
