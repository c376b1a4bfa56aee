/*
 * Matches a call or message event against the rule lists in AntiSpamStorage and reports which
 * kinds of rule fired as bit flags. match scans list 0x01, list 0x02 or both, as selected by
 * filterFlags. matchItems walks one list, testing each rule's phone mask through matchesPattern
 * and its text mask as a case-insensitive substring.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.impl.AntiSpamItem;
import com.norsavia.antispam.impl.AntiSpamStorage;

import java.util.Iterator;
import java.util.Locale;

class FilterMatcher {
    private final AntiSpamStorage storage;
    private final int filterFlags;


    FilterMatcher(int filterFlags, AntiSpamStorage storage) {
        this.filterFlags = filterFlags;
        this.storage = storage;
    }


    /**
     * flags collects the bits of every matching rule in the list, while item keeps only the last
     * rule that matched.
     */
    private MatchResult matchItems(MonitorEvent event, int filterType, int phoneFlag, int textFlag, int combinedFlag) {
        int flags = 0;
        AntiSpamItem item = null;
        Iterator<AntiSpamItem> itemIterator = storage.getIterator(filterType);

        while (itemIterator.hasNext()) {
            AntiSpamItem rule = itemIterator.next();

            // Rule event-type bit 0x02 applies to BlockedCallRecord events and bit 0x01 to
            // CallBlocker events. Field bit 0x01 enables the phone mask and 0x02 the text mask.
            if ((rule.mCellEventTypes & 0x02) != 0 && (event instanceof BlockedCallRecord)) {
                BlockedCallRecord blockedCall = (BlockedCallRecord) event;
                int ruleFlags = 0;

                // A rule with both fields needs both to match and sets combinedFlag. A rule with
                // neither field set matches nothing.
                if ((rule.mCellValidFields & 0x01) != 0 && (rule.mCellValidFields & 0x02) != 0) {
                    if (matchesPattern(rule.mPhoneNumberMask, blockedCall.address) &&
                            blockedCall.number.toLowerCase(Locale.getDefault()).indexOf(rule.mTextMask.toLowerCase(Locale.getDefault())) >= 0) {
                        ruleFlags |= combinedFlag;
                        item = rule;
                    }
                } else if ((rule.mCellValidFields & 0x01) != 0 && (rule.mCellValidFields & 0x02) == 0) {
                    if (matchesPattern(rule.mPhoneNumberMask, blockedCall.address)) {
                        ruleFlags |= phoneFlag;
                        item = rule;
                    }
                } else if ((rule.mCellValidFields & 0x02) != 0 && (rule.mCellValidFields & 0x01) == 0) {
                    if (blockedCall.number.toLowerCase(Locale.getDefault()).indexOf(rule.mTextMask.toLowerCase(Locale.getDefault())) >= 0) {
                        ruleFlags |= textFlag;
                        item = rule;
                    }
                }

                flags |= ruleFlags;
            } else if ((rule.mCellEventTypes & 0x01) != 0 && (event instanceof CallBlocker)) {
                CallBlocker blockedCall = (CallBlocker) event;

                // CallBlocker events are tested only against the phone mask, so they never set
                // textFlag or combinedFlag.
                if ((rule.mCellValidFields & 0x01) != 0 && matchesPattern(rule.mPhoneNumberMask, blockedCall.address)) {
                    flags |= phoneFlag;
                    item = rule;
                }
            }
        }

        return new MatchResult(this, flags, item);
    }


    public MatchResult match(MonitorEvent event) {
        int flags = 0;
        MatchResult result = null;

        if ((filterFlags & 0x01) != 0) {
            // List 0x01 reports phone, text and both as 1, 2 and 4, and list 0x02 reports them as
            // 8, 16 and 32, so the two lists never share a bit.
            result = matchItems(event, 0x01, 1, 2, 4);
            flags |= result.matchFlags;
        }

        if ((filterFlags & 0x02) != 0) {
            result = matchItems(event, 0x02, 8, 16, 32);
            flags |= result.matchFlags;
        }

        // The returned object is the last list's result carrying the OR of both lists' flags, so
        // its matchedItem comes from list 0x02 when both are scanned. For example, a phone hit
        // only in list 0x01 gives flags 1 with matchedItem null.
        if (result != null) {
            result.matchFlags = flags;
        } else {
            result = new MatchResult(this, 0, null);
        }

        return result;
    }


    // Without wildcards, compares the last 7 characters; otherwise matches '?' and '*' masks
    private static boolean matchesPattern(String pattern, String address) {
        if (pattern == null || address == null) {
            return false;
        }

        // 63 and 42 are '?' and '*'. Without either, a mask longer than 7 characters keeps only
        // its last 7, so the mask +15551234567 matches any address ending in 1234567.
        if (pattern.indexOf(63) < 0 && pattern.indexOf(42) < 0) {
            if (pattern.length() > 7) {
                return address.endsWith(pattern.substring(pattern.length() - 7));
            } else {
                return address.endsWith(pattern);
            }
        } else {
            // The '\0' appended to both strings makes the final state reachable only when the mask
            // and the address end together.
            String phoneNumber = address + '\0';
            String maskPattern = pattern + '\0';
            int patternLength = maskPattern.length();
            boolean[] prevStates = new boolean[patternLength + 1];
            boolean[] currentStates = new boolean[patternLength + 1];
            prevStates[0] = true;

            for (int i = 0; i < phoneNumber.length(); ++i) {
                char currentDigit = phoneNumber.charAt(i);
                currentStates = new boolean[patternLength + 1];

                for (int j = 0; j < patternLength; ++j) {
                    char patternChar = maskPattern.charAt(j);

                    if (prevStates[j] && patternChar == '*') {
                        // Setting the next state within the current step lets '*' match zero
                        // characters; the inner loop reaches j + 1 afterwards and sees it.
                        prevStates[j + 1] = true;
                    }

                    if (prevStates[j] && patternChar == currentDigit) {
                        currentStates[j + 1] = true;
                    }

                    if (prevStates[j] && patternChar == '?') {
                        currentStates[j + 1] = true;
                    }

                    if (prevStates[j] && patternChar == '*') {
                        currentStates[j] = true;
                    }

                    if (prevStates[j] && patternChar == '*') {
                        currentStates[j + 1] = true;
                    }
                }

                prevStates = currentStates;
            }

            // Example: mask 1* with address 1 reaches the final slot on the '\0' step, because '*'
            // skips forward to the mask's own '\0'.
            return currentStates[patternLength];
        }
    }
}
