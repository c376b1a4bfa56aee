package com.norsavia.internal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;

import com.norsavia.SdkTestSupport;
import com.norsavia.accessibility.Accessibility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsOnFollowsTheSecureSettingTheListenerHearsItAndSettingsOpen() throws Exception {
        SdkTestSupport.startSdk();
        // Robolectric drops receivers and content observers after each test: begin, as a new
        // process would, without the singletons that an earlier test may have made.
        clear(AccessibilityEventDispatcher.class, null, "instance");
        clear(SdkCore.class, SdkCore.getInstance(), "accessibility");
        Accessibility accessibility = SdkCore.getInstance().getAccessibility();
        List<Boolean> heard = new ArrayList<>();
        accessibility.setStateListener(heard::add);
        assertFalse(accessibility.isSettingsOn());

        // What the system does when the user turns the service that the manifest declares on, then off.
        ComponentName declared = app.getPackageManager().queryIntentServices(new Intent(
                AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).getComponentInfo()
                .getComponentName();
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        setEnabledServices("other/.Service:" + declared.flattenToString());
        assertTrue(accessibility.isSettingsOn());
        assertEquals(Collections.singletonList(true), heard);
        setEnabledServices("other/.Service");
        assertFalse(accessibility.isSettingsOn());
        assertEquals(Arrays.asList(true, false), heard);

        // On this test's application (the SDK's own is an earlier test's, whose activities are gone).
        new AccessibilityController(app).openSettings();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void eachHandlerGetsTheEventsOfItsTypeAndTheServiceAsksForTheirUnion() throws Exception {
        clear(AccessibilityEventDispatcher.class, null, "instance");
        AccessibilityEventDispatcher controller = AccessibilityEventDispatcher.getInstance(app);
        List<String> heard = new ArrayList<>();
        controller.subscribe(AccessibilityHandlerType.App_Control, e -> heard.add("app " + e.getEventType()));
        controller.subscribeForPackages(AccessibilityHandlerType.Url_Filter,
                e -> heard.add("url " + e.getEventType()), Collections.singletonList("p"));
        int urlEvents = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_VIEW_SCROLLED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | urlEvents, controller.getServiceInfo().eventTypes);
        // A handler without a package list takes events from every app.
        assertNull(controller.getServiceInfo().packageNames);

        for (int type : new int[] {AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AccessibilityEvent.TYPE_VIEW_SCROLLED,
                AccessibilityEvent.TYPE_VIEW_CLICKED}) {
            controller.onAccessibilityEvent(AccessibilityEvent.obtain(type));
        }
        assertEquals(Arrays.asList("app 32", "url 4096"), heard);

        controller.unsubscribe(AccessibilityHandlerType.App_Control);
        assertEquals(urlEvents, controller.getServiceInfo().eventTypes);
        // Only the listed package (named once for each event type that its handler reads).
        assertEquals(Collections.singleton("p"), new HashSet<>(Arrays.asList(controller.getServiceInfo().packageNames)));
    }

    private void setEnabledServices(String services) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }
}
