/*
 * Defines numeric error codes, grouped by name prefix into service startup, monetization, MMP,
 * privacy, push, remote config, Firebase and file download cases. Each entry carries a fixed
 * rawValue that does not depend on declaration order.
 */
package com.privotec.ttplugins.ttpcore.common

/**
 * rawValue is set by hand for each entry, so reordering entries leaves the codes unchanged, while
 * ordinal would shift.
 */
enum class TTPErrorCode(val rawValue: Int) {
    InitService_Analytics(rawValue = 1),
    InitService_RemoteConfig(rawValue = 2),
    InitService_CrashTool(rawValue = 3),
    InitService_PrivacySettings(rawValue = 4),
    InitService_AdsManager(rawValue = 5),
    InitService_AppsFlyer(rawValue = 6),
    InitService_EcpmService(rawValue = 7),
    InitService_Billing(rawValue = 8),
    InitService_PopupMgr(rawValue = 9),
    InitService_Elephant(rawValue = 10),
    InitService_AdProvider(rawValue = 11),
    InitService_PushNotifications(rawValue = 12),
    InitService_Facebook(rawValue = 13),
    InitService_Banners(rawValue = 14),
    InitService_RewardedAds(rawValue = 15),
    InitService_Interstitial(rawValue = 16),
    /**
     * The numbering skips 17 here, so rawValue no longer equals ordinal + 1: OpenAds has ordinal
     * 16 but rawValue 18.
     */
    InitService_OpenAds(rawValue = 18),
    InitService_Promotion(rawValue = 19),
    InitService_CrossPromotion(rawValue = 20),
    InitService_NativeCampaign(rawValue = 21),
    InitService_Social(rawValue = 22),
    InitService_CrossDevicePersistency(rawValue = 23),
    InitService_Adjust(rawValue = 24),
    /**
     * The numbering also skips 25, so AskForTracking has ordinal 23 and rawValue 26.
     */
    InitService_AskForTracking(rawValue = 26),
    InitService_Unknown(rawValue = 27),
    /**
     * From 28 through 60 the codes run without gaps, so each entry from here on has rawValue equal
     * to ordinal + 3.
     */
    Monetization_Initialization(rawValue = 28),
    Monetization_Inter_Load(rawValue = 29),
    Monetization_Inter_Show(rawValue = 30),
    Monetization_Inter_Waterfall_Empty(rawValue = 31),
    Monetization_RV_Load(rawValue = 32),
    Monetization_RV_Waterfall_Empty(rawValue = 33),
    Monetization_Backfill_Load(rawValue = 34),
    Monetization_Backfill_Show(rawValue = 35),
    MMP_Token_Missing(rawValue = 36),
    MMP_Session_Tracking_Failed(rawValue = 37),
    MMP_ADID_Missing(rawValue = 38),
    MMP_Attribution(rawValue = 39),
    MMP_Session_Tracking_Succeeded(rawValue = 40),
    MMP_Event_Failed(rawValue = 41),
    MMP_Event_Token(rawValue = 42),
    MMP_Purchase_Token(rawValue = 43),
    Privacy_Server_Error(rawValue = 44),
    Privacy_Server_Error_TTID(rawValue = 45),
    Privacy_UMP_Request_Error(rawValue = 46),
    Privacy_UMP_Form_Not_Available(rawValue = 47),
    Privacy_UMP_Load_Form_Error(rawValue = 48),
    Privacy_UMP_Present_Failed(rawValue = 49),
    Push_Notifications_No_Title(rawValue = 50),
    Remote_Config_Error(rawValue = 51),
    Firebase_Error_Installation_Id(rawValue = 52),
    Firebase_Empty_Google_App_id(rawValue = 53),
    FB_RemoteConfig_Flat_Json_Error(rawValue = 54),
    FB_RemoteConfig_Mid_Session_Error(rawValue = 55),
    FB_RemoteConfig_Mid_Session_Nil(rawValue = 56),
    File_Download_Fail(rawValue = 57),
    File_Download_Md5_Not_Found(rawValue = 58),
    File_Unzip_Fail(rawValue = 59),
    /**
     * 60 is the highest code, and no rawValue repeats across the entries, so a rawValue identifies
     * exactly one entry.
     */
    File_Md5_Validation_Failed(rawValue = 60)
}
