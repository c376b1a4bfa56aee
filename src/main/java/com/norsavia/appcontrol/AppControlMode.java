package com.norsavia.appcontrol;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Which lists application control applies.
 */
@PublicAPI
public enum AppControlMode {
    BlackList,
    WhiteList,
    BothLists
}
