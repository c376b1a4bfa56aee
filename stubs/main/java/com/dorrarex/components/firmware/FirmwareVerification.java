package com.dorrarex.components.firmware;

import com.evvania.ksn.locator.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the maker's firmware cloud check. The cloud's data is a list in the SDK's
 * data dir, in the file firmware.txt: one build a line, fields apart by tabs, "model incremental
 * verdict [update incremental]", the verdict a {@link Verdict} name; empty lines and lines from '#'
 * are skipped. A listed build answers as listed; an unlisted build, or no list, is Unknown with no
 * update.
 */
public class FirmwareVerification {
    private static final String LIST_NAME = "firmware.txt";

    public Result verify(String model, String incremental) throws IOException {
        File list = new File(ServiceLocator.getInstance().getSystemSettings().getDataDir(), LIST_NAME);
        if (list.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] fields = line.split("\t");
                    if (!line.startsWith("#") && fields.length >= 3
                            && fields[0].equals(model) && fields[1].equals(incremental)) {
                        return new Result(Verdict.valueOf(fields[2]), fields.length > 3 ? fields[3] : null);
                    }
                }
            }
        }
        return new Result(Verdict.Unknown, null);
    }
}
