package com.norsavia.urlchecker;

import android.content.Context;

import com.dorrarex.components.financialcategorizer.FinanceCategory;
import com.dorrarex.components.financialcategorizer.FinancialCategorizer;
import com.dorrarex.components.urlchecker.UrlCategory;
import com.dorrarex.components.urlchecker.UrlChecker;
import com.dorrarex.components.urlchecker.UrlCheckerClientEnum;
import com.dorrarex.components.urlchecker.UrlInfo;
import com.dorrarex.components.utils.annotations.NotObfuscated;
import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.LicenseChecker;
import com.norsavia.internal2.StatisticsSender;
import com.norsavia.internal2.UrlPhishingReporter;
import com.norsavia.plugins.impl.KfpStatisticPluginImpl;
import com.norsavia.webfilter.PageInfo;
import com.evvania.ksn.locator.ServiceLocator;

import java.net.URL;

/**
 * Service used for checking URL reputation
 *
 */
@PublicAPI
public final class UrlCheckService {
    /**
     * Optional checker assigned only when a KfpStatisticPluginImpl instance exists; both branches
     * must set it because the field is final.
     */
    @NotObfuscated
    private final UrlChecker mUrlChecker;
    @NotObfuscated
    private FinancialCategorizer mFinancialCategorizer;

    /**
     * Constructor. Creates UrlCheckService
     *
     * @param context Context
     *
     * @throws SdkLicenseViolationException - If there is not any valid license
     */
    public UrlCheckService(Context context) throws SdkLicenseViolationException {
        // enforce license check
        LicenseChecker.check();

        mFinancialCategorizer = FinancialCategorizer.getInstance();

        // The phishing reporter is attached only when the statistics plugin instance is found;
        // otherwise the checker is built without one.
        KfpStatisticPluginImpl kfpStatisticPlugin = KfpStatisticPluginImpl.findInstance();
        if (null != kfpStatisticPlugin) {
            mUrlChecker = new UrlChecker(StatisticsSender.getInstance(context),
                    ServiceLocator.getInstance().getHandle(), new UrlPhishingReporter(kfpStatisticPlugin));
        } else {
            mUrlChecker = new UrlChecker(StatisticsSender.getInstance(context),
                    ServiceLocator.getInstance().getHandle());
        }
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as String
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrl(final String url) {
        // Overloads without a client type default to UrlSourceEnum.WebClient.
        return checkUrlWith(url, toClientEnum(UrlSourceEnum.WebClient));
    }

    /**
     * Checks URL reputation with extended categories
     *
     * @param url URL to be checked as String
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrlExt(final String url) {
        return checkUrlExtWith(url, toClientEnum(UrlSourceEnum.WebClient));
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as {@link URL} object
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrl(final URL url) {
        // A null URL throws NullPointerException here, before any check runs.
        return checkUrlWith(url.toString(), toClientEnum(UrlSourceEnum.WebClient));
    }

    /**
     * Checks URL reputation with extended categories
     *
     * @param url URL to be checked as {@link URL} object
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrlExt(final URL url) {
        return checkUrlExtWith(url.toString(), toClientEnum(UrlSourceEnum.WebClient));
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as String
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrl(final String url, final UrlSourceEnum clientTypeEnum ) {
        return checkUrlWith(url, toClientEnum(clientTypeEnum));
    }

    /**
     * Checks URL reputation with extended categories
     *
     * @param url URL to be checked as String
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrlExt(final String url, final UrlSourceEnum clientTypeEnum ) {
        return checkUrlExtWith(url, toClientEnum(clientTypeEnum));
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as URL object
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrl(final URL url, final UrlSourceEnum clientTypeEnum) {
        return checkUrlWith(url.toString(), toClientEnum(clientTypeEnum));
    }

    /**
     * Checks URL reputation with extended categories
     *
     * @param url URL to be checked as {@link URL} object
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public UrlInfo checkUrlExt(final URL url, final UrlSourceEnum clientTypeEnum) {
        return checkUrlExtWith(url.toString(), toClientEnum(clientTypeEnum));
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as URL object
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public PageInfo checkPage(final URL url, final UrlSourceEnum clientTypeEnum) {
        // Goes through the plain checkUrl path, not checkUrlExt, and then converts the result.
        return toPageInfo(checkUrlWith(url.toString(), toClientEnum(clientTypeEnum)));
    }

    /**
     * Checks URL reputation
     *
     * @param url URL to be checked as String
     * @param clientTypeEnum {@link UrlSourceEnum} represents the type of client that requested the URL check
     * @return The structure containing information regarding the reputation of the URL
     */
    public PageInfo checkPage(final String url, final UrlSourceEnum clientTypeEnum) {
        return toPageInfo(checkUrlWith(url, toClientEnum(clientTypeEnum)));
    }


    /**
     * Checks URL whether it refers to bank category
     * @param url URL to be checked
     * @return bank category
     */
    public FinanceCategory checkBankUrl(final String url) {
        // Uses the financial categorizer rather than mUrlChecker, so no client type applies to
        // bank checks.
        return mFinancialCategorizer.categorizeUrl(url);
    }

    /**
     * Checks URL whether it refers to bank category
     * @param url URL to be checked
     * @return bank category
     */
    public FinanceCategory checkBankUrl(final URL url) {
        return mFinancialCategorizer.categorizeUrl(url);
    }

    /**
     * Maps a UrlSourceEnum to the url checker client type
     * @param urlSourceEnum source of the URL
     * @return {@link UrlCheckerClientEnum}
     */
    private static UrlCheckerClientEnum toClientEnum(final UrlSourceEnum urlSourceEnum) {
        // A null urlSourceEnum throws NullPointerException at the switch. A new enum constant
        // needs its own case, or it reaches the AssertionError below.
        switch (urlSourceEnum) {
            case WebClient: return UrlCheckerClientEnum.WebClient;
            case SmsClient: return UrlCheckerClientEnum.SmsClient;
        }
        // Reached only for values not mapped above; the message text comes from the table rather
        // than a literal.
        byte zero = encodedStrings[6];
        throw new AssertionError(decodeString(zero, zero, encodedStrings[20]).intern());
    }

    /**
     * Domain checker call
     */
    private UrlInfo checkUrlWith(String url, final UrlCheckerClientEnum clientType) {
        return mUrlChecker.checkUrl(url, clientType);
    }

    /**
     * Domain checker call with extended categories
     */
    private UrlInfo checkUrlExtWith(String url, final UrlCheckerClientEnum clientType) {
        return mUrlChecker.checkUrlExt(url, clientType);
    }

    /**
     * Converts UrlInfo to PageInfo
     */
    private static PageInfo toPageInfo(final UrlInfo urlInfo) {
        PageInfo pageInfo = new PageInfo();
        pageInfo.mVerdict = urlInfo.mVerdict;
        // The category bitmask is expanded into a UrlCategory array; extended categories are
        // assigned as they are, with no conversion.
        pageInfo.mCategories = UrlCategory.getCategoriesArrayByMask(urlInfo.mCategories);
        pageInfo.mCategoryExt = urlInfo.mCategoriesExt;
        return pageInfo;
    }

    private static final byte[] encodedStrings =
            {3, 120, 103, 73, 22, -6, 0, -2, 5, -12, -81, 82, -6, -9, -79, 80, -7, 3, -6, -18,
            -1};
    
    private static int stringKey = 103;

    // Decodes a string from the encoded table
    private static String decodeString(int index, int length, int key) {
        byte[] encodedBytes = encodedStrings;
        int charValue = 3 * index + 85;
        int decodedIndex = -1;
        int size = 18 - 2 * length;
        // The +4 here and the key++ before each read make the first delta come from
        // encodedBytes[key + 5].
        key += 4;
        byte[] decodedChars = new byte[size];
        // size now holds the last index to fill, which ends the loop when decodedIndex reaches it.
        size--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (encodedBytes == null) {
            previous = key;
            delta = size;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                decodedIndex++;
                key++;
                decodedChars[decodedIndex] = (byte) charValue;
                if (decodedIndex == size) {
                    // The hibyte-0 String constructor maps each byte b to the char (b & 0xff).
                    return new String(decodedChars, 0);
                }
                previous = charValue;
                delta = encodedBytes[key];
                emit = false;
                continue;
            }
            // Odd passes compute the next byte value, and even passes store it and fetch the next
            // delta.
            charValue = previous + delta + 3;
            emit = true;
        }
    }
}
