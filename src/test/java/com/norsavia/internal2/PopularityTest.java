package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.dorrarex.components.statistics.popularity.WlipTrustScenario;
import com.dorrarex.components.statistics.popularity.WlipVerdict;
import com.dorrarex.components.statistics.popularity.Wlips;
import com.dorrarex.components.statistics.raw.RawStatisticsSender.RawStatisticsRecordType;
import com.norsavia.AlarmReceiver;
import com.norsavia.AppInstallationReceiver;
import com.norsavia.SdkTestSupport;
import com.norsavia.popularity.WlipsAppInfo;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The popularity and statistics senders as the started SDK runs them, over the statistics
 * stand-in (stubs/native/statistics.c): the periodic popularity scan, the trust check of an
 * installed package, the install queue before the antivirus is up, raw records and the firmware
 * report.
 */
@RunWith(RobolectricTestRunner.class)
public class PopularityTest {
    private Context context;
    private SettingsAccessor settings;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        context = RuntimeEnvironment.getApplication();
        settings = ServiceStateHolder.getInstance();
        // Installed two days ago, so that the checks that wait a day after the install run.
        settings.setLongH(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
    }

    @Test
    public void popularityScanSendsTheUserAppsAndTheStoredEntriesThenSetsTheNextAlarm() throws Exception {
        String one = install("com.example.one", "one");
        String two = install("com.example.two", "two");
        byte[] storedApk = md5("stored apk".getBytes());
        byte[] storedDex = md5("stored dex".getBytes());
        settings.setDataA(null);
        WlipsAppInfo.addPackage(settings, storedApk, storedDex, false, false);
        settings.setLongF(0);
        // Granted at install on a device, as a normal permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        int sends = sends("wlips.send");
        TaskScheduler.schedule(context, settings);
        await(() -> sends("wlips.send") > sends);
        String batch = SdkTestSupport.stubState("wlips.send");
        assertTrue(batch, batch.contains(brief(one)) && batch.contains(brief(two))
                && batch.contains(brief(hex(storedApk) + ":" + hex(storedDex))));
        await(() -> settings.getDataA() == null && popularityAlarm() != null);
        assertTrue(settings.getLongG() > 0);
    }

    @Test
    public void popularityAlarmWithinTheIntervalScansNothingAndALastScanInTheFutureIsReset() throws Exception {
        int sends = sends("wlips.send");
        long now = System.currentTimeMillis();
        settings.setLongF(now);
        new AlarmReceiver().onReceive(context, AlarmReceiver.getIntentAlarmPopularity(context));
        assertEquals(now, settings.getLongG());
        settings.setLongF(now + TimeUnit.DAYS.toMillis(1));
        assertFalse(WlipScheduler.shouldScan(context));
        assertTrue(settings.getLongG() <= System.currentTimeMillis());
        assertEquals(sends, sends("wlips.send"));
    }

    @Test
    public void storedEntriesSurviveTheirSerializationAndAnUnsetPhaseDropsThem() {
        byte[] apk = new byte[16];
        apk[0] = 7;
        settings.setDataA(null);
        WlipsAppInfo.addPackage(settings, apk, new byte[16], true, false);
        WlipsAppInfo entry = WlipsAppInfo.getAddedPackages(settings).get(0);
        assertEquals(7, entry.getApkMd5()[0]);
        assertTrue(entry.isSystemApp() && !entry.isUpdatedSystemApp());
        settings.setCountH(0);
        assertTrue(WlipsAppInfo.getAddedPackages(settings).isEmpty());
        assertNull(settings.getDataA());
    }

    @Test(expected = IllegalStateException.class)
    public void aPopularityBatchIsSentOnlyOnce() {
        Wlips batch = new Wlips(ServiceLocator.getInstance().getHandle());
        batch.finish();
        batch.finish();
    }

    @Test
    public void installedPackageIsSentAndStoredAndItsTwinEventDropped() throws Exception {
        AntivirusTestSupport.init(context);
        install("com.example.first", "first");
        String second = install("com.example.second", "second");
        int stored = WlipsAppInfo.getAddedPackages(settings).size();
        int sends = sends("wlip.send");
        AppInstallationReceiver receiver = new AppInstallationReceiver();
        receiver.onReceive(context, added("com.example.first"));
        receiver.onReceive(context, added("com.example.first"));
        receiver.onReceive(context, added("com.example.second"));
        await(() -> state("wlip.send").contains("com.example.second"));
        String send = SdkTestSupport.stubState("wlip.send");
        assertEquals(sends + 2, sends("wlip.send"));
        assertTrue(send, send.contains("|" + second.replace(':', '|') + "|"));
        assertEquals(stored + 2, WlipsAppInfo.getAddedPackages(settings).size());
    }

    @Test
    public void installBeforeTheAntivirusIsUpIsQueuedAndCheckedOnceItIs() throws Exception {
        AntivirusImpl antivirus = AntivirusTestSupport.init(context);
        install("com.example.queued", "queued");
        setInitialized(antivirus, false);
        try {
            new AppInstallationReceiver().onReceive(context, added("com.example.queued"));
            new AppInstallationReceiver().onReceive(context,
                    new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        } finally {
            setInitialized(antivirus, true);
        }
        assertEquals(java.util.List.of("com.example.queued"), pending());
        setInitialized(antivirus, false);
        try {
            PackageEventReceiver.getInstance().processPendingFiles(context);
            fail("the queue is handled only once the antivirus is up");
        } catch (IllegalStateException expected) {
        } finally {
            setInitialized(antivirus, true);
        }
        PackageEventReceiver.getInstance().processPendingFiles(context);
        await(() -> pending().isEmpty());
        assertTrue(state("wlip.send").contains("com.example.queued"));
    }

    @Test
    public void packageCheckWaitsADayAfterTheInstall() throws Exception {
        install("com.example.early", "early");
        settings.setLongH(System.currentTimeMillis());
        int sends = sends("wlip.send");
        WlipScheduler.checkPackage(context, "com.example.early", WlipVerdict.Trusted,
                WlipTrustScenario.CloudTrustedOrUntrusted);
        assertEquals(sends, sends("wlip.send"));
    }

    @Test
    public void packageWithoutDexIsNeitherSentNorStored() throws Exception {
        File apk = File.createTempFile("nodex", ".apk");
        Files.write(apk.toPath(), "not a zip".getBytes());
        install("com.example.nodex", apk);
        int stored = WlipsAppInfo.getAddedPackages(settings).size();
        int sends = sends("wlip.send");
        WlipScheduler.checkPackage(context, "com.example.nodex", WlipVerdict.Trusted,
                WlipTrustScenario.CloudTrustedOrUntrusted);
        assertEquals(sends, sends("wlip.send"));
        assertEquals(stored, WlipsAppInfo.getAddedPackages(settings).size());
    }

    @Test
    public void rawRecordReachesTheCloudWithItsFields() {
        new RawStatisticsTask(null, "vendor", "7.1", "scan-event", false, 3, RawStatisticsRecordType.Heuristic, 5)
                .run();
        assertEquals(Build.VERSION.RELEASE + "|vendor|7.1|scan-event|0|3|0|5|"
                + ServiceLocator.getInstance().getHandle(), SdkTestSupport.stubState("raw.send").replaceFirst("^\\d+\\|", ""));
    }

    @Test
    public void firmwareReportIsSentOnceADayAndDated() throws Exception {
        AntivirusTestSupport.init(context);
        settings.setLongE(0);
        int sends = sends("firmware.send");
        report();
        assertEquals(sends + 1, sends("firmware.send"));
        assertTrue(SdkTestSupport.stubState("firmware.send").startsWith((sends + 1) + "|" + Build.MODEL + "|"));
        assertTrue(SdkTestSupport.stubState("firmware.send").endsWith("|0"));
        assertTrue(System.currentTimeMillis() - settings.getLongF() < 60000);
        report();
        assertEquals(sends + 1, sends("firmware.send"));
    }

    /** Runs the delayed report, its delay cut short by an interrupt. */
    private static void report() throws InterruptedException {
        Thread thread = new DelayedReportThread();
        thread.start();
        thread.interrupt();
        thread.join(30000);
    }

    private static Intent added(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
    }

    private java.util.List<String> pending() throws Exception {
        return new JsonListStore<>(PackageEventReceiver.getPendingFile(context), 30, JsonListStore.stringConverter)
                .getItems();
    }

    private static void setInitialized(AntivirusImpl antivirus, boolean initialized) throws Exception {
        Field field = AntivirusImpl.class.getDeclaredField("initialized");
        field.setAccessible(true);
        field.set(antivirus, initialized);
    }

    /** Installs a user app whose APK holds a classes.dex of its own; returns "apkMd5:dexMd5". */
    private String install(String packageName, String dex) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(packageName.getBytes());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes());
        }
        install(packageName, apk);
        return hex(md5(Files.readAllBytes(apk.toPath()))) + ":" + hex(md5(dex.getBytes()));
    }

    private void install(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private Object popularityAlarm() {
        String action = AlarmReceiver.getIntentAlarmPopularity(context).getAction();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static String state(String key) {
        String state = SdkTestSupport.stubState(key);
        return state == null ? "" : state;
    }

    /** The number of sends that the stand-in counted under key. */
    private static int sends(String key) {
        String state = SdkTestSupport.stubState(key);
        return state == null ? 0 : Integer.parseInt(state.split("\\|")[0]);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(50);
        }
    }

    /** An "apkMd5:dexMd5" pair as the stand-in keeps a batch's: the first 8 hex digits of each. */
    private static String brief(String pair) {
        return pair.substring(0, 8) + ":" + pair.substring(33, 41);
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
