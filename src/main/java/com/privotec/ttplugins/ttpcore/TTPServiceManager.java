/*
 * Every service constructor that takes the ServiceMap receives the same map while it is still
 * filling, so during construction it can read only what the lines above registered. Some entries
 * share an object: the Firebase agent answers both Analytics and RemoteConfig. TTPAdProviderImpl
 * is not itself registered; it supplies two providers, one stored in the map and one handed
 * straight to the rewarded ads service. getServiceMap returns this same map, not a copy.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.adsmanager.TTPAdsManagerImpl;
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl;
import com.privotec.ttplugins.analyticsagents.firebase.TTPFirebaseAgent;
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.adsFloorManager.TTPAdsFloorManagerImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.AdsFloorManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the plug-in: the host creates it with its Activity. It registers every service
 * under the type its callers ask for, each after the services it needs, then sets them going.
 */
public class TTPServiceManager {

    public static class ServiceMap {
        private final Map<Class<?>, Object> services = new HashMap<>();

        /** The service registered under that type, or null when there is none. */
        public <T> T getService(Class<T> type) {
            // Class.cast lets null through, so asking for a type that was never registered yields
            // null rather than throwing.
            return type.cast(services.get(type));
        }

        <T> T register(Class<T> type, T service) {
            services.put(type, service);
            return service;
        }
    }

    private final ServiceMap serviceMap = new ServiceMap();

    public TTPServiceManager(Activity activity) {
        TTPAppInfo appInfo = serviceMap.register(TTPAppInfo.class, new TTPAppInfo(activity));
        TTPUtils.init(activity);
        serviceMap.register(TTPFileUtils.class, new TTPFileUtils());
        // TTPConfiguration reads the config asset in its constructor through TTPFileUtils and
        // TTPAppInfo, so both must already be in the map.
        serviceMap.register(TTPConfiguration.class, new TTPConfiguration(serviceMap));
        TTPLocalStorage localStorage = serviceMap.register(TTPLocalStorage.class, new TTPLocalStorage(activity));
        serviceMap.register(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        // Built right after local storage because its constructor reads the stored session number
        // and writes back that number plus one, so each TTPServiceManager begins a new session.
        TTPSessionMgr sessionMgr = serviceMap.register(TTPSessionMgr.class, new TTPSessionMgr(localStorage));
        // Must follow the session manager, which it calls on every resume of the host activity.
        serviceMap.register(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(appInfo.getActivity(), sessionMgr));

        TTPFirebaseAgent firebaseAgent = new TTPFirebaseAgent(serviceMap);
        serviceMap.register(Analytics.class, firebaseAgent);
        serviceMap.register(RemoteConfig.class, firebaseAgent);
        serviceMap.register(TTPAdsManager.class, new TTPAdsManagerImpl(serviceMap));
        serviceMap.register(AdsFloorManager.class, new TTPAdsFloorManagerImpl(serviceMap));
        TTPInterstitialsImpl interstitials = new TTPInterstitialsImpl(serviceMap);
        serviceMap.register(Interstitials.class, interstitials);
        TTPAdProviderImpl adProvider = new TTPAdProviderImpl(serviceMap);
        serviceMap.register(TTPRewardedInterstitialsProvider.class, adProvider.getRewardedInterstitialsProvider());
        TTPRewardedAdsServiceImpl rewardedAds = serviceMap.register(TTPRewardedAdsServiceImpl.class,
                new TTPRewardedAdsServiceImpl(serviceMap, adProvider.getRewardedAdsProvider()));

        // The three start calls run only after every registration, with the Firebase agent last.
        rewardedAds.start();
        interstitials.start();
        firebaseAgent.start();
    }

    public ServiceMap getServiceMap() {
        return serviceMap;
    }
}
