package com.dorrarex.components.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that keeps its name in a shrunk build.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NotObfuscated {
}
