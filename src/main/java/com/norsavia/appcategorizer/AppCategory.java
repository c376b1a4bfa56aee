package com.norsavia.appcategorizer;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * The category of an installed application.
 */
@PublicAPI
public enum AppCategory {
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
    SecuritySoftware,
    OtherSoftware
}
