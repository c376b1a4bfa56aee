package com.norsavia.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the package installer that unpacks an app's native libraries (not part of the
 * SDK's own code). The SDK loads its libraries from the library dir by names that it keeps to
 * itself; when a start fails because a library file in that dir is missing, this helper installs
 * the stand-in library (stubs/native, built by Maven) at exactly the path that the load error
 * names and runs the start again. It is linked, not copied, so that every name resolves to the
 * one library image the JVM already holds, with one copy of the stand-in's state.
 */
public final class LibraryInstaller {

    /** A start that may fail to load a library. */
    public interface Start {
        void run() throws Exception;
    }

    private LibraryInstaller() {
    }

    /**
     * Runs the start; each time it fails with an UnsatisfiedLinkError (itself or as a cause) that
     * names a file in libraryDir, installs the stand-in library there and runs the start again.
     * Any other failure, or one that an installed file did not cure, is thrown on.
     */
    public static void start(File libraryDir, Start start) throws Exception {
        String dir = libraryDir.getAbsolutePath() + File.separator;
        while (true) {
            try {
                start.run();
                return;
            } catch (Throwable t) {
                Path missing = missingLibrary(t, dir);
                if (missing == null || Files.exists(missing, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    throw rethrow(t);
                }
                install(missing);
            }
        }
    }

    /** The stand-in library: Maven passes its path as stub.native.lib. */
    public static Path standInLibrary() {
        return Paths.get(System.getProperty("stub.native.lib", "target/native/libstub.so")).toAbsolutePath();
    }

    private static void install(Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.createSymbolicLink(target, standInLibrary());
    }

    // The path of the first UnsatisfiedLinkError in the cause chain that names a file in dir.
    private static Path missingLibrary(Throwable t, String dir) {
        for (; t != null; t = t.getCause()) {
            String message = t.getMessage();
            int at = message == null ? -1 : message.indexOf(dir);
            if (t instanceof UnsatisfiedLinkError && at >= 0) {
                String path = message.substring(at).split("[\\s:]", 2)[0];
                if (path.length() > dir.length() && path.indexOf(File.separatorChar, dir.length()) < 0) {
                    return Paths.get(path);
                }
            }
        }
        return null;
    }

    private static Exception rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return (Exception) t;
    }
}
