package com.privotec.adsmanager;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** The base of the MAX ad objects: the ad's network, waterfall and request, and its revenue data. */
public abstract class TTPAdmobBaseAd implements TTPAd {
    public static final String DEFAULT_NETWORK_NAME = "max-unknown";
    private static final String MINTEGRAL_NETWORK = "mintegral";

    protected final TTPAppInfo mAppInfo;
    protected String mAdNetwork = DEFAULT_NETWORK_NAME;
    protected MaxAdWaterfallInfo maxWaterfall;
    protected String adRequestId;

    protected TTPAdmobBaseAd(TTPServiceManager.ServiceMap serviceMap) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
    }

    public abstract void loadAd(String key);

    public abstract boolean isLoaded();

    public String getTag() {
        return "TTPAdmobBaseAd";
    }

    @Override
    public String getAdNetwork() {
        return mAdNetwork;
    }

    /** The network, waterfall and request of the last load. */
    @Override
    public JSONObject getAdapterResponseInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("adNetwork", mAdNetwork);
            info.putOpt("waterfallName", maxWaterfall == null ? null : maxWaterfall.getName());
            info.putOpt("adRequestId", adRequestId);
        } catch (JSONException e) {
            Log.e(getTag(), "getAdapterResponseInfo", e);
        }
        return info;
    }

    protected TTPILRDData createILRDData(MaxAd ad) {
        return new TTPILRDData(ad);
    }

    /** The plug-in's name of the network that served the ad, e.g. "max-applovin". */
    protected String extractAdNetwork(MaxAd ad) {
        return "max-" + ad.getNetworkName().toLowerCase(Locale.ROOT);
    }

    protected void sendAdLoadedBreadcrumb(MaxAd ad, String adType) {
        TTPBreadCrumbs.setCustomKey(adType + "_loaded", extractAdNetwork(ad) + " " + ad.getAdUnitId());
    }

    /**
     * Mintegral asks for the revenue of the ads it served. No Mintegral SDK is here, so the data it
     * would be sent is logged.
     */
    protected void mintegralROASDataPostback(MaxAd ad) {
        if (MINTEGRAL_NETWORK.equalsIgnoreCase(ad.getNetworkName())) {
            Log.i(getTag(), "mintegralROASDataPostback: adUnitId=" + ad.getAdUnitId() + " format="
                    + ad.getFormat().getLabel() + " revenue=" + ad.getRevenue());
        }
    }
}
