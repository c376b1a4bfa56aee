package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlCategoryExt;
import com.dorrarex.components.urlfilter.ExclusionList;
import com.dorrarex.components.urlfilter.UrlFilterHandler;
import com.dorrarex.components.webfilter.ProxySettings;
import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.FileStateStorage;
import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.webfilter.SupportedBrowserInfo;
import com.norsavia.webfilter.WebAccessHandler;
import com.norsavia.webfilter.WebFilterMode;
import com.norsavia.webfilter.WebFilterSupportedBrowsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The web filter as its controller runs it, built just behind the controller's licence check: the
 * loopback proxy's block page, exclusions, the browsers' history and accessibility paths, power
 * save. The cloud stand-in answers from url_categories.txt. The names the code hides (the block
 * page's token marker, the rules file and its keys) are not used: the browser's rules are
 * installed on the filter as its loader would leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFilterControllerTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String BLOCKED = "http://blocked.test/phish-marker";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger upstreamHits = new AtomicInteger();
    private final List<String> blockPagesAsked = new ArrayList<>();
    private ServerSocket upstream;
    private File dir;
    private int port;
    private WebFilterController controller;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        File dataDir = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("phish-marker 2 " + UrlCategory.Phishing.getMask() + "\n");
        }
        // Process singletons: begin as a new process would, on this test's application.
        ReflectionHelpers.setStaticField(ProxySettings.class, "instance", null);
        ReflectionHelpers.setStaticField(ExclusionList.class, "INSTANCE", null);
        ExclusionList.getInstance(app).clear();
        ReflectionHelpers.setStaticField(AccessibilityEventDispatcher.class, "instance", null);
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
            port = probe.getLocalPort();
        }
        dir = Files.createTempDirectory("webfilter").toFile();
        controller = newController(new FileStateStorage(new File(dir, "categories")),
                new FileStateStorage(new File(dir, "power")), (UrlFilterHandler) (url, info) -> {
                    blockPagesAsked.add(url);
                    return new ByteArrayInputStream(("<p>blocked " + url + "</p>")
                            .getBytes(Charset.defaultCharset()));
                });
    }

    @After
    public void tearDown() throws IOException {
        controller.enable(false);
        if (upstream != null) {
            upstream.close();
        }
    }

    @Test
    public void supportedBrowsersAreTheListedOnesWithTheirNamesAndActivities() {
        Map<WebFilterMode, List<SupportedBrowserInfo>> map = WebFilterSupportedBrowsers.getSupportedBrowsers();
        List<SupportedBrowserInfo> bookmarks = map.get(WebFilterMode.Bookmarks);
        List<SupportedBrowserInfo> all = map.get(WebFilterMode.Accessibility);
        assertEquals(BrowserInfo.knownBrowsers.length, bookmarks.size());
        assertEquals(BrowserInfo.knownBrowsers.length + BrowserInfo.otherBrowsers.length, all.size());
        for (int i = 0; i < all.size(); i++) {
            BrowserInfo browser = i < BrowserInfo.knownBrowsers.length ? BrowserInfo.knownBrowsers[i]
                    : BrowserInfo.otherBrowsers[i - BrowserInfo.knownBrowsers.length];
            assertEquals(browser.packageFragment, all.get(i).getPackageName());
            assertEquals(browser.historyColumn, all.get(i).getSimpleName());
            assertEquals(browser.authority, all.get(i).getActivityName());
        }
    }

    @Test
    public void proxyAnswersListedPhishingUrlWithTheBlockPageAndRelaysOthers() throws Exception {
        controller.setCategoryEnabled(UrlCategory.Phishing);
        controller.enable(true);
        assertTrue(controller.isEnabled());
        int q = startUpstream();
        String blocked = get("http://localhost:" + q + "/phish-marker");
        assertTrue(blocked, blocked.endsWith("<p>blocked http://localhost:" + q + "/phish-marker</p>"));
        assertEquals(0, upstreamHits.get());
        assertTrue(get("http://localhost:" + q + "/ok").endsWith("upstream-ok"));
        assertEquals(1, upstreamHits.get());
    }

    @Test
    public void hostsWebAccessHandlerBlocksThroughItsEvent() throws Exception {
        List<String> seen = new ArrayList<>();
        controller = newController(new FileStateStorage(new File(dir, "categories")),
                new FileStateStorage(new File(dir, "power")), (WebAccessHandler) event -> {
                    seen.add(event.getUrl());
                    if (event.getUrl().endsWith("/bad")) {
                        event.block(new ByteArrayInputStream("host page".getBytes(Charset.defaultCharset())));
                    }
                });
        controller.enable(true);
        int q = startUpstream();
        assertTrue(get("http://localhost:" + q + "/bad").endsWith("host page"));
        assertTrue(get("http://localhost:" + q + "/good").endsWith("upstream-ok"));
        assertEquals(List.of("http://localhost:" + q + "/bad", "http://localhost:" + q + "/good"), seen);
        assertEquals(1, upstreamHits.get());
    }

    @Test
    public void blockPageKeepsItsLines() throws Exception {
        String page = "<script>// note\ngo()</script>";
        controller = newController(new FileStateStorage(new File(dir, "categories")),
                new FileStateStorage(new File(dir, "power")), (WebAccessHandler) event ->
                        event.block(new ByteArrayInputStream(page.getBytes(Charset.defaultCharset()))));
        controller.enable(true);
        assertTrue(get("http://localhost:" + startUpstream() + "/bad").endsWith(page));
    }

    @Test
    public void statusIsOkWhileListeningOffAfterADisableAndAnErrorWhenThePortIsTaken() throws Exception {
        LocalStatusStore status = SdkCore.getInstance().getConfig();
        controller.enable(true);
        assertTrue(get("http://localhost:" + startUpstream() + "/ok").endsWith("upstream-ok"));
        assertEquals(ComponentStatus.OK, status.getWebfilterStatus());
        controller.enable(false);
        assertEquals(ComponentStatus.Off, status.getWebfilterStatus());
        // Told, since the filter's own start may report OK again after the listener's error.
        List<ComponentStatus> told = new CopyOnWriteArrayList<>();
        status.setObserver(s -> told.add(s.getWebfilterStatus()));
        try (ServerSocket taken = new ServerSocket(port)) {
            controller.enable(true);
            for (int i = 0; i < 500 && !told.contains(ComponentStatus.SocketListeningError); i++) {
                Thread.sleep(10);
            }
        } finally {
            status.setObserver(null);
        }
        assertTrue(told.toString(), told.contains(ComponentStatus.SocketListeningError));
    }

    @Test
    public void savedCategoriesAreWhatTheNextControllerStartsWith() throws Exception {
        controller.setCategoriesEnabled(new UrlCategory[]{UrlCategory.Phishing, UrlCategory.Malware});
        controller.setCategoryDisabled(UrlCategory.Malware);
        controller.setCategoryEnabled(UrlCategoryExt.Malware);
        controller.enableExtendedCategories(true);
        controller.saveCategories();
        WebFilterController next = newController(new FileStateStorage(new File(dir, "categories")),
                new FileStateStorage(new File(dir, "power")), null);
        assertEquals(Set.of(UrlCategory.Phishing), next.getEnabledCategories());
        assertEquals(Set.of(UrlCategoryExt.Malware), next.getEnabledCategoriesExt());
        assertTrue(next.isExtendedCategoriesEnabled());
    }

    @Test
    public void excludedUrlIsRelayedAndExclusionsAreReadBack() throws Exception {
        controller.setCategoryEnabled(UrlCategory.Phishing);
        controller.enable(true);
        int q = startUpstream();
        controller.addExclusion("http://localhost:" + q + "/phish-marker");
        assertTrue(get("http://localhost:" + q + "/phish-marker").endsWith("upstream-ok"));
        assertTrue(blockPagesAsked.isEmpty());
        controller.saveExclusions();
        ReflectionHelpers.setStaticField(ExclusionList.class, "INSTANCE", null);
        WebFilterController again = newController(new FileStateStorage(new File(dir, "categories")),
                new FileStateStorage(new File(dir, "power")), null);
        assertEquals(1, again.getExclusionsCount());
        assertEquals("http://localhost:" + q + "/phish-marker", again.getExclusion(0));
    }

    @Test
    public void blockedUrlInBrowserHistoryOpensTheBlockPageAndLeavesTheHistory() throws Exception {
        BrowserInfo browser = BrowserInfo.knownBrowsers[0];
        install(browser.packageFragment);
        HistoryProvider history = Robolectric.setupContentProvider(HistoryProvider.class,
                browser.contentUri.getAuthority());
        controller.setCategoryEnabled(UrlCategory.Phishing);
        controller.enable(true);
        history.rows.add(new Object[]{BLOCKED, System.currentTimeMillis(), 7L});
        app.getContentResolver().notifyChange(browser.contentUri, null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://"));
        assertEquals(browser.packageFragment, opened.getComponent().getPackageName());
        assertEquals(List.of(BLOCKED), blockPagesAsked);
        assertTrue(history.rows.isEmpty());
        assertTrue(get(opened.getDataString()).endsWith("<p>blocked " + BLOCKED + "</p>"));
    }

    @Test
    public void blockedUrlTypedInListedBrowserOpensTheBlockPage() throws Exception {
        String browser = "org.example.browser";
        install(browser);
        // The browser's rules as RuleSet.parseAll builds them: no exact, fallback or replacement rules.
        ((WebFilter) ReflectionHelpers.getField(controller, "proxyController")).appEntries = Map.of(browser,
                ReflectionHelpers.callConstructor(RuleSet.class, ClassParameter.from(String.class, browser),
                        ClassParameter.from(VersionedRule[].class, new VersionedRule[0]),
                        ClassParameter.from(VersionedRule[].class, new VersionedRule[0]),
                        ClassParameter.from(Replacement[].class, new Replacement[0]),
                        ClassParameter.from(String.class, "Example"), ClassParameter.from(boolean.class, false)));
        controller.setCategoryEnabled(UrlCategory.Phishing);
        controller.enable(true);
        AccessibilityEventDispatcher accessibility = AccessibilityEventDispatcher.getInstance(app);
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, browser, BLOCKED));
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, browser, null));
        Intent opened = null;
        for (int i = 0; i < 500 && opened == null; i++) {
            Thread.sleep(10);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(browser, opened.getComponent().getPackageName());
        assertTrue(opened.getDataString().startsWith("http://"));
        assertEquals(List.of(BLOCKED), blockPagesAsked);
    }

    @Test
    public void powerSavePausesTheFilterAndItsEndResumesTheStateItHad() throws Exception {
        controller.enable(true);
        String action = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof PowerSaveReceiver) {
                action = wrapper.intentFilter.getAction(0);
            }
        }
        assertNotNull(action);
        powerSave(action, true);
        assertFalse(controller.isEnabled());
        powerSave(action, false);
        assertTrue(controller.isEnabled());
        controller.enable(false);
        powerSave(action, false);
        assertFalse(controller.isEnabled());
    }

    @Test
    public void factoryRefusesWithoutALicence() {
        FileStateStorage storage = new FileStateStorage(new File(dir, "any"));
        try {
            NorsaVia.getWebFilterControlFactory().create(storage, storage, storage, (UrlFilterHandler) null, app);
            throw new AssertionError("created without a licence");
        } catch (SdkLicenseViolationException expected) {
            assertNotNull(expected);
        }
    }

    /**
     * The controller as its constructor builds it after LicenseChecker.verify(), on an instance
     * allocated without the constructor; the proxy listens on this test's port.
     */
    private WebFilterController newController(FileStateStorage categories, FileStateStorage power,
                                              Object handler) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        WebFilterController c = (WebFilterController) unsafe.allocateInstance(WebFilterController.class);
        ReflectionHelpers.setField(c, "context", app);
        FilterStateStore store = new FilterStateStore(categories);
        ReflectionHelpers.setField(c, "stateStore", store);
        FilterSnapshot snapshot = store.readSnapshot();
        ReflectionHelpers.setField(c, "categoryMask", snapshot.categoryMask);
        ReflectionHelpers.setField(c, "extendedCategories", snapshot.extendedCategories);
        if (!ProxySettings.isInitialized()) {
            ProxySettings.initialize(app);
        }
        ProxySettings proxySettings = ProxySettings.getInstance();
        proxySettings.setProxy(null, port, null, port);
        FilterListener sink = ReflectionHelpers.callStaticMethod(WebFilterController.class, "createStatisticSink");
        WebFilter filter = handler instanceof WebAccessHandler
                ? new WebFilter(app, ServiceLocator.getInstance().getHandle(), StatisticsSender.getInstance(app),
                        (UrlHandler) ReflectionHelpers.callInstanceMethod(c, "wrapWebAccessHandler",
                                ClassParameter.from(WebAccessHandler.class, handler)),
                        0, proxySettings, new ComponentStatusNotifier(), sink)
                : new WebFilter(app, ServiceLocator.getInstance().getHandle(), StatisticsSender.getInstance(app),
                        (UrlFilterHandler) ReflectionHelpers.callInstanceMethod(c, "wrapUrlFilterHandler",
                                ClassParameter.from(UrlFilterHandler.class, handler)),
                        0, proxySettings, new ComponentStatusNotifier(), sink);
        filter.setBlockedCategories(snapshot.extendedCategories);
        filter.setCategoryMask(snapshot.categoryMask);
        filter.setAllowedFlag(snapshot.extendedEnabled);
        ReflectionHelpers.setField(c, "proxyController", filter);
        ReflectionHelpers.setField(c, "exclusionList", ExclusionList.getInstance(app));
        BooleanServiceState powerState = new BooleanServiceState(power);
        ReflectionHelpers.setField(c, "powerIgnoreState", powerState);
        ReflectionHelpers.setField(c, "powerSaveIgnored", powerState.isEnabled());
        ReflectionHelpers.callInstanceMethod(c, "registerPowerReceiver");
        return c;
    }

    private void powerSave(String action, boolean on) {
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static AccessibilityEvent event(int type, String packageName, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName("android.widget.EditText");
        if (text != null) {
            event.getText().add(text);
        }
        return event;
    }

    /** A GET through the proxy on a new connection; the whole answer. */
    private String get(String url) throws Exception {
        Socket client = null;
        for (int i = 0; i < 500 && client == null; i++) {
            try {
                client = new Socket(LOOPBACK, port);
            } catch (IOException notYetListening) {
                Thread.sleep(10);
            }
        }
        try (Socket socket = client) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + url + " HTTP/1.1\r\nHost: " + new URL(url).getAuthority()
                    + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            int b;
            while ((b = in.read()) != -1) {
                answer.write(b);
            }
            return answer.toString(StandardCharsets.US_ASCII);
        }
    }

    private int startUpstream() throws IOException {
        upstream = new ServerSocket(0, 5, LOOPBACK);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = upstream.accept()) {
                    upstreamHits.incrementAndGet();
                    InputStream in = socket.getInputStream();
                    String line;
                    while ((line = StreamUtils2.readLine(in)) != null && !line.isEmpty()) {
                        // request line and headers
                    }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n"
                            + "Connection: close\r\n\r\nupstream-ok").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return upstream.getLocalPort();
    }

    /** A browser's history provider: rows of URL, visit time and id, whatever the projection. */
    public static final class HistoryProvider extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"c0", "c1", "c2"});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.removeIf(row -> row[0].equals(args[0]));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
