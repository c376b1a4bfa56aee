package com.dorrarex.components.financialcategorizer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class FinancialCategorizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void basesCategorizeHostsAndTheirSubdomains() throws Exception {
        FinancialCategorizer.init(tmp.getRoot().getAbsolutePath());
        File bases = tmp.newFolder("bases");
        try (FileWriter writer = new FileWriter(new File(bases, "banks"))) {
            writer.write("examplebank.com Bank\n");
        }
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        assertEquals(0, categorizer.loadBases(bases.getAbsolutePath()));
        assertEquals(FinanceCategory.Bank, categorizer.categorizeUrl("https://online.ExampleBank.com/login"));
        assertEquals(FinanceCategory.Bank, categorizer.categorizeUrl(new URL("http://examplebank.com/")));
        assertEquals(FinanceCategory.Unknown, categorizer.categorizeUrl("notexamplebank.com"));
    }

    @Test
    public void unreadableBasesKeepTheLoadedCategories() throws Exception {
        FinancialCategorizer.init(tmp.getRoot().getAbsolutePath());
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        File empty = tmp.newFolder("empty");
        assertEquals(1, categorizer.loadBases(empty.getAbsolutePath()));
        File good = tmp.newFolder("good");
        try (FileWriter writer = new FileWriter(new File(good, "banks"))) {
            writer.write("examplebank.com Bank\n");
        }
        categorizer.loadBases(good.getAbsolutePath());
        File bad = tmp.newFolder("bad");
        try (FileWriter writer = new FileWriter(new File(bad, "banks"))) {
            writer.write("otherbank.com NoSuchCategory\n");
        }
        assertEquals(2, categorizer.loadBases(bad.getAbsolutePath()));
        assertEquals(FinanceCategory.Bank, categorizer.categorizeUrl("examplebank.com"));
    }
}
