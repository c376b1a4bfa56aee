/*
 * Watches accessibility events to collect text typed or selected in apps that have a RuleSet in
 * the controller. When a window change or scroll in such an app matches a BrowserInfo, it hands
 * the newest buffered text, and sometimes the one before it, to a background URL check. Text
 * events fill collectedTexts and window events drain it, while lastClassName carries the previous
 * window class into the next match.
 */
package com.norsavia.internal2;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessibilityEventHandler implements AccessibilityEventListener {
    final WebFilter controller;
    /**
     * Texts gathered from text events since the last matching window event; processPendingTexts
     * reads only the last two and then empties it.
     */
    private ArrayList<String> collectedTexts;
    private String lastClassName;
    /**
     * Single worker thread, so queued URL checks run in submission order and never alongside each
     * other.
     */
    private ExecutorService executor;
    private static final byte[] encodedTable = {50, 9, 100, -86, -1, -5, 9, -2, 2, -2, 2, -3,
            -9};
    private static int seed = 37;

    public AccessibilityEventHandler(WebFilter webFilter) {
        this.controller = webFilter;
        this.collectedTexts = new ArrayList();
        this.lastClassName = "";
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (this.controller.isActive()) {
            CharSequence packageName = accessibilityEvent.getPackageName();
            CharSequence className = accessibilityEvent.getClassName();
            String eventText = AccessibilityHelper.getEventText(accessibilityEvent);
            int eventType = accessibilityEvent.getEventType();
            if (packageName != null && className != null) {
                String packageNameText = packageName.toString();
                RuleSet appData;
                switch (eventType) {
                    // Platform event types 16 and 8192 are view text changed and text selection
                    // changed; their text goes to the app's RuleSet, which decides what enters
                    // collectedTexts.
                    case 16:
                    case 8192:
                        appData = (RuleSet) this.controller.appEntries.get(packageNameText);
                        if (appData != null) {
                            appData.addSanitized(this.collectedTexts, eventText);
                        }
                        return;
                    // Types 2048 and 4096 are window content changed and view scrolled; these are
                    // where buffered text is acted on.
                    case 2048:
                    case 4096:
                        String classNameText = className.toString();
                        appData = (RuleSet) this.controller.appEntries.get(packageNameText);
                        if (appData != null) {
                            if (!appData.hasVersionFilter()) {
                                this.controller.updateAppVersion(packageNameText);
                            }
                            BrowserInfo match = appData.match(classNameText, this.lastClassName);
                            if (match != null) {
                                processPendingTexts(packageNameText, match, appData.isEnabled());
                            }
                            // Updated after the match so the next event compares against this one;
                            // packages without a RuleSet leave it unchanged.
                            this.lastClassName = classNameText;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void processPendingTexts(CharSequence packageName, BrowserInfo browserInfo, boolean includePrevious) {
        if (this.collectedTexts.size() > 0) {
            ArrayList<String> candidates = new ArrayList<>();
            String lastText = this.collectedTexts.get(this.collectedTexts.size() - 1);
            candidates.add(lastText);
            // The previous text is added only when it contains the last one: with a buffer ending
            // "news.example.org", "news" the candidates are "news" then "news.example.org".
            if (includePrevious && this.collectedTexts.size() > 1) {
                String previousText = this.collectedTexts.get(this.collectedTexts.size() - 2);
                if (previousText.contains(lastText)) {
                    candidates.add(previousText);
                }
            }
            // Cleared before any task is queued, so every window match consumes the buffer whether
            // or not a URL is found.
            this.collectedTexts.clear();
            for (String str : candidates) {
                if (AccessibilityHelper.isBrowserUrl(str)) {
                    int key = encodedTable[4] + 1;
                    if (!str.contains(decodeString(key, key, key).intern()) && !TextUtils.isEmpty(packageName)) {
                        this.executor.execute(new UrlNavigationTask(this, str, browserInfo));
                    }
                }
            }
        }
    }

    // Decodes a string from the delta-encoded table.
    private static String decodeString(int start, int size, int offset) {
        // The output has 3*size+10 characters; the first is 49-2*start, and each following one is
        // the previous minus the next table byte, read from index 4*offset+4 onward, with each
        // char's high byte zero.
        int index = 4 * offset;
        index += 4;
        int pos = 0;
        int length = 3 * size;
        length += 10;
        int value = 49 - 2 * start;
        byte[] table = encodedTable;
        byte[] out = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (pos++ == last) {
                    return new String(out, 0);
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + -delta;
            emit = true;
        }
    }
}
