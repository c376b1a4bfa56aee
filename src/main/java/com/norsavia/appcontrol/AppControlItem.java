package com.norsavia.appcontrol;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.appcategorizer.AppCategory;

/**
 * An entry of an application control list: a package, or a category of applications.
 */
@PublicAPI
public interface AppControlItem {
    AppCategory getCategory();

    String getPackage();
}
