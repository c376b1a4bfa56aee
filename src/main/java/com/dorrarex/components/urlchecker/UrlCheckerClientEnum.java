package com.dorrarex.components.urlchecker;

/**
 * Where a checked web address comes from.
 */
public enum UrlCheckerClientEnum {
    WebClient,
    SmsClient
}
