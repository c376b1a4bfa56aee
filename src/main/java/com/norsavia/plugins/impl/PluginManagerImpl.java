/*
 * Singleton that finds plugin modules in a directory under the NorsaVia bases path and loads each
 * module's class through its own DexClassLoader. Modules whose class implements SdkPlugin are
 * instantiated, given the data provider and the event forwarder through load, and later run. The
 * required order is initialize once, then loadPlugins once, then runPlugins. The descriptors map
 * and the plugins list are shared state that findDescriptor, getPluginFile, getPluginDir and
 * getPlugins read. Static helpers expose the native run and stop notifications and descriptor
 * lookup to other classes.
 */
package com.norsavia.plugins.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.norsavia.NorsaVia;
import com.norsavia.internal2.DebugLog2;
import com.norsavia.internal2.PluginEventForwarder;
import com.norsavia.internal2.PluginInstaller;
import com.norsavia.internal2.PluginModule;
import com.norsavia.internal2.SdkCore;
import com.norsavia.internal2.SdkDataProviderImpl;
import com.norsavia.plugins.Plugin;
import com.norsavia.plugins.PluginManager;
import com.norsavia.plugins.SdkPlugin;
import com.norsavia.plugins.SdkPluginEventListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plugins manager. The class implements singleton pattern.
 */
public final class PluginManagerImpl
    implements
        PluginManager
{
    /**
     * LOG TAG
     */
    private static final String logTag = PluginManagerImpl.class.getSimpleName();

    /** Singleton instance. */
    private static volatile PluginManagerImpl instance;

    /**
     * Creates the plugin manager singleton. Throws if it was already created.
     */
    public static PluginManagerImpl initialize(Context context)
    {
        // A second call to initialize always throws, so later callers must use getInstance.
        if (instance != null)
        {
            byte b = encodedBytes[5];
            throw new IllegalStateException(decodeString(36, b, b | 34));
        }

        // Double-checked locking on the class, with a volatile field so other threads see a fully
        // built instance.
        if (instance == null)
            synchronized (PluginManagerImpl.class)
            {
                if (instance == null)
                    instance = new PluginManagerImpl(context);
            }
        return instance;
    }

    /**
     * Returns the singleton instance. Throws if it was not created yet.
     *
     * @return
     *        instance
     */
    public static PluginManagerImpl getInstance()
    {
        // Calling getInstance before initialize throws IllegalStateException.
        if (instance == null)
            throw new IllegalStateException(decodeString(72, decodeKey | 8, decodeKey | 32));

        return instance;
    }

    /** Root directory for installed plugins. */
    private final File pluginsDir;

    /** Plugins descriptors from subdirectories. */
    private Map<String, PluginModule> descriptors;

    /** All loaded plugins. */
    private List<SdkPlugin> plugins;

    /** Plugin descriptors subdirectory. */
    private String pluginSubdirName;

    /** Native library directory for plugins. */
    private String nativeLibDir;

    /** Plugins API implementation. */
    private final SdkDataProviderImpl pluginHost;

    /** Event listener passed to the loaded plugins. */
    private SdkPluginEventListener eventListener;

    private PluginManagerImpl(Context context)
    {
        // The forwarder holds this manager so plugin events can route back to it.
        this.eventListener = new PluginEventForwarder(this);
        // Plugin root: a child directory of the bases path whose name is decoded.
        this.pluginsDir = new File(NorsaVia.getPathToBases(), decodeString(89, encodedBytes[33], -encodedBytes[140]));
        // May be null when the package lookup fails.
        this.nativeLibDir = getNativeLibraryDir(context);
        this.pluginHost = new SdkDataProviderImpl();
        // Decoded name of the subdirectory that holds descriptors, passed to PluginInstaller.
        this.pluginSubdirName = decodeString(decodeKey | 81, encodedBytes[30] - 1, -encodedBytes[6]);
    }

    /**
     * Loads and initializes plugins. Throws if they were already loaded.
     */
    public void loadPlugins() throws IOException
    {
        SdkCore core = SdkCore.getInstance();
        // Once plugins is non-null, a second call throws. If collectModules returned null, plugins
        // stays null and a later call can try again.
        if (plugins != null)
            throw new IllegalStateException(decodeString(encodedBytes[5], encodedBytes[13], decodeKey | 36));

        // mkdir creates only the last path level, and its result is not checked.
        if (!pluginsDir.exists())
            pluginsDir.mkdir();

        PluginInstaller installer = new PluginInstaller(core.getContext(), pluginsDir.getAbsolutePath(), pluginSubdirName);
        descriptors = installer.collectModules();
        if (descriptors != null)
        {
            // Every class that loaded successfully gets load with the same host and listener, in
            // list order, before runPlugins runs it.
            plugins = loadPluginClasses(descriptors, nativeLibDir);
            if (plugins != null)
            {
                for(SdkPlugin plugin : plugins)
                {
                    plugin.load(pluginHost, eventListener);
                }
            }
        }
    }

    /**
     * Gets collection of loaded plugins.
     *
     * @return
     *        collection of loaded plugins
     */
    public List<SdkPlugin> getLoadedPlugins()
    {
        // Returns a read-only view of the list, or an empty list before loading, so callers never
        // receive null.
        return (plugins != null) ? Collections.unmodifiableList(plugins) :
                                      Collections.<SdkPlugin>emptyList();
    }

    /**
     * Runs all loaded plugins.
     */
    public void runPlugins()
    {
        // Plugins run in load order. Running before loadPlugins does nothing because the list is
        // empty.
        List<SdkPlugin> pluginsList = this.getLoadedPlugins();
        if (pluginsList != null)
        {
            for(SdkPlugin plugin : pluginsList)
                plugin.run();
        }
    }

    /**
     * Finds the plugin module by its plugin class name, or null if not found.
     */
    private PluginModule findDescriptor(String moduleName)
    {
        // Linear scan of the descriptor values that matches on the manifest value, the class name
        // loaded below, not on the map key. The first match in map iteration order wins.
        if (descriptors != null)
        {
            for(PluginModule descr : descriptors.values())
            {
                if (descr.getManifestValue().equals(moduleName))
                    return descr;
            }
        }
        return null;
    }

    /**
     * Gets file associated with module or null if not found.
     */
    public File getPluginFile(String moduleName)
    {
        PluginModule descr = findDescriptor(moduleName);
        // A file is returned only when the descriptor has a companion file. Its name is the module
        // name plus a decoded suffix, inside the module directory.
        return (descr != null) && descr.hasCompanionFile() ?
                        (new File(descr.getDirectory(), descr.getModuleName() +
                                decodeString(decodeKey | 44, decodeKey | 24, encodedBytes[5])))
                        : null;
    }

    /**
     * Gets directory associated with module or null if not found.
     */
    public File getPluginDir(String moduleName)
    {
        PluginModule descr = findDescriptor(moduleName);
        // Returns the module's directory, or null when no descriptor matches.
        return (descr != null) ? descr.getDirectory() : null;
    }

    /**
     * Wraps the loaded KFP statistics plugin for public use.
     *
     * @see com.norsavia.plugins.PluginManager#getPlugins()
     */
    @Override
    public List<Plugin> getPlugins()
    {
        List<Plugin> activeList = new ArrayList<Plugin>(1);
        List<SdkPlugin> loadedList = getLoadedPlugins();
        for(SdkPlugin loaded : loadedList)
        {
            // The runtime class name equals the manifest value used in loadClass, so
            // findDescriptor locates this plugin's descriptor.
            String moduleName = loaded.getClass().getName();
            PluginModule descriptor = findDescriptor(moduleName);
            // Only descriptors flagged by isStale qualify, and among those only the one class
            // whose name matches the decoded name.
            if ( (descriptor != null) && (descriptor.isStale()) )
            {
                // A new wrapper is built on every call. Its constructor throws if SdkCore has no
                // context.
                if (decodeString(decodeKey | 124, decodeKey, 53).equals(moduleName))
                    activeList.add(new KfpStatisticPluginImpl(loaded, descriptor));
            }
        }
        return activeList;
    }

    /**
     * Returns the application's native library directory, or null if it is not found.
     */
    private static String getNativeLibraryDir(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 request the ApplicationInfo with no extra data; nativeLibraryDir is read
            // from it.
            return packageManager.getApplicationInfo(context.getPackageName(), 0).nativeLibraryDir;
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    private static List<SdkPlugin> loadPluginClasses(Map<String,PluginModule> descriptors, String nativeLibraryDir)
    {
        ArrayList<SdkPlugin> plugins = new ArrayList<SdkPlugin>();
        for (PluginModule descriptor : descriptors.values())
        {
            // The package file is the module name plus a decoded extension, located in the module
            // directory.
            File pluginPackageFile = new File(descriptor.getDirectory(), descriptor.getModuleName() +
                    decodeString(encodedBytes[71], encodedBytes[130] + 1, encodedBytes[5]));
            // Each module gets its own output directory for optimized code, created if it is
            // missing.
            File optimizedDir = new File(descriptor.getDirectory(), decodeString(92, encodedBytes[130] + 1, 65));
            if (!optimizedDir.exists()) optimizedDir.mkdir();

            // Native library search order is the app's library directory first, then the module
            // directory, joined by the platform path separator.
            String librarysDir = nativeLibraryDir + File.pathSeparator +
                    descriptor.getDirectory().getAbsolutePath();
            // The parent loader is the one that loaded SdkPlugin, so a plugin class and the host
            // share the same SdkPlugin type and the isAssignableFrom check can succeed.
            ClassLoader loader = new DexClassLoader(pluginPackageFile.getAbsolutePath(),
                                    optimizedDir.getAbsolutePath(),
                                    librarysDir, SdkPlugin.class.getClassLoader());
            try {
                Class<?> pluginClass = loader.loadClass(descriptor.getManifestValue());
                // Classes that do not implement SdkPlugin are skipped without notice.
                if (SdkPlugin.class.isAssignableFrom(pluginClass)) {
                    // Needs an accessible no-argument constructor; any failure lands in the catch
                    // below.
                    Object plugin = pluginClass.newInstance();
                    plugins.add((SdkPlugin)plugin);
                }
            } catch (Exception e) {
            	// Any exception is logged and that module skipped, so one broken module does not
            	// stop the rest.
            	DebugLog2.ignoreException(e);
            }
        }
        // May be empty but is never null.
        return plugins;
    }

    /**
     * Notifies native code that the plugin is run.
     *
     * @param moduleName
     *            Plugin module name
     */
    private native void onRunPlugin(String moduleName);

    /**
     * Notifies native code that the plugin is stopped.
     *
     * @param moduleName
     *            Plugin module name
     */
    private native void onStopPlugin(String moduleName);
    /**
     * Lets other classes trigger the private native run notification for a module name.
     */
    public static void runPlugin(PluginManagerImpl subject, String moduleName) {
    	subject.onRunPlugin(moduleName);
	}

    /**
     * Lets other classes trigger the private native stop notification.
     */
    public static void stopPlugin(PluginManagerImpl subject, String moduleName) {
    	subject.onStopPlugin(moduleName);
	}

    /**
     * Exposes the private descriptor lookup, with the same null result when nothing matches.
     */
    public static PluginModule findDescriptorFor(PluginManagerImpl subject, String moduleName) {
    	return subject.findDescriptor(moduleName);
	}

    /**
     * Decodes a string from encodedBytes; each byte is derived from the previous one.
     */
    private static String decodeString(int offsetShift, int lengthShift, int baseShift) {
        // The first output byte is baseShift + 46.
        int value = baseShift + 46;
        int offset = 129 - offsetShift;
        // Output length is 37 - lengthShift, so lengthShift 30 yields 7 bytes that consume 6 table
        // entries from index 130 - offsetShift onward.
        byte[] decodedBytes = new byte[37 - lengthShift];
        int last = decodedBytes.length - 1;
        for (int i = 0; ; i++) {
            decodedBytes[i] = (byte) value;
            if (i == last) {
                break;
            }
            // Each next byte is the previous value plus the next table entry minus 2.
            value = value + encodedBytes[++offset] - 2;
        }
        // Byte-to-char mapping with high byte 0; the result is interned.
        return new String(decodedBytes, 0).intern();
    }
    private static final byte[] encodedBytes = new byte[] {
                    101, -111, -2, 124, 14, 0, -61, 63, -8, 20, -1, -9, 15, 3,
                    -6, 16, -73, 68, -2, 11, -12, 4, 7, 7, -67, 63, -3, 12, -64,
                    31, 29, 12, -30, 30, 11, -12, 4, 7, -9, 3, 21, -2, 11,
                    -12, 4, 7, 7, 3, 6, -2, 11, -12, 4, 7, 7, 62, -7, 19,
                    30, 11, -12, 4, 7, -31, 22, 15, -11, 8, 0, 15, -80, 75,
                    12, -81, 80, 3, 7, -82, 75, 7, -3, 13, -13, 1, 68, 4, -1,
                    3, -9, 15, 4, -9, -2, 16, 30, 11, -12, 4, 7, -31, 22, 15,
                    -11, 8, 0, 15, -80, 74, -5, 20, -81, 68, 5, 2, 11, -76,
                    67, 13, 8, -11, -2, 5, 23, -87, 75, 7, -3, 13, -13, 1, 32,
                    9, -87, 86, -3, -77, 78, 5, -12, 5, -66, 82, -2, 11, -12, 4,
                    7, 7, -81, 75, 7, -76, 85, -12, 0, 14, 1, -8, -66, 86, -9,
                    6, -6 };

    /**
     * Combined with bitwise OR into several decoder arguments.
     */
    private static int decodeKey = 2;
}
