/*
 * Provides one shared instance that looks up an Android package's category through the library's
 * static getCategoryForPackage and converts the library's enum into this package's AppCategory.
 * getInstance creates the instance lazily, and getCategory passes the lookup result to
 * toAppCategory, which maps each constant to the one with the same name. The instance holds no
 * fields of its own, so callers share it without extra locking.
 */
package com.norsavia.appcategorizer;

import com.dorrarex.components.appcategorizer.KlAppCategory;
import com.dorrarex.components.utils.annotations.PublicAPI;

import java.io.IOException;

@PublicAPI
public final class AppCategorizer {

    /**
     * Obtain singleton instance
     *
     * @return {@link AppCategorizer} instance
     */
    public static AppCategorizer getInstance() {
        //creating the object, if there isn't it
        if (sInstance == null) {
            // Double-checked locking: the outer check skips the lock once the instance exists, the
            // inner check stops two threads that both saw null from each creating one, and the
            // volatile field makes a fully built instance visible to other threads.
            synchronized (AppCategorizer.class) {
                if (sInstance == null) {
                    sInstance = new AppCategorizer();
                }
            }
        }

        return sInstance;
    }

    /**
     * Provides information about application category by its package name
     *
     * @param packageName android package name
     * @return {@link AppCategory}
     * @see AppCategory
     */
    public AppCategory getCategory(String packageName) throws IOException {
        // IOExceptions from the lookup propagate to the caller, and a null library result comes
        // back as null, not Unknown.
        return toAppCategory(com.dorrarex.components.appcategorizer.AppCategorizer.getCategoryForPackage(packageName));
    }

    private AppCategory toAppCategory(KlAppCategory category) {
        // A null category is returned as null, which stays distinct from AppCategory.Unknown.
        if (category == null) {
            return null;
        }
        // Each listed library constant maps to the AppCategory of the same name; any constant not
        // listed falls to default and becomes OtherSoftware, so a new library category needs its
        // own case here to stay distinct.
        switch (category) {
            case BusinessSoftware:
                return AppCategory.BusinessSoftware;
            case Entertainment:
                return AppCategory.Entertainment;
            case Entertainment_HomeFamilyHobbiesHealth:
                return AppCategory.Entertainment_HomeFamilyHobbiesHealth;
            case EducationalSoftware:
                return AppCategory.EducationalSoftware;
            case Entertainment_Games:
                return AppCategory.Entertainment_Games;
            case Entertainment_OnlineShopping:
                return AppCategory.Entertainment_OnlineShopping;
            case Entertainment_SocialNetworks:
                return AppCategory.Entertainment_SocialNetworks;
            case GraphicDesignSoftware:
                return AppCategory.GraphicDesignSoftware;
            case Information:
                return AppCategory.Information;
            case Information_MappingApplications:
                return AppCategory.Information_MappingApplications;
            case Information_Medical:
                return AppCategory.Information_Medical;
            case Information_NewsreadersAndRssReaders:
                return AppCategory.Information_NewsreadersAndRssReaders;
            case Information_Transport:
                return AppCategory.Information_Transport;
            case Information_Weather:
                return AppCategory.Information_Weather;
            case InternetSoftware_ImVoipAndVideo:
                return AppCategory.InternetSoftware_ImVoipAndVideo;
            case InternetSoftware_OnlineStorage:
                return AppCategory.InternetSoftware_OnlineStorage;
            case InternetSoftware_SoftwareDownloaders:
                return AppCategory.InternetSoftware_SoftwareDownloaders;
            case Multimedia:
                return AppCategory.Multimedia;
            case OperatingSystemsAndUtilities:
                return AppCategory.OperatingSystemsAndUtilities;
            case OperatingSystemsAndUtilities_Launchers:
                return AppCategory.OperatingSystemsAndUtilities_Launchers;
            case Browsers:
                return AppCategory.Browsers;
            case DeveloperTools:
                return AppCategory.DeveloperTools;
            case GoldenImage:
                return AppCategory.GoldenImage;
            case InternetSoftware:
                return AppCategory.InternetSoftware;
            case NetworkingInfrastructureSoftware:
                return AppCategory.NetworkingInfrastructureSoftware;
            case NetworkingSoftware:
                return AppCategory.NetworkingSoftware;
            case OperatingSystemsAndUtilities_SystemUtilities:
                return AppCategory.OperatingSystemsAndUtilities_SystemUtilities;
            case SecuritySoftware:
                return AppCategory.SecuritySoftware;
            // Unknown is mapped explicitly so it does not fall through to OtherSoftware.
            case Unknown:
                return AppCategory.Unknown;
            default:
                return AppCategory.OtherSoftware;
        }
    }

    //for singleton
    private static volatile AppCategorizer sInstance = null;

    /**
     * Private constructor
     *
     * That will be called from the {@link AppCategorizer#getInstance()}
     */
    private AppCategorizer() {
        // do nothing
    }
}
