/*
 * Carries the OR of matched rule flags and the last matched item out of FilterMatcher. matchFlags
 * is public and mutable because match overwrites it with the flags from both lists.
 */
package com.norsavia.internal2;

import com.norsavia.antispam.impl.AntiSpamItem;

public class MatchResult {
    final FilterMatcher matcher;
    public int matchFlags;
    public AntiSpamItem matchedItem;


    public MatchResult(FilterMatcher matcher, int matchFlags, AntiSpamItem matchedItem) {
        this.matcher = matcher;
        this.matchFlags = matchFlags;
        this.matchedItem = matchedItem;
    }
}
