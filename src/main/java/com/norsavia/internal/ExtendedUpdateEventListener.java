/*
 * Listener contract that adds callbacks for each downloaded file and for each applied set of
 * components to the base update listener.
 */
package com.norsavia.internal;

import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.norsavia.updater.UpdateEventListener;

@NotObfuscated
public interface ExtendedUpdateEventListener extends UpdateEventListener {
    void onFileDownloaded(UpdaterFileInfo file, int result);

    void onComponentApplied(String[] components, int errorCode);
}
