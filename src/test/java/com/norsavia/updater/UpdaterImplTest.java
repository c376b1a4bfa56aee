package com.norsavia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorrarex.components.cloudinfo.CloudInfoService;
import com.dorrarex.components.financialcategorizer.FinanceCategory;
import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.evvania.ksn.locator.ServiceLocator;
import com.norsavia.NorsaVia;
import com.norsavia.SdkTestSupport;
import com.norsavia.internal2.BaseDescriptor;
import com.dorrarex.components.updater.Index;
import com.norsavia.internal2.AntivirusTestSupport;
import com.norsavia.internal2.PluginTestSupport;
import com.norsavia.internal2.BaseProvider;
import com.norsavia.internal2.CategorizerUpdateSource;
import com.norsavia.internal2.DirectoryUpdateSource;
import com.norsavia.internal2.EmulatorUpdateSource;
import com.norsavia.internal2.ObjectFileStore;
import com.norsavia.internal2.TargetFileCheck;
import com.norsavia.internal2.UrlConnection;
import com.norsavia.internal2.FileBackup;
import com.norsavia.internal2.FileUtils2;
import com.norsavia.internal2.IndexUpdater;
import com.norsavia.internal2.ResolvingUpdateTransport;
import com.norsavia.internal2.ServiceStateHolder;
import com.norsavia.internal2.ScanCompleteNotifier;
import com.norsavia.internal2.SettingsAccessor;
import com.norsavia.internal2.StatisticsScheduler;
import com.norsavia.internal2.StringTable;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.norsavia.shared.Architecture;
import com.norsavia.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Updates of the bases from the loopback update server, behind the licence check of doUpdate;
 * the update from an archive URL and the staging cleanup, which have no licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File bases;
    private File site;
    private UpdateServer server;
    private final List<String> events = new ArrayList<>();
    private boolean cancel;
    private final UpdateEventListener listener = (event, result) -> {
        if (event != -1) {
            events.add(event + "," + result);
        }
        return cancel;
    };

    @Before
    public void setUp() throws Exception {
        bases = SdkTestSupport.startSdk();
        site = tmp.newFolder("site");
        server = new UpdateServer(site);
        basesBefore = Arrays.asList(bases.list());
        server.writeKeyFile(new BaseDescriptor("", 0, "").getCacheDir());
    }

    private List<String> basesBefore;
    /** The bases dir's files when the last update began. */
    private List<String> basesAtStart;

    @After
    public void tearDown() {
        server.close();
        for (File file : bases.listFiles()) {
            if (!basesBefore.contains(file.getName())) {
                if (file.isDirectory()) {
                    FileUtils2.deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = UpdaterImpl.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = UpdaterImpl.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Serves an index with one entry per name, each file holding its own name. */
    private void serve(String[] names) throws Exception {
        serve(names, null);
    }

    /** Serves an index with one entry per name, each file holding the body or else its name. */
    private void serve(String[] names, String body) throws Exception {
        StringBuilder index = new StringBuilder("{\"date\": 1765000000000, \"entries\": [");
        for (int i = 0; i < names.length; i++) {
            File file = new File(site, "f" + i);
            String text = body != null ? body : names[i];
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            index.append(i > 0 ? ", " : "").append("{\"name\": \"f").append(i)
                    .append("\", \"component\": \"").append(names[i]).append("\", \"date\": 1765000000000, \"url\": \"f").append(i)
                    .append("\", \"hash\": \"").append(sha256(text)).append("\"}");
        }
        Files.write(new File(site, UpdateServer.INDEX).toPath(), index.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Runs an update of the given type as doUpdate does just behind its licence check: the lock,
     * the update task, the listener, the index updater with its threat counter, the report, the
     * staging cleanup and the unlock.
     */
    private UpdaterImpl update(UpdateType type, String url) throws Exception {
        return update(new UpdaterImpl(new ResolvingUpdateTransport(RuntimeEnvironment.getApplication())), type, url);
    }

    private UpdaterImpl update(UpdaterImpl impl, UpdateType type, String url) throws Exception {
        events.clear();
        ReentrantLock lock = (ReentrantLock) field(impl, "updateLock");
        assertTrue(lock.tryLock());
        SettingsAccessor settings = ServiceStateHolder.getInstance();
        settings.setFlagE(true);
        settings.setShortA((short) (settings.getShortA() + 1));
        settings.reset();
        UpdateTransport transport = (UpdateTransport) field(impl, "transport");
        try {
            Method build = UpdaterImpl.class.getDeclaredMethod("buildUpdateTask", UpdateType.class, UpdateEventListener.class);
            build.setAccessible(true);
            setField(impl, "updateTask", build.invoke(impl, type, listener));
            basesAtStart = Arrays.asList(bases.list());
            setField(impl, "listener", listener);
            setField(impl, "resultCode", 2);
            IndexUpdater updater = new IndexUpdater(NorsaVia.getPathToBases(), (File) field(impl, "updateDir"), transport);
            updater.setThreatCounter(new CloudInfoService());
            setField(impl, "updater", updater);
            updater.setVerifyDate(false);
            updater.update(url, new BaseDescriptor("", ServiceLocator.getInstance().getHandle(), ""), impl, false);
            StatisticsScheduler.reportStatus((Integer) field(impl, "resultCode"));
            TargetInfoHelper.updateHeurTargeted();
            FileBackup.deleteFiles((File) field(impl, "updateDir"), StringTable.getNames());
        } finally {
            setField(impl, "updater", null);
            lock.unlock();
        }
        return impl;
    }

    @Test
    public void publicUpdateIsRefusedWithoutAValidLicenceAndChangesNothing() throws Exception {
        serve(new String[] {"a"});
        Updater updater = Updater.getInstance();
        List<String> before = Arrays.asList(bases.list());
        short updates = ServiceStateHolder.getInstance().getShortA();
        assertThrows(SdkLicenseViolationException.class, () -> updater.updateAllBases(server.getUrl(), listener));
        assertFalse(updater.isUpdateInProgress());
        assertEquals(before, Arrays.asList(bases.list()));
        assertEquals(updates, ServiceStateHolder.getInstance().getShortA());
        assertTrue(events.isEmpty());
    }

    /**
     * The names of the update sources of a type, less those of the full bases check
     * (TargetFileCheck), which needs the engine's bases check and a version file in the maker's
     * own format.
     */
    private static List<String> sourceNames(UpdateType type) throws Exception {
        UpdaterImpl impl = new UpdaterImpl(new HttpTransport());
        Method build = UpdaterImpl.class.getDeclaredMethod("buildUpdateTask", UpdateType.class, UpdateEventListener.class);
        build.setAccessible(true);
        List<String> names = new ArrayList<>(Arrays.asList(((BaseProvider) build.invoke(impl, type, null)).getFileNames()));
        names.removeAll(Arrays.asList(new TargetFileCheck(new File(""), new File("")).getFileNames()));
        return names;
    }

    /** The file that the served index gives for the source of that name. */
    private static String servedFile(List<String> served, String sourceName) {
        return "f" + served.indexOf(sourceName);
    }

    @Test
    public void updateAllMovesTheBasesOfEverySourceAndLeavesNoStagingOrBackups() throws Exception {
        List<String> names = sourceNames(UpdateType.All);
        serve(names.toArray(new String[0]));
        String directoryName = new DirectoryUpdateSource(tmp.getRoot(), bases).getFileNames()[0];
        String directory = servedFile(names, directoryName);
        String emulator = servedFile(names, new EmulatorUpdateSource(tmp.getRoot(), bases).getFileNames()[0]);
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        String financial = servedFile(names, new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0]);
        // A base of the same name stands in the bases dir: the update replaces it.
        Files.write(new File(bases, directory).toPath(), "old".getBytes(StandardCharsets.UTF_8));

        UpdaterImpl impl = update(UpdateType.All, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,0, 4,0]", events.toString());
        assertEquals(0, field(impl, "resultCode"));
        assertTrue(new File(bases, emulator).isFile());
        assertTrue(new File(categorizer.getBasesDir(), financial).isFile());
        new File(categorizer.getBasesDir(), financial).delete();
        assertEquals(directoryName, new String(Files.readAllBytes(new File(bases, directory).toPath()), StandardCharsets.UTF_8));
        assertEquals(0, ((File) field(impl, "updateDir")).list().length);
        // The replaced base is gone with its backup, and the index is saved with the bases.
        boolean indexSaved = false;
        for (File file : bases.listFiles()) {
            if (file.isFile()) {
                assertFalse(file.getName(), "old".equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                indexSaved |= ObjectFileStore.load(file) instanceof Index;
            }
        }
        assertTrue(indexSaved);
    }

    @Test
    public void basesThatFailTheFullBasesCheckAreRolledBack() throws Exception {
        // The engine's bases check runs over the antivirus, started as the antivirus tests start it.
        AntivirusTestSupport.init(RuntimeEnvironment.getApplication());
        UpdaterImpl impl0 = new UpdaterImpl(new HttpTransport());
        Method build = UpdaterImpl.class.getDeclaredMethod("buildUpdateTask", UpdateType.class, UpdateEventListener.class);
        build.setAccessible(true);
        List<String> names = Arrays.asList(((BaseProvider) build.invoke(impl0, UpdateType.All, null)).getFileNames());
        serve(names.toArray(new String[0]));
        String checked = servedFile(names, new TargetFileCheck(tmp.getRoot(), bases).getFileNames()[0]);
        Files.write(new File(bases, checked).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        UpdaterImpl impl = update(UpdateType.All, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,6, 4,6]", events.toString());
        // The replaced base is back under its name, and its backup is gone.
        for (File file : bases.listFiles()) {
            if (file.isFile()) {
                assertEquals(file.getName().equals(checked),
                        "old".equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
    }

    @Test
    public void antivirusUpdateMovesOnlyTheAntivirusBases() throws Exception {
        List<String> names = sourceNames(UpdateType.All);
        serve(names.toArray(new String[0]));
        String directory = servedFile(names, new DirectoryUpdateSource(tmp.getRoot(), bases).getFileNames()[0]);
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        String financial = servedFile(names, new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0]);
        UpdaterImpl impl = update(UpdateType.Antivirus, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,0, 4,0]", events.toString());
        assertTrue(new File(bases, directory).isFile());
        assertFalse(new File(categorizer.getBasesDir(), financial).exists());
        assertFalse(new File(bases, financial).exists());
        assertEquals(0, ((File) field(impl, "updateDir")).list().length);
    }

    @Test
    public void failingSourceRestoresTheBasesItReplaced() throws Exception {
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        Files.write(new File(categorizer.getBasesDir(), "f0").toPath(), "bank.example Bank\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, categorizer.load());
        List<String> before = Arrays.asList(categorizer.getBasesDir().list());
        String name = new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0];
        serve(new String[] {name}, "bank.example NoSuchCategory\n");
        UpdaterImpl impl = update(UpdateType.FinancialCategorizer, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,2, 4,2]", events.toString());
        assertEquals(2, field(impl, "resultCode"));
        assertEquals("bank.example Bank\n", new String(Files.readAllBytes(new File(categorizer.getBasesDir(), "f0").toPath()), StandardCharsets.UTF_8));
        assertEquals(before, Arrays.asList(categorizer.getBasesDir().list()));
        assertEquals(FinanceCategory.Bank, categorizer.categorizeUrl("https://bank.example/"));
    }

    @Test
    public void financialUpdatePutsTheBasesInTheCategorizersDirAndLoadsThem() throws Exception {
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        // The sandbox's categorizer may be one that an earlier test made on a folder now deleted.
        categorizer.getBasesDir().mkdirs();
        String name = new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0];
        serve(new String[] {name}, "bank.example Bank\n");
        UpdaterImpl impl = update(UpdateType.FinancialCategorizer, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,0, 4,0]", events.toString());
        assertEquals(0, field(impl, "resultCode"));
        assertTrue(new File(categorizer.getBasesDir(), "f0").isFile());
        assertEquals(FinanceCategory.Bank, categorizer.categorizeUrl("https://www.bank.example/"));
        assertEquals(0, ((File) field(impl, "updateDir")).list().length);
    }

    @Test
    public void secondUpdateAgainstTheIndexSavedWithTheBasesFindsNothingNew() throws Exception {
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        serve(new String[] {new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0]}, "bank.example Bank\n");
        update(UpdateType.FinancialCategorizer, server.getUrl());
        UpdaterImpl impl = update(UpdateType.FinancialCategorizer, server.getUrl());
        assertEquals("[0,0, 5,0, 1,0, 4,1]", events.toString());
        assertEquals(1, field(impl, "resultCode"));
    }

    @Test
    public void withoutAUrlTheServersComeFromTheUpdaterConfig() throws Exception {
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        serve(new String[] {new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0]}, "bank.example Bank\n");
        Files.write(new BaseDescriptor("", 0, "").getDataDir().toPath(),
                ("\n" + server.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        UpdaterImpl impl = update(UpdateType.FinancialCategorizer, null);
        assertEquals("[0,0, 5,0, 1,0, 2,0, 3,0, 4,0]", events.toString());
        assertEquals(0, field(impl, "resultCode"));
    }

    @Test
    public void cancelledUpdateLeavesTheBasesAsTheyWere() throws Exception {
        serve(new String[] {"a"});
        cancel = true;
        UpdaterImpl impl = update(UpdateType.All, server.getUrl());
        assertEquals("[0,0, 4,3]", events.toString());
        assertEquals(3, field(impl, "resultCode"));
        assertEquals(basesAtStart, Arrays.asList(bases.list()));
    }

    @Test
    public void indexNotSignedByAKeyOfTheKeyFileFailsAfterThreeTries() throws Exception {
        serve(new String[] {"a"});
        UpdateServer other = new UpdateServer(site);
        other.writeKeyFile(new BaseDescriptor("", 0, "").getCacheDir());
        other.close();
        UpdaterImpl impl = update(UpdateType.All, server.getUrl());
        assertEquals("[0,0, 5,0, 5,0, 5,0, 4,6]", events.toString());
        assertEquals(6, field(impl, "resultCode"));
        assertEquals(basesAtStart, Arrays.asList(bases.list()));
    }

    @Test
    public void updateFromAnArchiveUrlSavesTheIndexInTheFolder() throws Exception {
        serve(new String[] {"a"});
        File dest = tmp.newFolder("dest");
        UpdaterImpl impl = new UpdaterImpl(new HttpTransport());
        assertEquals(0, impl.updateFromArchive(server.getUrl(), "", Architecture.ARCH_ABI.Armv7, tmp.newFolder("archive"), dest));
        assertTrue(new File(dest, "a/f0").isFile());
        assertEquals(2, dest.list().length);
        assertFalse(impl.isUpdating());
    }

    /**
     * The bases package build, as the maker's packaging tool runs it (a private method kept by
     * name): each supported ABI's bases come from the update server into that ABI's folder of the
     * package; without an emulator manifest each ABI is listed as not updated.
     */
    @Test
    public void basesPackageTakesEachAbisBasesFromTheServer() throws Exception {
        serve(new String[] {"a"});
        Field abiDirs = ScanCompleteNotifier.class.getDeclaredField("abiDirNames");
        abiDirs.setAccessible(true);
        Set<Object> dirs = new HashSet<>(((Map<?, ?>) abiDirs.get(null)).values());
        File in = tmp.newFile("in.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
            for (Object dir : dirs) {
                zip.putNextEntry(new ZipEntry(dir + "/old"));
                zip.write("old".getBytes(StandardCharsets.UTF_8));
            }
        }
        File out = tmp.newFolder("package");
        Method create = ScanCompleteNotifier.class.getDeclaredMethod("createBasesPackage", File.class, File.class, String.class);
        create.setAccessible(true);
        assertEquals(2, ((List<?>) create.invoke(new ScanCompleteNotifier(), in, out, server.getUrl())).size());
        try (ZipFile zip = new ZipFile(out.listFiles()[0])) {
            for (Object dir : dirs) {
                assertTrue(zip.getEntry(dir + "/old") != null);
                assertEquals("a", new String(zip.getInputStream(zip.getEntry(dir + "/f0")).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void anUpdaterTellsItsStateAndServerOnlyWhileItUpdates() throws Exception {
        serve(new String[] {"a"});
        List<String> seen = new ArrayList<>();
        Updater[] updater = new Updater[1];
        updater[0] = Updater.getInstance(new HttpTransport() {
            @Override
            public UrlConnection openConnection(String url) throws IOException {
                seen.add(updater[0].isUpdateInProgress() + " " + updater[0].getUpdateServer());
                return super.openConnection(url);
            }
        });
        assertFalse(updater[0].isUpdateInProgress());
        Field impl = Updater.class.getDeclaredField("impl");
        impl.setAccessible(true);
        update((UpdaterImpl) impl.get(updater[0]), UpdateType.All, server.getUrl());
        assertEquals("true " + server.getUrl(), seen.get(0));
        assertFalse(updater[0].isUpdateInProgress());
        assertEquals(null, updater[0].getUpdateServer());
    }

    /**
     * The maker's statistics module, which the plugin manager would find by its name, is not
     * here: the lookup answers with the statistics plugin's wrapper over a test plugin instead.
     */
    @Test
    public void onlyASuccessfulUpdateIsReportedToTheStatisticsPlugin() throws Exception {
        KfpStatisticPluginImpl plugin = PluginTestSupport.statisticsPlugin();
        FinancialCategorizer categorizer = FinancialCategorizer.getInstance();
        categorizer.getBasesDir().mkdirs();
        serve(new String[] {new CategorizerUpdateSource(tmp.getRoot(), categorizer).getFileNames()[0]}, "bank.example Bank\n");
        try (MockedStatic<KfpStatisticPluginImpl> lookup = Mockito.mockStatic(KfpStatisticPluginImpl.class, Mockito.CALLS_REAL_METHODS)) {
            lookup.when(KfpStatisticPluginImpl::findInstance).thenReturn(plugin);
            String before = SdkTestSupport.stubState("kfp.basesUpdated");
            cancel = true;
            assertEquals(3, field(update(UpdateType.FinancialCategorizer, server.getUrl()), "resultCode"));
            Thread.sleep(200);
            assertEquals(before, SdkTestSupport.stubState("kfp.basesUpdated"));
            cancel = false;
            long start = System.currentTimeMillis();
            assertEquals(0, field(update(UpdateType.FinancialCategorizer, server.getUrl()), "resultCode"));
            String after = before;
            for (int i = 0; i < 250 && Objects.equals(before, after); i++) {
                Thread.sleep(20);
                after = SdkTestSupport.stubState("kfp.basesUpdated");
            }
            assertTrue(Long.parseLong(after) >= start);
        }
    }

    @Test
    public void stagingCleanupRestoresTheBackedUpBasesAndEmptiesTheStaging() throws Exception {
        File dir = tmp.newFolder("bases");
        File staging = new File(dir, ((File) field(new UpdaterImpl(new HttpTransport()), "updateDir")).getName());
        staging.mkdir();
        Files.write(new File(dir, "x").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(staging, "x").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        File backup = FileBackup.moveFile(new File(staging, "x"), dir, null).get(0);
        File leftover = new File(staging, StringTable.getNames()[0]);
        leftover.mkdir();
        Files.write(new File(leftover, "part").toPath(), "part".getBytes(StandardCharsets.UTF_8));
        UpdaterImpl.cleanStaging(dir);
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "x").toPath()), StandardCharsets.UTF_8));
        assertFalse(backup.exists());
        assertFalse(leftover.exists());
    }
}
