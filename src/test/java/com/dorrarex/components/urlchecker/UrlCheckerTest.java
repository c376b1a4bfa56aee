package com.dorrarex.components.urlchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.CheckerCallback;
import com.norsavia.internal2.StatisticsSender;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checker as the SDK makes it: the statistics sender and the locator's handle. */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {
    private static final String PHISH = "http://localhost/phish-marker";
    private final List<String> reported = new ArrayList<>();
    private UrlChecker checker;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
        File dataDir = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("# URL part, verdict, category bits, extended categories\n"
                    + "phish-marker 2 " + UrlCategory.Phishing.getMask() + "\n"
                    + "mixed-marker 2 " + UrlCategory.Malware.getMask() + " 63 7\n");
        }
        CheckerCallback reporter = new CheckerCallback() {
            public void onUrlEvent(String url) {
                reported.add("event " + url);
            }

            public void onUrlChecked(String url, UrlCheckerClientEnum client, UrlInfo info) {
                reported.add("checked " + url + " " + client);
            }
        };
        checker = new UrlChecker(StatisticsSender.getInstance(RuntimeEnvironment.getApplication()),
                ServiceLocator.getInstance().getHandle(), reporter);
    }

    /** Statistics sends that the cloud stand-in counted under key (stats.phishing, stats.malware). */
    private static int sends(String key) {
        String state = SdkTestSupport.stubState(key);
        return state == null ? 0 : Integer.parseInt(state.split(" ")[0]);
    }

    @Test
    public void listedPhishingUrlGivesItsVerdictAndBitsAndIsToldOnce() {
        int phishing = sends("stats.phishing");
        UrlInfo info = checker.checkUrl(PHISH, UrlCheckerClientEnum.SmsClient);
        assertEquals(UrlInfo.VERDICT_BAD, info.mVerdict);
        assertEquals(UrlCategory.Phishing.getMask(), info.mCategories);
        assertEquals((phishing + 1) + " " + PHISH, SdkTestSupport.stubState("stats.phishing"));
        assertEquals(List.of("event " + PHISH, "checked " + PHISH + " SmsClient"), reported);
    }

    @Test
    public void unlistedUrlIsUnknownAndNotCounted() {
        int phishing = sends("stats.phishing");
        UrlInfo info = checker.checkUrl("http://localhost/plain", UrlCheckerClientEnum.WebClient);
        assertEquals(UrlInfo.VERDICT_UNKNOWN, info.mVerdict);
        assertEquals(0, info.mCategories);
        assertEquals(phishing, sends("stats.phishing"));
        assertEquals(List.of("event http://localhost/plain"), reported);
    }

    @Test
    public void extendedCheckGivesTheListedCategoriesAndTheFlaggedOnes() {
        int malware = sends("stats.malware");
        UrlInfo info = checker.checkUrlExt("http://localhost/mixed-marker", UrlCheckerClientEnum.WebClient);
        assertEquals(UrlInfo.VERDICT_BAD, info.mVerdict);
        assertEquals(UrlCategory.Malware.getMask(), info.mCategories);
        assertArrayEquals(new UrlCategoryExt[] {UrlCategoryExt.Phishing, UrlCategoryExt.Malware},
                info.mCategoriesExt);
        assertEquals(malware + 1, sends("stats.malware"));
    }

    @Test
    public void sameUrlWithinTheCacheTimeIsCountedOnce() {
        int phishing = sends("stats.phishing");
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        assertEquals(phishing + 1, sends("stats.phishing"));
    }

    @Test
    public void otherUrlAfterARepeatIsCounted() {
        int phishing = sends("stats.phishing");
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        checker.checkUrl(PHISH + "-other", UrlCheckerClientEnum.WebClient);
        assertEquals(phishing + 2, sends("stats.phishing"));
    }

    @Test
    public void sameUrlAfterTheCacheTimeIsCountedAgain() throws InterruptedException {
        int phishing = sends("stats.phishing");
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        Thread.sleep(UrlChecker.LIFE_TIME_TEMP_URLS + 100);
        checker.checkUrl(PHISH, UrlCheckerClientEnum.WebClient);
        assertEquals(phishing + 2, sends("stats.phishing"));
    }
}
