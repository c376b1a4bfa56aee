package com.norsavia.appcategorizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.norsavia.SdkTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCategorizerTest {

    @Test
    public void categoriesComeFromTheCloudAndTheCacheAnswersWhenItFails() throws Exception {
        File list = new File(SdkTestSupport.startSdk(), "app_categories.txt");
        Files.write(list.toPath(), "# package code\ncom.game.one Entertainment_Games\n".getBytes(StandardCharsets.UTF_8));
        AppCategorizer categorizer = AppCategorizer.getInstance();

        assertNull(categorizer.getCategory(""));
        assertEquals(AppCategory.Entertainment_Games, categorizer.getCategory("com.game.one"));
        assertEquals(AppCategory.Unknown, categorizer.getCategory("com.unlisted"));

        // The cloud unreachable: a package asked before answers from the cache, another fails.
        Files.delete(list.toPath());
        assertEquals(AppCategory.Entertainment_Games, categorizer.getCategory("com.game.one"));
        try {
            categorizer.getCategory("com.never.asked");
            fail();
        } catch (IOException expected) {
        }
    }
}
