package com.norsavia.shared.cellmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FakeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        FakeActivity.setResultListener(null);
    }

    @Test
    public void theAdminScreensResultReachesTheListener() {
        ComponentName admin = new ComponentName("com.example.admin", "com.example.admin.Receiver");
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        final List<Object> results = new ArrayList<Object>();
        FakeActivity.setResultListener((requestCode, resultCode, data) -> {
            results.add(requestCode);
            results.add(resultCode);
            results.add(data);
        });

        FakeActivity activity = Robolectric.buildActivity(FakeActivity.class,
                FakeActivity.createLaunchIntent(app, "com.example.admin")).create().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals(admin, started.intent.getParcelableExtra(started.intent.getExtras().keySet().iterator().next()));
        Intent data = new Intent();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
        assertEquals(102, results.get(0));
        assertEquals(Activity.RESULT_CANCELED, results.get(1));
        assertSame(data, results.get(2));
        assertTrue(activity.isFinishing());
    }
}
