package com.norsavia.internal2;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norsavia.NorsaVia;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Test support: the key licence refuses every test, so AntivirusImpl's init is run from the
 * statement after its licence check, as initAntivirus runs it, on the started SDK's bases and a
 * temporary quarantine folder, once for all tests.
 */
public final class AntivirusTestSupport {

    private AntivirusTestSupport() {
    }

    public static synchronized AntivirusImpl init(Context context) throws Exception {
        AntivirusImpl antivirus = (AntivirusImpl) AntivirusImpl.getInstance();
        if (antivirus.isInitialized()) {
            return antivirus;
        }
        antivirus.context = context.getApplicationContext();
        antivirus.signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures;
        File bases = NorsaVia.getPathToBases();
        AppPaths config = new AppPaths(context);
        set(antivirus, "config", config);
        DatabaseOpener state = new ScanBackend();
        set(antivirus, "state", state);
        set(antivirus, "appId", "test");
        String error = BasesStorage.open(state, bases.getAbsolutePath(), config);
        if (error != null) {
            throw new IllegalStateException(error);
        }
        File quarantine = Files.createTempDirectory("quarantine").toFile();
        FilterDatabase quarantineDb = FilterDatabase.open(state, quarantine.getAbsolutePath(), config);
        if (quarantineDb.isEnabled()) {
            quarantineDb.getCount();
        }
        set(antivirus, "quarantine", quarantineDb);
        com.norsavia.antivirus.impl.UdsFacade udsFacade =
                com.norsavia.antivirus.impl.UdsFacade.create(state, bases.getAbsolutePath(), config);
        udsFacade.submitScanObjects(InstalledPackageInfo.listInstalled(context));
        set(antivirus, "udsFacade", udsFacade);
        DetectionForwarder listener = new DetectionForwarder();
        listener.setListener(antivirus);
        antivirus.monitor = new StorageScanMonitor(0, 2, "test",
                context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir, context, config,
                listener);
        set(antivirus, "applicationRemover", new ApplicationThreatStore(antivirus.context, antivirus));
        set(antivirus, "initialized", true);
        Method initComponents = AntivirusImpl.class.getDeclaredMethod("initComponents", Context.class);
        initComponents.setAccessible(true);
        initComponents.invoke(antivirus, context);
        return antivirus;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
