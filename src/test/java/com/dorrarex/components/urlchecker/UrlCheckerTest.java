package com.dorrarex.components.urlchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvania.ksn.locator.SystemSettings;
import com.norsavia.FileStateStorage;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.CheckerCallback;
import com.norsavia.internal2.KeyFilter;
import com.norsavia.internal2.ServiceStateHolder;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {
    /** What the checker hands on: statistics (allowed = phishing, blocked = malware) and reports. */
    private final List<String> told = new ArrayList<>();
    private UrlChecker checker;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.loadNatives();
        File dataDir = new File(dataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("# URL part, verdict, category bits, extended categories\n"
                    + "phish-marker 2 " + UrlCategory.Phishing.getMask() + "\n"
                    + "mixed-marker 2 " + UrlCategory.Phishing.getMask() + " 64 7\n");
        }
        KeyFilter statistics = new KeyFilter() {
            public boolean isAllowed(String value) {
                return told.add("allowed " + value);
            }

            public boolean isBlocked(String value) {
                return told.add("blocked " + value);
            }
        };
        CheckerCallback reporter = new CheckerCallback() {
            public void onUrlEvent(String url) {
                told.add("event " + url);
            }

            public void onUrlChecked(String url, UrlCheckerClientEnum client, UrlInfo info) {
                told.add("checked " + url + " " + client);
            }
        };
        checker = new UrlChecker(statistics, 1, reporter);
    }

    /** The SDK's data dir, where the cloud stand-in reads its list; set up here until the start is. */
    private static String dataDir() throws Exception {
        Method get = SystemSettings.class.getDeclaredMethod("getInstance");
        get.setAccessible(true);
        try {
            return ((SystemSettings) get.invoke(null)).getDataDir();
        } catch (InvocationTargetException notYet) {
            File dir = Files.createTempDirectory("data").toFile();
            ServiceStateHolder.init(new FileStateStorage(new File(dir, "state")));
            Method init = SystemSettings.class.getDeclaredMethod("initialize", Context.class, String.class,
                    String.class, String.class, int.class, long.class);
            init.setAccessible(true);
            init.invoke(null, RuntimeEnvironment.getApplication(), dir.getPath(), "test", "1", 0, 0L);
            return dir.getPath();
        }
    }

    @Test
    public void listedPhishingUrlGivesItsVerdictAndBitsAndIsToldOnce() {
        UrlInfo info = checker.checkUrl("http://localhost/phish-marker", UrlCheckerClientEnum.SmsClient);
        assertEquals(UrlInfo.VERDICT_BAD, info.mVerdict);
        assertEquals(UrlCategory.Phishing.getMask(), info.mCategories);
        assertEquals(List.of("allowed http://localhost/phish-marker", "event http://localhost/phish-marker",
                "checked http://localhost/phish-marker SmsClient"), told);
    }

    @Test
    public void unlistedUrlIsUnknown() {
        UrlInfo info = checker.checkUrl("http://localhost/plain", UrlCheckerClientEnum.WebClient);
        assertEquals(UrlInfo.VERDICT_UNKNOWN, info.mVerdict);
        assertEquals(0, info.mCategories);
        assertEquals(List.of("event http://localhost/plain"), told);
    }

    @Test
    public void extendedCheckGivesTheListedCategoriesAndTheFlaggedOnes() {
        UrlInfo info = checker.checkUrlExt("http://localhost/mixed-marker", UrlCheckerClientEnum.WebClient);
        assertEquals(UrlInfo.VERDICT_BAD, info.mVerdict);
        assertEquals(UrlCategory.Phishing.getMask(), info.mCategories);
        assertArrayEquals(new UrlCategoryExt[] {UrlCategoryExt.Malware, UrlCategoryExt.Phishing},
                info.mCategoriesExt);
    }

    @Test
    public void sameUrlWithinTheCacheTimeIsCountedOnce() {
        checker.checkUrl("http://localhost/phish-marker", UrlCheckerClientEnum.WebClient);
        told.clear();
        checker.checkUrl("http://localhost/phish-marker", UrlCheckerClientEnum.WebClient);
        assertEquals(List.of("event http://localhost/phish-marker",
                "checked http://localhost/phish-marker WebClient"), told);
    }
}
