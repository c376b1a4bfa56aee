package com.norsavia.shared;

import android.content.Context;

import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.Serializable;

/**
 * Base of the settings objects that GeneralSettingsHolder serializes into the host's storage. The
 * context and storage are not serialized: init hands them to a new or a loaded instance.
 */
public abstract class GeneralSettingsStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    protected GeneralSettingsStorage(Context context, ServiceStateStorage serviceStateStorage) {
        init(context, serviceStateStorage);
    }

    /**
     * Sets up a new instance, and supplies the transient context and storage to a loaded one.
     */
    public abstract void init(Context context, ServiceStateStorage serviceStateStorage);
}
