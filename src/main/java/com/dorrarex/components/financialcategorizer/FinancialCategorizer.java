package com.dorrarex.components.financialcategorizer;

import android.net.Uri;
import android.util.Log;

import com.dorrarex.components.utils.annotations.NotObfuscated;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the financial category of a web address from the category bases in its own bases
 * directory. Each bases file holds lines "host category", the category being the name of a
 * {@link FinanceCategory}; a host's entry covers its subdomains too.
 */
@NotObfuscated
public final class FinancialCategorizer {
    private static final String TAG = FinancialCategorizer.class.getSimpleName();
    private static final String BASES_DIR_NAME = "financial";

    /** Codes of {@link #loadBases}: loaded, no bases to load, the bases could not be read. */
    private static final int LOADED = 0;
    private static final int NO_BASES = 1;
    private static final int READ_ERROR = 2;

    private static volatile FinancialCategorizer instance;

    private final File basesDir;
    private volatile Map<String, FinanceCategory> categories = Collections.emptyMap();

    private FinancialCategorizer(File basesDir) {
        this.basesDir = basesDir;
        // The updater moves new bases into this directory.
        basesDir.mkdirs();
    }

    /**
     * Only the first call sets the data directory; the bases live in a directory of their own
     * under it.
     */
    public static synchronized void init(String dataDir) {
        if (instance == null) {
            instance = new FinancialCategorizer(new File(dataDir, BASES_DIR_NAME));
        }
    }

    public static FinancialCategorizer getInstance() {
        FinancialCategorizer current = instance;
        if (current == null) {
            throw new IllegalStateException("FinancialCategorizer is not initialized");
        }
        return current;
    }

    public File getBasesDir() {
        return basesDir;
    }

    public int load() {
        return loadBases(basesDir.getAbsolutePath());
    }

    /**
     * Reads every bases file of the directory and replaces the categories only when all were
     * read.
     */
    public int loadBases(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null || files.length == 0) {
            return NO_BASES;
        }
        Map<String, FinanceCategory> loaded = new HashMap<>();
        try {
            for (File file : files) {
                if (file.isFile()) {
                    readBase(file, loaded);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot read the financial bases: " + e.getMessage());
            return READ_ERROR;
        }
        categories = loaded;
        return LOADED;
    }

    private static void readBase(File file, Map<String, FinanceCategory> into) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    into.put(parts[0].toLowerCase(), FinanceCategory.valueOf(parts[1]));
                }
            }
        }
    }

    public FinanceCategory categorizeUrl(String url) {
        String address = url.contains("://") ? url : "http://" + url;
        return categorizeHost(Uri.parse(address).getHost());
    }

    public FinanceCategory categorizeUrl(URL url) {
        return categorizeHost(url.getHost());
    }

    private FinanceCategory categorizeHost(String host) {
        if (host == null) {
            return FinanceCategory.Unknown;
        }
        Map<String, FinanceCategory> current = categories;
        String name = host.toLowerCase();
        while (true) {
            FinanceCategory category = current.get(name);
            if (category != null) {
                return category;
            }
            int dot = name.indexOf('.');
            if (dot < 0) {
                return FinanceCategory.Unknown;
            }
            name = name.substring(dot + 1);
        }
    }
}
