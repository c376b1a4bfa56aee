/*
 * Treats a list of BaseProvider components as one provider. File names are concatenated in list
 * order. Evaluation runs each component in turn and, if the listener is an
 * ExtendedUpdateEventListener, reports every result to it. Codes 0 and 1 let the loop continue;
 * any other code stops it and is returned at once.
 */
package com.norsavia.internal2;

import com.norsavia.internal.ExtendedUpdateEventListener;
import com.norsavia.updater.UpdateEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A combined component for updates.
 */
public final class CompositeUpdateSource implements BaseProvider {

    private final List<BaseProvider> components;
    private final ExtendedUpdateEventListener listener;

    /**
     * @param components set of components
     * @param listener update event listener
     */
    public CompositeUpdateSource(List<BaseProvider> components, UpdateEventListener listener) {
        // The list is copied, so later changes to the caller's list do not change which components
        // run.
        this.components = new ArrayList<BaseProvider> (components);
        // A listener of any other type gets no per-component callbacks, and the field stays null.
        if (listener instanceof ExtendedUpdateEventListener) {
            this.listener = (ExtendedUpdateEventListener) listener;
        } else {
            this.listener = null;
        }
    }

    @Override
    public String[] getFileNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (BaseProvider component : components) {
            result.addAll(Arrays.asList(component.getFileNames()));
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public int evaluate(ScanRequest scanRequest) {
        // Starts at 1 and drops to 0 once any component returns 0. For example, results 1, 0, 1
        // give 0; results 1, 1 give 1; an empty list gives 1.
        int finalCode = 1; // this code will be returned finally
        for (BaseProvider component : components) {
            int result = component.evaluate(scanRequest);
            if (listener != null) {
                // The callback runs before the code is checked, so a component that stops the loop
                // is still reported.
                listener.onComponentApplied(component.getFileNames(), result);
            }
            // any code other than 0 and 1 stops the evaluation
            if (result != 0 && result != 1) {
                return result;
            }
            if (result == 0) {
                finalCode = result;
            }
        }
        return finalCode;
    }


}
