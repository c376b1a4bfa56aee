package com.evvania.ksn.locator;

import android.content.Context;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.internal2.InstallIdStore;
import com.norsavia.internal2.ServiceStateHolder;
import com.norsavia.internal2.SettingsAccessor;
import com.norsavia.shared.Architecture;
import com.norsavia.shared.Architecture.ARCH_ABI;

import java.io.File;

/**
 * KSN component common settings.
 */
@NotObfuscated
public final class SystemSettings {

    /**
     * Replaced on every initialize call. It is volatile so readers see the latest object.
     */
    private static volatile SystemSettings instance;
    private final String dataDir;
    private final String pcid;
    private final String ticketFilePath;
    private final long updateTarget;
    private final int architecture;
    private final String productType;
    private final int partnerNumber;
    /**
     * uuid and productVersion are the only fields that can change after construction, through
     * their setters.
     */
    private String uuid;
    private String initPipePath;
    private String productVersion;
    private static final byte[] ENCODED = {35, 68, 127, -5, 8, -2, 14, -18, 20, -4, 10, -8, -3, 6, 2, 1, 5, 1, 9, 5, 0,
            -8, -3, 11, -3, 18, -18, 12, -1, 17, -65, 57, 0, 22, 8, -2, 14, -73, 4, -6, 76, 13, -80, 81, 4, 8, -81, 70,
            1, 14, 3, -4, 2};
    private static int stringSeed = 96;

    private SystemSettings(Context context, String dataDir, String productType, String productVersion,
                          int partnerNumber, long updateTarget) {
        // Device id and install id are read once here. Later changes elsewhere are picked up only
        // through setUUID.
        SettingsAccessor ss = ServiceStateHolder.getInstance();
        this.dataDir = dataDir;
        {
            this.pcid = ss.getTextC();
            // The ticket file lives under the data dir supplied by the caller.
            this.ticketFilePath = dataDir + File.separatorChar
                    + decode(stringSeed & 0x1d0, ENCODED[16], ENCODED[41]).intern();
            this.uuid = InstallIdStore.getInstallId(context);
            this.productType = productType;
            this.productVersion = productVersion;
            this.partnerNumber = partnerNumber;
            // Unlike the ticket file, the init pipe sits in the app's own files directory rather
            // than under dataDir.
            this.initPipePath = context.getFilesDir().getAbsolutePath() + File.separatorChar
                    + decode(ENCODED.length, ENCODED[20], ENCODED[20] | 0x1e).intern();
            this.updateTarget = updateTarget;
            ARCH_ABI ABI = Architecture.detectArchitecture();
            // 0 when the ABI cannot be detected.
            this.architecture = ABI != null ? ABI.getInt() : 0;
        }
    }

    /**
     * Creates the settings instance.
     *
     * @param context        Context
     * @param dataDir        the data dir
     * @param productType    name of the product
     * @param productVersion version of the product
     * @param partnerNumber  partner number
     * @param updateTarget   updater target
     */
    static void initialize(Context context, String dataDir,
                                 String productType, String productVersion, int partnerNumber,
                                 long updateTarget) {
        // This is package-private and not synchronized itself. ServiceLocator.initialize calls it
        // while holding its class lock. Each call overwrites the previous instance.
        instance = new SystemSettings(context, dataDir, productType, productVersion, partnerNumber, updateTarget);
    }

    static SystemSettings getInstance() {
        if (instance == null) {
            // Thrown when settings are read before initialize has run.
            throw new IllegalStateException(decode(ENCODED.length, ENCODED[23], ENCODED[20]).intern());
        }
        return instance;
    }

    /**
     * Gets data dir. Determined by external caller.
     *
     * @return data dir
     */
    public String getDataDir() {
        return dataDir;
    }

    /**
     * Gets device id.
     *
     * @return the pcid
     */
    public String getPCID() {
        return pcid;
    }

    /**
     * Gets ticket file path.
     *
     * @return the ticket file name
     */
    public String getTicketFilePath() {
        return ticketFilePath;
    }

    /**
     * Get install identifier.
     *
     * @return the install id
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Set the install id.
     *
     * @param uuid the uuid
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Gets product type.
     *
     * @return the product type
     */
    public String getProductType() {
        return productType;
    }

    /**
     * Gets product version.
     *
     * @return the product version
     */
    public String getProductVersion() {
        return productVersion;
    }

    /**
     * Sets product version.
     *
     * @param productVersion the product version
     */
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     * Gets partner number.
     *
     * @return the partner number
     */
    public int getPartnerNumber() {
        return partnerNumber;
    }

    /**
     * Get init-pipe path.
     *
     * @return path to file
     */
    public String getInitPipePath() {
        return initPipePath;
    }

    /**
     * Get updater target
     *
     * @return the update target
     */
    public long getUpdateTarget() {
        return updateTarget;
    }

    /**
     * Device architecture.
     *
     * @return the architecture
     */
    public int getArchitecture() {
        return architecture;
    }

    /**
     * Gets the project configuration version.
     *
     * @return the project configuration version
     */
    public String getProjectConfigVersion() {
        // Decoded again on every call. intern returns one shared instance for equal strings.
        return decode(ENCODED[20], ENCODED[15], ENCODED[33]).intern();
    }

    // Decodes a string from the encoded table.
    private static String decode(int value, int length, int offset) {
        // Worked example: length 0 gives 9 bytes, offset 0 starts reading the table at position
        // 34, and the first byte is value + 52, truncated to 8 bits.
        length += 9;
        byte[] source = ENCODED;
        int index = 0;
        int position = 34 - offset;
        value += 52;
        byte[] result = new byte[length];
        int previous = 0;
        int step = 0;
        int emit;
        if (source == null) {
            previous = position;
            step = value;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[index++] = (byte) value;
                if (index == length) {
                    return new String(result, 0);
                }
                previous = value;
                step = source[position];
                emit = 0;
                continue;
            }
            position++;
            // Each following byte is the previous byte plus the table entry minus 3. The byte cast
            // on store keeps only the low 8 bits.
            value = previous + step - 3;
            emit = 1;
        }
    }

}
