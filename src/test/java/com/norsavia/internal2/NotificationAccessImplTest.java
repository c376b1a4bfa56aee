package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.notificationsaccess.NotificationAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationAccessImplTest {
    private static final String LISTENERS = "enabled_notification_listeners";

    @Test
    public void theEnabledListenersSettingGivesAccessAndTellsTheListener() throws Exception {
        SdkTestSupport.startSdk();
        Application app = RuntimeEnvironment.getApplication();
        NotificationAccess access = NorsaVia.getNotificationAccess();
        assertFalse(access.isEnabled());
        assertNotNull(access.getGrantingIntent());
        List<Boolean> told = new ArrayList<>();
        access.setListener(told::add);

        Settings.Secure.putString(app.getContentResolver(), LISTENERS, app.getPackageName() + "/x.Listener");
        assertTrue(access.isEnabled());
        Settings.Secure.putString(app.getContentResolver(), LISTENERS, "other.app/x.Listener");
        assertFalse(access.isEnabled());
        assertEquals(Arrays.asList(true, false), told);

        // Without a listener, nothing is told.
        access.setListener(null);
        Settings.Secure.putString(app.getContentResolver(), LISTENERS, app.getPackageName() + "/x.Listener");
        assertEquals(2, told.size());
    }
}
