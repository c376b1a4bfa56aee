package com.dorrarex.components.appcategorizer;

/**
 * The categories that the app categorization service gives; a category's code is its name.
 */
public enum KlAppCategory {
    Unknown,
    GoldenImage,
    Browsers,
    BusinessSoftware,
    DeveloperTools,
    EducationalSoftware,
    Entertainment,
    Entertainment_Games,
    Entertainment_HomeFamilyHobbiesHealth,
    Entertainment_OnlineShopping,
    Entertainment_SocialNetworks,
    GraphicDesignSoftware,
    Information,
    Information_MappingApplications,
    Information_Medical,
    Information_NewsreadersAndRssReaders,
    Information_Transport,
    Information_Weather,
    InternetSoftware,
    InternetSoftware_ImVoipAndVideo,
    InternetSoftware_OnlineStorage,
    InternetSoftware_SoftwareDownloaders,
    Multimedia,
    NetworkingInfrastructureSoftware,
    NetworkingSoftware,
    OperatingSystemsAndUtilities,
    OperatingSystemsAndUtilities_Launchers,
    OperatingSystemsAndUtilities_SystemUtilities,
    SecuritySoftware;

    /**
     * @return the category of the code, or null for a null or unknown code
     */
    public static KlAppCategory getCategory(String code) {
        if (code == null) {
            return null;
        }
        for (KlAppCategory category : values()) {
            if (category.name().equals(code)) {
                return category;
            }
        }
        return null;
    }
}
