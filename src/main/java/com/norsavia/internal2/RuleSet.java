package com.norsavia.internal2;

import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed rules for one entry of the JSON database. Exact rules are checked against a version
 * filter, fallback rules against both page and URL, and replacements are applied to URLs.
 * Everything is fixed at parse time except the version filter.
 */
public final class RuleSet {
    private final VersionedRule[] exactRules;
    private final String label;
    private final boolean enabled;
    private final VersionedRule[] fallbackRules;
    private final Replacement[] replacements;
    private final String name;
    private VersionString versionFilter;

    private RuleSet(final String label, final VersionedRule[] exactRules, final VersionedRule[] fallbackRules,
                    final Replacement[] replacements, final String name, final boolean enabled) {
        this.label = label;
        this.replacements = replacements;
        this.fallbackRules = fallbackRules;
        this.exactRules = exactRules;
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Builds one RuleSet per element of the top-level array, keyed by its name. A missing key or
     * wrong type throws JSONException and aborts the whole parse. A later element with a duplicate
     * name replaces the earlier one. An empty array gives an empty map.
     */
    public static Map<String, RuleSet> parseAll(final JSONObject jsonObject) throws JSONException {
        final Map<String, RuleSet> ruleSets = new HashMap<String, RuleSet>();
        final JSONArray rulesArray = jsonObject.getJSONArray(new StringBuilder(decode(-encoded[28],encoded[106],encoded[5])).toString().intern()
);
        for (int k = 0; k < rulesArray.length(); k++) {
            final JSONObject rules = rulesArray.getJSONObject(k);
            final String ruleName = rules.getString(new StringBuilder(decode(encoded[121],encoded[106],encoded[1])).toString().intern());
            final String friendlyName = rules.getString(new StringBuilder(decode(encoded[33],encoded[10],encoded[106])).toString().intern());
            final boolean enabled = rules.getBoolean(new StringBuilder(decode(-1 + encoded[165],encoded[1],encoded[106])).toString().intern());
            final JSONArray exactRulesArray = rules.getJSONArray(new StringBuilder(decode(50,encoded[1],-encoded[2])).toString().intern());
            // Sized from the JSON array, so an empty array gives no exact rules. match() treats
            // that case as an unconditional match.
            final VersionedRule[] exactRules = new VersionedRule[exactRulesArray.length()];
            for (int i = 0; i < exactRulesArray.length(); i++) {
                // Each object supplies keyword, min and max version text, and min and max SDK
                // values, in constructor order. Fallback rules use the same keys. Version text is
                // stored unparsed, so a non-numeric segment fails only later, inside
                // compareVersion.
                exactRules[i] = new VersionedRule(
                        exactRulesArray.getJSONObject(i).getString(new StringBuilder(decode(-encoded[17],encoded[1],encoded[27])).toString().intern()),
                        new VersionString(
                                exactRulesArray
                                        .getJSONObject(i)
                                        .getString(
                                                new StringBuilder(decode(112,encoded[106],encoded[6])).toString().intern())),
                        new VersionString(exactRulesArray.getJSONObject(i).getString(
                                new StringBuilder(decode(80,encoded[106],encoded[6])).toString().intern())),
                        exactRulesArray
                                .getJSONObject(i)
                                .getLong(
                                        new StringBuilder(decode(0x178 & ignoredCode,encoded[10],encoded[6])).toString().intern()),
                        exactRulesArray
                                .getJSONObject(i)
                                .getLong(
                                        new StringBuilder(decode(137,encoded[10],encoded[6])).toString().intern()));
            }
            final JSONArray fallbackRulesArray = rules.getJSONArray(new StringBuilder(decode(154,encoded[155]+1,encoded[33])).toString().intern()
);
            final VersionedRule[] fallbackRules = new VersionedRule[fallbackRulesArray.length()];
            for (int i = 0; i < fallbackRulesArray.length(); i++) {
                fallbackRules[i] = new VersionedRule(
                        fallbackRulesArray.getJSONObject(i).getString(new StringBuilder(decode(-encoded[17],encoded[1],encoded[27])).toString().intern()
)
,
                        new VersionString(fallbackRulesArray.getJSONObject(i).getString(
                                new StringBuilder(decode(112,encoded[106],encoded[6])).toString().intern())),
                        new VersionString(fallbackRulesArray
                                .getJSONObject(i)
                                .getString(
                                        new StringBuilder(decode(80,encoded[106],encoded[6]))
                                        .toString()
                                        .intern())),
                        fallbackRulesArray
                                .getJSONObject(i)
                                .getLong(
                                        new StringBuilder(decode(0x178 & ignoredCode,encoded[10],encoded[6])).toString().intern()),
                        fallbackRulesArray
                                .getJSONObject(i)
                                .getLong(
                                        new StringBuilder(decode(137,encoded[10],encoded[6])).toString().intern()));
            }
            final JSONArray replacementsArray = rules.getJSONArray(
                    new StringBuilder(decode(63,encoded[155],encoded[26])).toString().intern());
            final Replacement[] replacements = new Replacement[replacementsArray.length()];
            for (int i = 0; i < replacementsArray.length(); i++) {
                replacements[i] = new Replacement(
                        replacementsArray.getJSONObject(i).getString(
                                new StringBuilder(decode(121,encoded[155],-encoded[2])).toString().intern()),
                        replacementsArray.getJSONObject(i).getString(
                                new StringBuilder(decode(encoded[22],encoded[155],-encoded[2])).toString().intern()));
            }
            // The map key doubles as the label; the second string is stored as the name.
            ruleSets.put(ruleName, new RuleSet(ruleName, exactRules, fallbackRules, replacements, friendlyName, enabled));
        }
        return ruleSets;
    }

    /**
     * Until a filter is set, match() skips the exact rules and only fallback rules can match.
     */
    public void setVersionFilter(final VersionString versionFilter) {
        this.versionFilter = versionFilter;
    }

    public boolean hasVersionFilter() {
        return versionFilter != null;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Adds url after applying every replacement in order. URLs shorter than three characters are
     * dropped, and url must not be null. Duplicates are suppressed only against the last entry, so
     * A, B, A keeps all three. The list must be mutable.
     */
    public void addSanitized(final List<String> urls, final String url) {
        String sanitizedUrl = url;
        if (sanitizedUrl.length() < 3) {
            return;
        }
        for (final Replacement r : this.replacements) {
            // Plain literal replacement, not a regular expression.
            sanitizedUrl = sanitizedUrl.replace(r.pattern, r.replacement);
            // This regex pass runs after each replacement, not once at the end. A later
            // replacement therefore sees text already stripped by earlier passes.
            sanitizedUrl = sanitizedUrl.replaceAll(
                    new StringBuilder(decode(0x150 & ignoredCode,encoded[33],-encoded[28])).toString().intern(), "");
        }
        if (urls.isEmpty()) {
            urls.add(sanitizedUrl);
        } else {
            final String prevUrl = urls.get(urls.size() - 1);
            if (!prevUrl.equals(sanitizedUrl)) {
                urls.add(sanitizedUrl);
            }
        }
    }

    /**
     * Returns a BrowserInfo carrying label and name on a match, and null otherwise. With no exact
     * rules every page matches, without looking at html or url.
     */
    public BrowserInfo match(final String html, final String url) {
        if (this.exactRules.length == 0) {
            return new BrowserInfo(this.label, this.name, null, 0, "");
        }
        if (this.versionFilter != null) {
            for (final VersionedRule rule : this.exactRules) {
                if (rule.minSdk < Build.VERSION.SDK_INT || rule.maxSdk > Build.VERSION.SDK_INT) {
                    continue;
                }
                // Both version bounds must hold, and the keyword is a plain substring of the page.
                // The first passing rule in array order wins.
                if (this.versionFilter.isInRange(rule.minVersion, rule.maxVersion)
                    && html.contains(rule.keyword)) {
                    return new BrowserInfo(this.label, this.name, null, 0, "");
                }
            }
        }
        // A fallback keyword must occur in both the page and the URL. Fallbacks are also tried
        // when no version filter is set.
        for (final VersionedRule rule : this.fallbackRules) {
            if (html.contains(rule.keyword)
                && url.contains(rule.keyword)
                && rule.minSdk >= Build.VERSION.SDK_INT
                && rule.maxSdk <= Build.VERSION.SDK_INT) {
                return new BrowserInfo(this.label, this.name, null, 0, "");
            }
        }
        return null;
    }

    private static final byte encoded[] =
             new byte[]{
                     (byte)118, (byte)7, (byte)-8, (byte)-62, (byte)2, (byte)10,
                    (byte)1, (byte)-7, (byte)2, (byte)-4, (byte)5, (byte)31,
                    (byte)-42, (byte)10, (byte)-19, (byte)-1, (byte)36, (byte)-20,
                    (byte)-13, (byte)7, (byte)-15, (byte)-14, (byte)9, (byte)-15,
                    (byte)2, (byte)5, (byte)4, (byte)13, (byte)-16, (byte)-14,
                    (byte)-2, (byte)9, (byte)-7, (byte)0, (byte)32, (byte)-29,
                    (byte)-6, (byte)12, (byte)-12, (byte)3, (byte)10, (byte)-3,
                    (byte)-3, (byte)21, (byte)-30, (byte)7, (byte)-17, (byte)2,
                    (byte)-9, (byte)3, (byte)13, (byte)-14, (byte)27, (byte)-16,
                    (byte)-14, (byte)-2, (byte)9, (byte)-7, (byte)0, (byte)32,
                    (byte)-21, (byte)-24, (byte)-14, (byte)9, (byte)-15, (byte)2,
                    (byte)5, (byte)4, (byte)13, (byte)-16, (byte)-14, (byte)-2,
                    (byte)9, (byte)-7, (byte)0, (byte)32, (byte)-21, (byte)-24,
                    (byte)-17, (byte)2, (byte)-9, (byte)3, (byte)13, (byte)-14,
                    (byte)27, (byte)-16, (byte)-14, (byte)-2, (byte)9, (byte)-7,
                    (byte)0, (byte)32, (byte)-29, (byte)-6, (byte)-24, (byte)12,
                    (byte)-12, (byte)3, (byte)10, (byte)-3, (byte)-3, (byte)15,
                    (byte)-30, (byte)5, (byte)40, (byte)-38, (byte)6, (byte)-18,
                    (byte)-10, (byte)10, (byte)-19, (byte)-1, (byte)36, (byte)-20,
                    (byte)-13, (byte)7, (byte)-15, (byte)-6, (byte)2, (byte)1,
                    (byte)-9, (byte)30, (byte)-22, (byte)-19, (byte)-2, (byte)31,
                    (byte)-36, (byte)7, (byte)-17, (byte)2, (byte)-9, (byte)3,
                    (byte)13, (byte)-14, (byte)35, (byte)-20, (byte)-13, (byte)7,
                    (byte)-10, (byte)10, (byte)-19, (byte)-1, (byte)-17, (byte)2,
                    (byte)-9, (byte)3, (byte)13, (byte)-14, (byte)-2, (byte)12,
                    (byte)-12, (byte)3, (byte)10, (byte)-3, (byte)-3, (byte)22,
                    (byte)-24, (byte)-19, (byte)-3, (byte)-18, (byte)10, (byte)-14,
                    (byte)12, (byte)-12, (byte)-6, (byte)42, (byte)-20, (byte)-13,
                    (byte)7
            };
    private static int ignoredCode = 231;

    // Decodes an obfuscated string constant from encoded.
    private static String decode(int p, int q, int r) {
        final byte data[] = encoded;
        int value = 92 + q;
        final int length = 18 - r;
        int index = 157 - p;
        final byte result[] = new byte[length];
        int pos = 0;
        while (true) {
            index++;
            result[pos] = (byte)value;
            if (pos++ == length - 1) {
                return new String(result, 0x0).intern();
            }
            value = value - data[index] - 1;
        }
    }
}
