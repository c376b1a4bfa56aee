package com.norsavia.appcontrol;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * What application control does with an application that is opened.
 */
@PublicAPI
public enum AppControlAction {
    Allow,
    Block,
    Default
}
