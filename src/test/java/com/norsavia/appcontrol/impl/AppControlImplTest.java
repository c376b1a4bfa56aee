package com.norsavia.appcontrol.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.norsavia.FileStateStorage;
import com.norsavia.SdkTestSupport;
import com.norsavia.appcategorizer.AppCategory;
import com.norsavia.appcontrol.AppControlAction;
import com.norsavia.appcontrol.AppControlFactory;
import com.norsavia.appcontrol.AppControlItem;
import com.norsavia.appcontrol.AppControlListener;
import com.norsavia.appcontrol.AppControlMode;
import com.norsavia.internal2.AccessibilityEventDispatcher;
import com.norsavia.internal2.AppControlListImpl;
import com.norsavia.internal2.AppDetector;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppControlImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        dataDir = SdkTestSupport.startSdk();
        // Robolectric drops content observers after each test: begin, as a new process would,
        // without the accessibility singletons that an earlier test may have made.
        set(AccessibilityEventDispatcher.class, null, "instance", null);
        set(AppDetector.class, null, "detector", null);
    }

    @Test
    public void theFactoryRefusesWithoutTheKeyLicence() {
        assertThrows(SdkLicenseViolationException.class,
                () -> AppControlFactory.getInstance(SdkTestSupport.sdkStorage(), app));
    }

    @Test
    public void aListedAppInFrontStartsTheBlockingScreenUnlessTheListenerAllowsIt() throws Exception {
        // The user has turned the SDK's accessibility service on.
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                AccessibilityEventDispatcher.getInstance(app).getServicePackageKey());
        AppControlImpl control = newControl(new FileStateStorage(Files.createTempFile("appcontrol", "").toFile()));
        control.getBlackList().addItem(AppControlFactory.createItem("com.bad", null));
        Intent blocking = new Intent("block").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        control.setBlockingIntent(blocking);
        List<String> asked = new ArrayList<>();
        control.setListener(new AppControlListener() {
            public AppControlAction onAppOpened(String previous, String opened) {
                return AppControlAction.Default;
            }

            public AppControlAction onBlock(String previous, String opened) {
                asked.add(opened);
                return asked.size() == 1 ? AppControlAction.Allow : AppControlAction.Default;
            }

            public AppControlAction onAbsentInBothLists(String previous, String opened) {
                return AppControlAction.Default;
            }
        });
        control.start();
        // The service that the system binds, as the manifest declares it.
        List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        ServiceInfo declared = found.get(0).serviceInfo;
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission);
        AccessibilityService service = Robolectric.setupService(
                Class.forName(declared.name).asSubclass(AccessibilityService.class));

        inFront(service, "com.bad");
        assertNull(shadowOf(app).getNextStartedActivity());
        inFront(service, "com.good");
        inFront(service, "com.bad");
        assertSame(blocking, shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("com.bad", "com.bad"), asked);

        // White list mode: an app that is not listed is blocked, the host's own app never is.
        control.setMode(AppControlMode.WhiteList);
        inFront(service, app.getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());
        inFront(service, "com.good");
        assertSame(blocking, shadowOf(app).getNextStartedActivity());
        control.stop();
        inFront(service, "com.bad");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void packageAndCategoryItemsAreListedRemovedAndKeptInTheHostsStorage() throws Exception {
        Files.write(new File(dataDir, "app_categories.txt").toPath(),
                "com.game.one Entertainment_Games\n".getBytes(StandardCharsets.UTF_8));
        ServiceStateStorage storage = new FileStateStorage(Files.createTempFile("appcontrol", "").toFile());
        AppControlImpl control = newControl(storage);
        assertEquals(AppControlMode.BlackList, control.getMode());
        assertThrows(IllegalArgumentException.class, () -> AppControlFactory.createItem(null, null));
        control.getBlackList().addItem(AppControlFactory.createItem("com.a", null));
        control.getBlackList().addItem(AppControlFactory.createItem(null, AppCategory.Entertainment_Games));
        control.getWhiteList().addItem(AppControlFactory.createItem("com.w", null));
        assertFalse(control.getBlackList().deleteItem(2));
        assertTrue(control.getBlackList().deleteItem(0));
        control.setMode(AppControlMode.WhiteList);
        control.saveChanges();

        AppControlStorage saved = AppControlStorage.newInstance(app, storage);
        assertEquals(AppControlMode.WhiteList, saved.getMode());
        assertEquals(1, saved.getBlackList().size());
        AppControlItemImpl category = (AppControlItemImpl) saved.getBlackList().get(0);
        assertEquals(AppCategory.Entertainment_Games, category.getCategory());
        assertTrue(category.isSuitable("com.game.one"));
        assertFalse(category.isSuitable("com.other"));
        AppControlItemImpl item = (AppControlItemImpl) saved.getWhiteList().get(0);
        assertEquals("com.w", item.getPackage());
        assertTrue(item.isSuitable("com.w"));
        assertFalse(item.isSuitable("com.w.other"));
    }

    private void inFront(AccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AppControlImpl as its constructor makes it, after the constructor's licence check. */
    private AppControlImpl newControl(ServiceStateStorage storage) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        AppControlImpl control = (AppControlImpl) ((sun.misc.Unsafe) unsafeField.get(null))
                .allocateInstance(AppControlImpl.class);
        Object lock = new Object();
        AppControlStorage settings = AppControlStorage.newInstance(app, storage);
        set(AppControlImpl.class, control, "lock", lock);
        set(AppControlImpl.class, control, "context", app);
        set(AppControlImpl.class, control, "storage", settings);
        set(AppControlImpl.class, control, "blackList", new AppControlListImpl(settings.getBlackList(), lock));
        set(AppControlImpl.class, control, "whiteList", new AppControlListImpl(settings.getWhiteList(), lock));
        return control;
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
