package com.norsavia.urlchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorrarex.components.financialcategorizer.FinanceCategory;
import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlChecker;
import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.StatisticsSender;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.webfilter.PageInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlCheckServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startSdk();
    }

    @Test(expected = SdkLicenseViolationException.class)
    public void publicCallNeedsTheKeyLicence() throws Exception {
        new UrlCheckService(context);
    }

    /** The service as its constructor makes it after the licence check (no statistics plugin). */
    private UrlCheckService behindTheLicenceCheck() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        UrlCheckService service = (UrlCheckService) ((sun.misc.Unsafe) unsafeField.get(null))
                .allocateInstance(UrlCheckService.class);
        set(service, "mFinancialCategorizer", FinancialCategorizer.getInstance());
        set(service, "mUrlChecker", new UrlChecker(StatisticsSender.getInstance(context),
                ServiceLocator.getInstance().getHandle()));
        return service;
    }

    private static void set(UrlCheckService service, String name, Object value) throws Exception {
        Field field = UrlCheckService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, value);
    }

    @Test
    public void pageCheckGivesTheVerdictAndCategories() throws Exception {
        File dataDir = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir());
        try (FileWriter list = new FileWriter(new File(dataDir, "url_categories.txt"))) {
            list.write("page-marker 2 " + UrlCategory.Phishing.getMask() + "\n");
        }
        PageInfo page = behindTheLicenceCheck().checkPage("localhost/page-marker", UrlSourceEnum.SmsClient);
        assertEquals(PageInfo.VERDICT_BAD, page.mVerdict);
        assertArrayEquals(new UrlCategory[] {UrlCategory.Phishing}, page.mCategories);
        assertNull(page.mCategoryExt);
    }

    @Test
    public void bankUrlListedInTheFinancialBasesIsABank() throws Exception {
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        try (FileWriter bases = new FileWriter(new File(categorizer.getBasesDir(), "url-check-banks"))) {
            bases.write("bank.test Bank\n");
        }
        categorizer.load();
        UrlCheckService service = behindTheLicenceCheck();
        assertEquals(FinanceCategory.Bank, service.checkBankUrl("https://online.bank.test/login"));
        assertEquals(FinanceCategory.Unknown, service.checkBankUrl("https://shop.test/"));
    }
}
