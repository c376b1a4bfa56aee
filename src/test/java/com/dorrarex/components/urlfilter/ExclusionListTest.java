package com.dorrarex.components.urlfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExclusionListTest {
    @Test
    public void excludedUrlsMatchAndPersist() {
        ExclusionList list = ExclusionList.getInstance(RuntimeEnvironment.getApplication());
        list.clear();
        assertTrue(list.add("http://example.com/page"));
        assertTrue(list.isExcluded("http://example.com/page"));
        assertFalse(list.isExcluded("http://other.org/page"));
        assertFalse(list.add("http://example.com/page"));
        list.save();
        list.clear();
        list.load();
        assertEquals(1, list.size());
    }
}
