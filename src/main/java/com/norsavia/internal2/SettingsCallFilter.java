/*
 * Decides for each event whether to block it or let it through, based on the mode held in
 * AntiSpamStorage's settings, and reports each decision to an optional CustomFilter. handle first
 * refreshes its helpers from the current settings: a non-numeric checker, a contacts checker and a
 * FilterMatcher are each kept or dropped, and a missing helper skips its check. Blocking calls
 * event.handle(true), accepting calls event.markReady(), and the boolean returned is the event's
 * isReady state afterwards. Events that pass unmatched through mode 3 go to the
 * UnlistedEventListener if one is set.
 */
package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.antispam.CallFilterEvent;
import com.norsavia.antispam.CustomFilter;
import com.norsavia.antispam.impl.AntiSpamStorage;
import com.norsavia.antispam.impl.SdkAntispamSettings;

final class SettingsCallFilter implements CallFilter {
    private final CustomFilter customFilter;
    private final AntiSpamStorage storage;
    protected final Context context;

    /**
     * These helpers are null whenever the matching setting is off, and handle treats null as a
     * check that never fires.
     */
    private NonNumericChecker nonNumericChecker;
    private ContactsChecker contactsChecker;
    private FilterMatcher matcher;

    private UnlistedEventListener listener;


    public SettingsCallFilter(Context context, AntiSpamStorage storage, CustomFilter customFilter) {
        this.storage = storage;
        this.context = context;
        this.customFilter = customFilter;
    }


    /**
     * Settings are refreshed here too, so the helpers exist before the first event arrives.
     */
    public void setListener(UnlistedEventListener listener) {
        this.listener = listener;
        refreshSettings();
    }


    @Override
    public synchronized boolean handle(MonitorEvent event) {
        // Events with callType 2 or retryCount 2 are passed over before settings are read, and
        // false is returned without touching the event.
        if (event instanceof BlockedCallRecord && ((BlockedCallRecord) event).callType == 2) {
            return false;
        }

        if (event instanceof CallBlocker && ((CallBlocker) event).retryCount == 2) {
            return false;
        }

        // Refreshing on every call picks up settings changes. The matcher is rebuilt each time, so
        // it always uses the current mode bits.
        refreshSettings();

        switch (storage.getSettings().getBlackWhiteFlags()) {
            // Mode 1 blocks non-numeric addresses first, then any list 0x01 hit (bits 1, 2 and 4).
            // Only list 0x01 is scanned, because the matcher's filter flags equal the mode.
            case 1:
                if (nonNumericChecker != null && (nonNumericChecker.checkNumeric(event) & 1) != 0) {
                    event.handle(true);

                    if (customFilter != null) {
                        CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                        // A non-numeric block has no rule, so onBlackList receives a null item.
                        customFilter.onBlackList(null, callFilterEvent, event.getOrigin());
                        customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                    }
                    break;
                }
                if (matcher != null) {
                    MatchResult result = matcher.match(event);
                    int matchFlags = result.matchFlags;
                    if ((matchFlags & 4) != 0 || (matchFlags & 1) != 0 || (matchFlags & 2) != 0) {
                        event.handle(true);

                        if (customFilter != null) {
                            CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                            customFilter.onBlackList(FilterItemConverter.toCallFilterItem(result.matchedItem), callFilterEvent, event.getOrigin());
                            customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                        }
                    }
                }
                break;
            // Mode 2 accepts contacts and list 0x02 hits (bits 8, 16 and 32) and blocks everything
            // else.
            case 2:
                if (contactsChecker != null && (contactsChecker.checkContacts(event) & 8) != 0) {
                    event.markReady();

                    if (customFilter != null) {
                        customFilter.onWhiteList(null, CallFilterEventConverter.convert(event), event.getOrigin());
                    }
                    break;
                }
                if (matcher != null) {
                    MatchResult result = matcher.match(event);
                    int matchFlags = result.matchFlags;
                    if ((matchFlags & 0x20) != 0 || (matchFlags & 0x08) != 0 || (matchFlags & 0x10) != 0) {
                        event.markReady();

                        if (customFilter != null) {
                            customFilter.onWhiteList(FilterItemConverter.toCallFilterItem(result.matchedItem), CallFilterEventConverter.convert(event), event.getOrigin());
                        }
                        break;
                    }
                }
                if (matcher != null || contactsChecker != null) {
                    event.handle(true);

                    if (customFilter != null) {
                        CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                        customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                    }
                }
                break;
            // Mode 3 scans both lists and checks in a fixed priority: combined 4, combined 0x20,
            // non-numeric, phone 1, phone 8, contacts, text 2, text 0x10. Example: flags 1 | 0x10
            // blocks on the phone rule, because bit 1 is tested before 0x10.
            case 3:
                if (matcher != null) {
                    MatchResult result = matcher.match(event);
                    int matchFlags = result.matchFlags;
                    if ((matchFlags & 4) != 0) {
                        event.handle(true);

                        if (customFilter != null) {
                            CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                            customFilter.onBlackList(FilterItemConverter.toCallFilterItem(result.matchedItem), callFilterEvent, event.getOrigin());
                            customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                        }
                        break;
                    }
                    if ((matchFlags & 0x20) != 0) {
                        event.markReady();

                        if (customFilter != null) {
                            customFilter.onWhiteList(FilterItemConverter.toCallFilterItem(result.matchedItem), CallFilterEventConverter.convert(event), event.getOrigin());
                        }
                        break;
                    }
                    if (nonNumericChecker != null && (nonNumericChecker.checkNumeric(event) & 1) != 0) {
                        event.handle(true);

                        if (customFilter != null) {
                            CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                            customFilter.onBlackList(null, callFilterEvent, event.getOrigin());
                            customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                        }
                        break;
                    }
                    if ((matchFlags & 1) != 0) {
                        event.handle(true);

                        if (customFilter != null) {
                            CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                            customFilter.onBlackList(FilterItemConverter.toCallFilterItem(result.matchedItem), callFilterEvent, event.getOrigin());
                            customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                        }
                        break;
                    }
                    if ((matchFlags & 8) != 0) {
                        event.markReady();

                        if (customFilter != null) {
                            customFilter.onWhiteList(FilterItemConverter.toCallFilterItem(result.matchedItem), CallFilterEventConverter.convert(event), event.getOrigin());
                        }
                        break;
                    }
                    if (contactsChecker != null && (contactsChecker.checkContacts(event) & 8) != 0) {
                        event.markReady();

                        if (customFilter != null) {
                            customFilter.onWhiteList(null, CallFilterEventConverter.convert(event), event.getOrigin());
                        }
                        break;
                    }
                    if ((matchFlags & 2) != 0) {
                        event.handle(true);

                        if (customFilter != null) {
                            CallFilterEvent callFilterEvent = CallFilterEventConverter.convert(event);
                            customFilter.onBlackList(FilterItemConverter.toCallFilterItem(result.matchedItem), callFilterEvent, event.getOrigin());
                            customFilter.onEventBlocked(callFilterEvent, event.getOrigin());
                        }
                        break;
                    }
                    if ((matchFlags & 0x10) != 0) {
                        event.markReady();

                        if (customFilter != null) {
                            customFilter.onWhiteList(FilterItemConverter.toCallFilterItem(result.matchedItem), CallFilterEventConverter.convert(event), event.getOrigin());
                        }
                        break;
                    }
                }
                // An event that reaches this point triggered no rule or checker, so it goes to the
                // listener together with customFilter.
                if (listener != null) {
                    listener.processRecord(event, customFilter);
                }
                break;
            default:
                break;
        }

        return event.isReady();
    }


    private void refreshSettings() {
        SdkAntispamSettings settings = storage.getSettings();

        // The non-numeric checker instance is reused while the setting is enabled and is created
        // only when missing.
        if (!settings.blockNonNumeric()) {
            nonNumericChecker = null;
        } else if (nonNumericChecker == null) {
            nonNumericChecker = new NonNumericChecker();
        }

        if (!settings.checkContacts()) {
            contactsChecker = null;
        } else if ((settings.getBlackWhiteFlags() & 2) != 0 && contactsChecker == null) {
            contactsChecker = new ContactsChecker(context);
        }

        // Example: mode 3 builds a matcher scanning lists 0x01 and 0x02, while mode 0 leaves no
        // matcher.
        if (settings.getBlackWhiteFlags() != 0) {
            matcher = new FilterMatcher(settings.getBlackWhiteFlags(), storage);
        } else {
            matcher = null;
        }
    }


    @Override
    public int getPriority() {
        return 0;
    }
}
