package com.norsavia.updater;

import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.norsavia.NorsaVia;
import com.norsavia.internal.ExtendedUpdateEventListener;
import com.norsavia.internal.UpdaterFileInfo;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.IndexUpdater;
import com.norsavia.internal2.UpdaterCallback;
import com.norsavia.internal2.ComponentId;
import com.norsavia.internal2.DeviceInfo;
import com.norsavia.internal2.ScanRequest;
import com.norsavia.internal2.FileBackup;
import com.norsavia.internal2.LicenseManager2;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.internal2.StatisticsScheduler;
import com.norsavia.internal2.SettingsAccessor;
import com.norsavia.internal2.ServiceStateHolder;
import com.norsavia.internal2.BaseProvider;
import com.norsavia.internal2.BaseDescriptor;
import com.norsavia.internal2.ArchiveUpdateCallback;
import com.dorrarex.components.cloudinfo.CloudInfoService;
import com.norsavia.internal2.ScanCompleteNotifier;
import com.norsavia.internal2.CompositeBaseProvider;
import com.norsavia.internal2.TargetFileCheck;
import com.norsavia.internal2.DirectoryUpdateSource;
import com.norsavia.internal2.StringTable;
import com.norsavia.internal2.CompositeUpdateSource;
import com.norsavia.internal2.EmulatorUpdateSource;
import com.norsavia.internal2.CategorizerUpdateSource;
import com.norsavia.internal2.DataDirMigrator;
import com.norsavia.internal2.RootDetectorCheck;
import com.norsavia.rootdetector.RootDetector;
import com.norsavia.sdkstatus.ComponentStatus;
import com.norsavia.shared.Architecture.ARCH_ABI;
import com.evvania.ksn.locator.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class UpdaterImpl implements UpdaterCallback
{
    private final ReentrantLock updateLock = new ReentrantLock();

    private final File updateDir;
    private final File basesDir;
    private final UpdateTransport transport;
    private UpdateEventListener listener;

    private IndexUpdater updater;

    private int resultCode;
    private BaseProvider updateTask;

    public UpdaterImpl(final UpdateTransport transport)
    {
        this.transport = transport;
        this.basesDir = NorsaVia.getPathToBases();
        this.updateDir = getTempDir(basesDir);
        updateDir.mkdir();
    }

    /**
     * Returns an empty string.
     * @return empty string.
     */
    private String getEmptyString()
    {
        return "";
    }

    /**
     * Updates all components.
     * @param guid The update guid.
     * @param eventListener Update event listener.
     * @throws SdkLicenseViolationException
     */
    public void updateAll(final String guid, final UpdateEventListener eventListener) throws SdkLicenseViolationException
    {
        final LicenseManager2 lm = LicenseManager2.getInstance();
        final BaseDescriptor base = new BaseDescriptor(lm.getOwnerName(), ServiceLocator.getInstance().getHandle(), getEmptyString());
        // updateTask must be set before doUpdate, because onStateChanged evaluates it when the
        // download finishes.
        updateTask = buildUpdateTask(UpdateType.All, eventListener);
        doUpdate(guid, base, eventListener);
    }

    /**
     * Updates the anti-virus bases.
     * @param guid The update guid.
     * @param eventListener Update event listener.
     * @throws SdkLicenseViolationException
     */
    public void updateAntivirus(final String guid, final UpdateEventListener eventListener) throws SdkLicenseViolationException
    {
        final BaseDescriptor base = new BaseDescriptor(LicenseManager2.getInstance().getEmail(), ServiceLocator.getInstance().getHandle(), getEmptyString());
        updateTask = buildUpdateTask(UpdateType.Antivirus, eventListener);
        doUpdate(guid, base, eventListener);
    }

    /**
     * Updates the financial categorizer.
     * @param guid The update guid.
     * @param eventListener Update event listener.
     * @throws SdkLicenseViolationException
     */
    public void updateFinancialCategorizer(final String guid, final UpdateEventListener eventListener) throws SdkLicenseViolationException
    {
        final BaseDescriptor baseDescriptor = new BaseDescriptor(LicenseManager2.getInstance().getCompanyName(),
                                                                 ServiceLocator.getInstance().getHandle(), getEmptyString());
        updateTask = buildUpdateTask(UpdateType.FinancialCategorizer, eventListener);
        doUpdate(guid, baseDescriptor, eventListener);
    }

    /**
     * Updates the root detector.
     * @param guid The update guid.
     * @param eventListener Update event listener.
     * @throws SdkLicenseViolationException
     */
    public void updateRootDetector(final String guid, final UpdateEventListener eventListener) throws SdkLicenseViolationException
    {
        final BaseDescriptor baseDescriptor = new BaseDescriptor(LicenseManager2.getInstance().getRegion(), ServiceLocator.getInstance().getHandle(), getEmptyString());
        updateTask = buildUpdateTask(UpdateType.RootDetector, eventListener);
        doUpdate(guid, baseDescriptor, eventListener);
    }

    /**
     * Returns the update providers which are needed for the updating
     * according {@link UpdateType parameter}.
     * @param updateType Update type.
     * @param eventListener Event listener.
     * @return The update providers which are needed for the updating
     *     according {@link UpdateType parameter}.
     */
    private BaseProvider buildUpdateTask(final UpdateType updateType, final UpdateEventListener eventListener)
    {
        // List order is the order handed to CompositeUpdateSource. For All, the migrator and
        // composite provider follow the directory source and precede the emulator, root detector
        // and categorizer; for any single type they come last.
        List<BaseProvider> result = new ArrayList<BaseProvider>();

        if (updateType == UpdateType.All || updateType == UpdateType.Antivirus)
        {
            result.add(new TargetFileCheck(updateDir, basesDir));
            result.add(new DirectoryUpdateSource(updateDir, basesDir));
        }
        if (updateType == UpdateType.All)
        {
            result.add(getDataDirMigrator());
            result.add(new CompositeBaseProvider(updateDir, basesDir));
        }

        if (updateType == UpdateType.All || updateType == UpdateType.Antivirus)
        {
            result.add(new EmulatorUpdateSource(updateDir, basesDir));
        }
        if (updateType == UpdateType.All || updateType == UpdateType.RootDetector)
        {
            result.add(new RootDetectorCheck(updateDir, basesDir, RootDetector.getInstance()));
        }
        if (updateType == UpdateType.All || updateType == UpdateType.FinancialCategorizer)
        {
            result.add(new CategorizerUpdateSource(updateDir, FinancialCategorizer.getInstance()));
        }

        // Every single-component update still ends with the migrator and composite provider, so
        // the bases directory is processed the same way as in a full update.
        if (updateType != UpdateType.All)
        {
            result.add(getDataDirMigrator());
            result.add(new CompositeBaseProvider(updateDir, basesDir));
        }

        return new CompositeUpdateSource(result, eventListener);
    }

    /**
     * @return {@code true} if the update is locked.
     */
    public boolean isUpdating()
    {
        // isLocked reports a lock held by any thread, not only the caller, so this is true while
        // another thread is inside doUpdate or updateFromArchive.
        return updateLock.isLocked();
    }

    /**
     * Updates the bases from the given files.
     * @param guid The update guid.
     * @param owner The owner passed to the base descriptor.
     * @param arch Architecture ABI.
     * @param archive Source file.
     * @param destDir Destination directory.
     * @return The result code of the updater.
     * @throws SdkLicenseViolationException
     * @throws IOException
     * @throws IllegalStateException if an update is already running.
     */
    public int updateFromArchive(final String guid, final String owner, final ARCH_ABI arch, final File archive, final File destDir)
            throws SdkLicenseViolationException, IOException
    {
        // tryLock does not wait, so a second concurrent update fails at once with
        // IllegalStateException instead of queuing behind the running one.
        if (!updateLock.tryLock())
        {
            throw new IllegalStateException(decodeString(28, 35, 26));
        }
        SettingsAccessor ssh = ServiceStateHolder.getInstance();
        ssh.setFlagE(true);
        ssh.setShortA((short)(ssh.getShortA() + 1));
        ssh.reset();

        try
        {
            BaseDescriptor base = new BaseDescriptor(owner, ServiceLocator.getInstance().getHandle(), getEmptyString(), arch);
            // The archive is the source and destDir the target here, the reverse of the
            // bases-to-updateDir direction used by doUpdate.
            this.updater = new IndexUpdater(archive, destDir, transport);
            updater.startUpdate(guid, base, new ArchiveUpdateCallback(this));
            return updater.getLastSubcode();
        }
        finally
        {
            // Cleared in finally so getUpdateUrl returns null once the update ends, whether it
            // returned or threw.
            updater = null;
            updateLock.unlock();
        }
    }

    /**
     * @return The source URL of the running update, or {@code null} if no update is running.
     */
    public URL getUpdateUrl()
    {
        return updater != null ? updater.getSourceUrl() : null;
    }

    /**
     * Performs basic update process.
     * If an update hasn't been completed successfully, the last state of bases
     * will be kept intact.
     * @param guid The update guid.
     * @param base Update request parameters.
     * @param eventListener Update event listener.
     * @throws SdkLicenseViolationException
     * @throws IllegalArgumentException if the listener is {@code null}.
     * @throws IllegalStateException if an update is already running.
     */
    protected void doUpdate(final String guid, final DeviceInfo base, final UpdateEventListener eventListener)
            throws SdkLicenseViolationException
    {
        // The license is checked before the listener and the lock, so a license failure leaves no
        // lock held and no settings changed.
        LicenseChecker.check();

        if (eventListener == null)
        {
            final int lastIndex = -encodedData[21];
            final int offset = lastIndex | 0x2a;
            throw new IllegalArgumentException(decodeString(lastIndex, offset, offset & 0x51));
        }

        if (!updateLock.tryLock())
        {
            throw new IllegalStateException(decodeString(28, 35, 26));
        }
        SettingsAccessor ssh = ServiceStateHolder.getInstance();
        ssh.setFlagE(true);
        ssh.setShortA((short)(ssh.getShortA() + 1));
        ssh.reset();

        try
        {
            // This runs inside the try, so the lock is still released if removing the entries
            // throws.
            TargetInfoHelper.removeEntries(base.getDeviceId().split(decodeString(encodedData[76], encodedData[76] | 0x12, encodedData[76])));

            this.listener = eventListener;
            // Default result until a callback stores one; it stays 2 if onStateChanged never
            // reaches the final state.
            resultCode = 2;
            updater = new IndexUpdater(NorsaVia.getPathToBases(), updateDir, transport);
            updater.setThreatCounter(new CloudInfoService());
            // Files left in updateDir by an earlier run are removed before downloading, and again
            // after the update, so each run starts from an empty staging set.
            FileBackup.deleteFiles(updateDir, StringTable.getNames());

            // Corrupted bases switch to a partial update; the bases are reloaded only when that
            // update ends with result 0.
            boolean partialUpdate = NorsaVia.getLocalSdkStatus().getAvEngineStatus() == ComponentStatus.AvBasesCorrupted;
            updater.setVerifyDate(false);
            updater.update(guid, base, this, partialUpdate);

            if (partialUpdate && resultCode == 0)
            {
                ScanCompleteNotifier.reloadBases();
            }

            // Reported after the updater returns, so it carries the code stored by onStateChanged
            // or the default of 2.
            StatisticsScheduler.reportStatus(resultCode);

            TargetInfoHelper.updateHeurTargeted();
            this.listener = null;
            FileBackup.deleteFiles(updateDir, StringTable.getNames());
        }
        finally
        {
            updater = null;
            updateLock.unlock();
        }
    }

    /**
     * Returns the instance of class {@link DataDirMigrator}.
     * @return The instance of class {@link DataDirMigrator}.
     */
    public DataDirMigrator getDataDirMigrator()
    {
        // A new migrator is built on each call, so All gets its own instance in buildUpdateTask.
        return new DataDirMigrator(updateDir, cacheKey, partnerId, productId);
    }

    /**
     * The code map from the out to inside codes.
     */
    private static final int codeMap[][] =
    {
        {0, 0},
        {1, 1},
        {2, 2},
        {3, 3},
        {4, 4},
        {5, 5},
        {6, 6},
        {30, 7},
        {32, 6},
        {33, 6},
        {41, 41},
        {43, 43},
        {44, 44},
        {42, 42},
    };

    /**
     * Linear lookup over codeMap; a code with no row throws RuntimeException, so new updater codes
     * need a row here.
     */
    private int mapCode(final int code)
    {
        for (int i = 0, length = codeMap.length; i < length; ++i)
        {
            if (codeMap[i][0] == code)
            {
                return codeMap[i][1];
            }
        }

        throw new RuntimeException(decodeString(-encodedData[39], 114, 26));
    }

    /**
     * Identity map for state codes -1 to 5; it only rejects values outside that range.
     */
    private static final int[][] altCodeMap =
    {
        {-1, -1},
        {0, 0},
        {1, 1},
        {2, 2},
        {3, 3},
        {4, 4},
        {5, 5},
    };

    /**
     * Any state code outside -1..5 throws RuntimeException, which propagates out of
     * onStateChanged.
     */
    private int mapAltCode(final int code)
    {
        for (int i = 0, length = altCodeMap.length; i < length; ++i)
        {
            if (altCodeMap[i][0] == code)
            {
                return altCodeMap[i][1];

            }
        }

        throw new RuntimeException(decodeString(28, -encodedData[136], 26));
    }

    /**
     * Translate the error codes and call back the client's listeners.
     * Performs the necessary operations for the successful completion of the update.
     * {@inheritDoc}
     * @param ledStatus Updater state code.
     * @param error Updater error code.
     * @param request Request passed to the update task.
     * @return The result of the client's listener.
     */
    @Override
    public boolean onStateChanged(final int ledStatus, final int error, ScanRequest request)
    {
        final int innerError = mapCode(error);
        final int ledStatusMapped = mapAltCode(ledStatus);

        // State 2 with no error means the download finished; only then are the staged files
        // evaluated and moved into the bases directory.
        if (ledStatusMapped == 2 && innerError == 0)
        {
            listener.onUpdateEvent(ledStatusMapped, innerError);

            final int updatorResult = updateTask.evaluate(request);
            final int updatorErrorInner = mapCode(updatorResult);
            // Codes 0 and 1 both count as success; on any other code the files stay in updateDir
            // and the bases are not touched.
            if (isSuccessCode(updatorErrorInner))
            {
                // move bases
                List<File> movedBases = FileBackup.moveFiles(updateDir, basesDir);
                // delete backup
                FileBackup.deleteAll(movedBases);
            }
            SettingsAccessor ssh = ServiceStateHolder.getInstance();
            // The flag set when the update started is cleared before events 3 and 4 are sent, so
            // listeners see it already cleared.
            ssh.setFlagE(false);
            ssh.reset();
            listener.onUpdateEvent(3, updatorErrorInner);

            // Stored before the last event so doUpdate reads the evaluated result even if the
            // listener throws.
            resultCode = updatorErrorInner;
            return listener.onUpdateEvent(4, updatorErrorInner);
        }

        // State 4 with no evaluation step keeps the mapped error as the run's result.
        if (ledStatusMapped == 4)
        {
            resultCode = innerError;
        }

        return listener.onUpdateEvent(ledStatusMapped, innerError);
    }

    /**
     * Notify client about event according to {@code innerError} and {@code fileInfo}.
     *
     * @param fileInfo   File information.
     * @param innerError Error code.
     */
    @Override
    public void onFileDownloaded2(final ComponentId fileInfo, final int innerError)
    {
        // Plain UpdateEventListener instances get no per-file events; the code is mapped only when
        // someone will receive it.
        if (listener instanceof ExtendedUpdateEventListener)
        {
            final UpdaterFileInfo fi = new UpdaterFileInfo(fileInfo.getName(), fileInfo.getComponent());
            final int errCode = mapCode(innerError);
            ((ExtendedUpdateEventListener)listener).onFileDownloaded(fi, errCode);
        }
    }

    /**
     * Returns {@code true} is the error code corresponds to a successful update.
     * @param error Error code.
     * @return {@code true} is the error code corresponds to a successful update.
     */
    private static boolean isSuccessCode(final int error)
    {
        // 1 is accepted as well as 0, so a run that returns 1 still moves and commits the staged
        // files.
        return error == 0 || error == 1;
    }

    /**
     * Clean staging directory.
     *
     * @param basesDir bases directory
     */
    public static void cleanStaging(final File basesDir)
    {
        // Same arguments as getTempDir, so this restores backups within the staging directory
        // itself.
        File dir = new File(basesDir, decodeString(encodedData[23], 112, encodedData[12]));
        FileBackup.restoreBackups(dir, basesDir, StringTable.getNames());
    }

    /**
     * Get temp directory for files to be updated.
     *
     * @param basesDir bases directory.
     * @return temp directory with files to be updated.
     */
    private static File getTempDir(final File basesDir)
    {
        return new File(basesDir, decodeString(encodedData[23], 112, encodedData[12]));
    }

    /**
     * Delete the marker file from the bases directory.
     * @param basesDir Bases directory.
     */
    public static void deleteMarker(final File basesDir)
    {
        // The result of delete is ignored; a missing marker is not an error.
        new File(basesDir, decodeString(encodedData[15], encodedData[15] | 0x8b, 46)).delete();
    }

    /**
     * Move the marker file from the temp directory to the bases directory.
     * @param basesDir Bases directory.
     */
    public static void restoreMarker(final File basesDir)
    {
        final File downloadedMarker = new File(getTempDir(basesDir), decodeString(encodedData[15], encodedData[15] | 0x8b, 46));
        // Without a downloaded marker nothing changes, and a failed rename is ignored.
        if (downloadedMarker.exists())
        {
            downloadedMarker.renameTo(new File(basesDir, decodeString(encodedData[15], encodedData[15] | 0x8b, 46)));
        }
    }

    // encoded region
    private static int seed = 161;

    /**
     * Static fields start in source order, so this array must stay above cacheKey, partnerId and
     * productId, whose initializers read it through decodeString.
     */
    private static final byte[] encodedData = { 82, 110, -19, 5, -10, 3, 9, -11, 1, -16, 12, -7, 57, -1, -59, 4, -22, 4, 67, -56, 1, -21, 6, 2, -14, 3, -12, 15, -22, 13, -9, 56, -1, -49, -16, 61, -76, 9, -8, -29, 10, 1, -21, 13, 67, -75, -12, 81, -67, -13, -8, 11, 2, -5, -23, 87, -75, -7, 76, -82, -4, 1, 6, -13, 11, -16, -2, -31, -12, -3, 13, -11, 7, -15, 80, -69, 0, -15, 69, -79, 82, -68, -5, 67, -80, -9, 7, -2, -27, -7, -4, 3, -2, -1, -5, -4, 13, -1, 66, -87, 3, 10, 1, -21, 13, 67, -71, -19, 15, -11, -8, 82, -69, -14, 9, -3, 5,
        -5, -27, -7, -4, 3, -2, -1, -5, -4, 13, -1, 66, -87, 3, 10, 1, -21, 13, 67, -84, 11, -16, -4, 7, -10, 82, -69, -14, 9, -3, -7, 8, -3, -21, 1, 7, -14, 3, -12, 15, -22, 13, -9, 56, -1, -49, -16, 61, -76, 9, -8 };

    private static final String className = UpdaterImpl.class.getSimpleName();
    private static String cacheKey = decodeString(17, 17 + 1, 48);
    private static String partnerId = decodeString(17, 0x11 | 0x82, 48);
    private static String productId = decodeString(18, encodedData[76], encodedData[76] | 0x30);

    /**
     * Decodes a string from the encoded region.
     * Each next character is derived from the previous one and the next byte of the region.
     * @param lastIndex Index of the last character of the result.
     * @param offset Offset into the encoded region.
     * @param value Value of the first character.
     * @return the decoded string.
     */
    private static String decodeString(int lastIndex, int offset, int value)
    {
        // Builds lastIndex + 1 bytes. The first byte is value + 59; each later byte is the
        // previous one minus source[offset] minus 2, reading from offset + 4 onward. For example,
        // a previous byte of 100 and a source byte of 5 give 93.
        final byte[] source = encodedData;
        offset += 4;
        value += 59;
        int pos = 0;
        lastIndex++;
        byte[] decoded = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        int state;
        // The source is always the non-null static array, so the loop always starts by writing the
        // first byte.
        if (source == null)
        {
            previous = offset;
            delta = value;
            state = 0;
        }
        else
        {
            state = 1;
        }
        while (true)
        {
            if (state != 0)
            {
                decoded[pos] = (byte)value;
                if (pos == lastIndex)
                {
                    // The zero high byte turns each byte into a char in the range 0..255.
                    // Interning makes equal results share one String instance.
                    return new String(decoded, 0).intern();
                }
                pos++;
                previous = value;
                delta = source[offset];
                state = 0;
                continue;
            }
            value = previous + -delta - 2;
            offset++;
            state = 1;
        }
    }

    /**
     * The last step of an update, which moves the bases of one directory into another.
     */
    public BasesMove createUpdateResult() {
        return new BasesMove();
    }

    /**
     * Moves the files of a source directory into a target directory; a directory onto itself
     * stays as it is.
     */
    public static final class BasesMove {
        public boolean apply(File sourceDir, File targetDir) {
            return sourceDir.equals(targetDir) || FileBackup.moveFiles(sourceDir, targetDir) != null;
        }
    }
}
