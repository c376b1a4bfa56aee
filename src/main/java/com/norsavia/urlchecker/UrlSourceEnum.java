package com.norsavia.urlchecker;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Source of a URL that is checked: a web client or an SMS.
 */
@PublicAPI
public enum UrlSourceEnum {
    WebClient,
    SmsClient
}
