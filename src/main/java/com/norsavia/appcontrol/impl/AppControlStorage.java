/*
 * Keeps the app control settings (black list, white list and mode) as one object that
 * GeneralSettingsHolder loads or creates and later writes back through ServiceStateStorage. init
 * fills any field still null with an empty list or BlackList mode. It also re-attaches
 * stateStorage, which is transient and so is never restored from the stored form.
 */
package com.norsavia.appcontrol.impl;

import android.content.Context;

import com.norsavia.appcontrol.AppControlItem;
import com.norsavia.appcontrol.AppControlMode;
import com.norsavia.internal2.GeneralSettingsHolder;
import com.norsavia.shared.GeneralSettingsStorage;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppControlStorage extends GeneralSettingsStorage {
    private static final long serialVersionUID = 1L;
    private List<AppControlItem> mBlackList;
    private AppControlMode mMode;
    private List<AppControlItem> mWhiteList;
    private transient ServiceStateStorage stateStorage;

    public AppControlStorage(Context context, ServiceStateStorage stateStorage) {
        super(context, stateStorage);
    }

    @Override
    public void init(Context context, ServiceStateStorage stateStorage) {
        if (this.mBlackList == null) {
            this.mBlackList = new ArrayList<>();
        }
        if (this.mWhiteList == null) {
            this.mWhiteList = new ArrayList<>();
        }
        if (this.mMode == null) {
            this.mMode = AppControlMode.BlackList;
        }
        this.stateStorage = stateStorage;
    }

    /**
     * Synchronized on this object. It writes the whole object, so edits made to the returned lists
     * are included.
     */
    public synchronized void save() throws IOException {
        new GeneralSettingsHolder<>(this.stateStorage).updateSettings(this);
    }

    public static final AppControlStorage newInstance(Context context, ServiceStateStorage stateStorage) {
        return load(context, stateStorage);
    }

    private static final AppControlStorage load(Context context, ServiceStateStorage stateStorage) {
        return (AppControlStorage) new GeneralSettingsHolder<AppControlStorage>(stateStorage).loadOrCreate(context, AppControlStorage.class);
    }

    /**
     * Returns the field itself, so callers that change the list change the stored settings
     * directly.
     */
    public List<AppControlItem> getBlackList() {
        return this.mBlackList;
    }

    public List<AppControlItem> getWhiteList() {
        return this.mWhiteList;
    }

    public void setMode(AppControlMode appControlMode) {
        this.mMode = appControlMode;
    }

    public AppControlMode getMode() {
        return this.mMode;
    }
}
