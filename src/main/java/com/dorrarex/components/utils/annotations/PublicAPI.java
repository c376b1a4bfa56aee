package com.dorrarex.components.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that keeps its name in a shrunk build and belongs to the SDK's public API.
 */
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
