/*
 * Builds and logs the ads analytics events of one ad type. The caller sets location and interMode
 * before a show. They stay until changed and are stamped on every event built afterwards, so a
 * stale value carries over if a later show doesn't reset them. handleImpression starts from
 * getAdShowEventParameters, adds revenue data through createFirebaseCustomAdImpressionEvent, and
 * then adds the ad unit and any extra parameters. All values go through put, so null and failing
 * values are left out rather than stopping the event.
 */
package com.privotec.ttplugins.adproviders;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** The impression and show events of one ad type, with the location and interstitial mode of the show. */
public class TTPImpressionHandler {
    private static final String TAG = "TTPImpressionHandler";

    /**
     * May be null, in which case logEvent sends nothing.
     */
    private final Analytics analytics;
    private final TTPAdType adType;
    private String location;
    private TTPInterMode interMode;

    public TTPImpressionHandler(TTPServiceManager.ServiceMap serviceMap, TTPAdType adType) {
        this.analytics = serviceMap.getService(Analytics.class);
        this.adType = adType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public TTPInterMode getInterMode() {
        return interMode;
    }

    public void setInterMode(TTPInterMode interMode) {
        this.interMode = interMode;
    }

    public void handleImpression(TTPAd ad, TTPILRDData ilrdData, String adUnitId) {
        handleImpression(ad, ilrdData, adUnitId, null);
    }

    /** Sends the impression event; extraParameters, when given, are added to it. */
    public void handleImpression(TTPAd ad, TTPILRDData ilrdData, String adUnitId, JSONObject extraParameters) {
        JSONObject params = createFirebaseCustomAdImpressionEvent(ilrdData, ad);
        put(params, "adUnitId", adUnitId);
        // Extra parameters are copied last and so replace any same-named keys;
        // TTPInterstitialsImpl, for example, adds rvMode this way.
        if (extraParameters != null) {
            for (Iterator<String> keys = extraParameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(params, key, extraParameters.opt(key));
            }
        }
        logEvent("custom_ad_impression", params);
    }

    /** The revenue data of an impression as the JSON text that the game's Unity side reads. */
    public String createILRDParametersForUnity(TTPILRDData ilrdData, String adNetwork) {
        // ilrdData must be non-null here; a null location or network just leaves its key out.
        JSONObject params = new JSONObject();
        put(params, "adType", adType.name());
        put(params, "adNetwork", adNetwork);
        put(params, "revenue", ilrdData.getRevenue());
        put(params, "adUnitId", ilrdData.getAdUnitId());
        put(params, "adFormat", ilrdData.getAdFormat());
        put(params, "location", location);
        return params.toString();
    }

    public void sendAdShowFailedEvent(TTPAdType adType, String errorMessage) {
        sendAdShowFailedEvent(adType, errorMessage, null);
    }

    /**
     * Uses the adType argument, not the handler's own type, and does not include the interMode.
     */
    public void sendAdShowFailedEvent(TTPAdType adType, String errorMessage, String adUnitId) {
        JSONObject params = new JSONObject();
        put(params, "adType", adType.name());
        put(params, "location", location);
        put(params, "error", errorMessage);
        put(params, "adUnitId", adUnitId);
        logEvent("adShowFailed", params);
    }

    /** The show's parameters: ad type, location, interstitial mode and the shown ad, when there is one. */
    public JSONObject getAdShowEventParameters(TTPAd ad) {
        JSONObject params = new JSONObject();
        put(params, "adType", adType.name());
        put(params, "location", location);
        // The mode is sent as its toString text; with no mode the key is omitted.
        put(params, "interMode", interMode == null ? null : interMode.toString());
        // With no ad, only the type, location and mode are sent.
        if (ad != null) {
            put(params, "adNetwork", ad.getAdNetwork());
            put(params, "maxAdFormat", ad.maxAdFormat());
            put(params, "maxAdUnitId", ad.maxAdUnitId());
            put(params, "maxNetworkName", ad.maxNetworkName());
        }
        return params;
    }

    /** The show's parameters with the impression's revenue, in USD, when its data is given. */
    public JSONObject createFirebaseCustomAdImpressionEvent(TTPILRDData ilrdData, TTPAd ad) {
        JSONObject params = getAdShowEventParameters(ad);
        // Without ILRD data, the event carries no value, currency or source.
        if (ilrdData != null) {
            put(params, "value", ilrdData.getRevenue());
            put(params, "currency", "USD");
            put(params, "adSource", ilrdData.getNetworkName());
        }
        return params;
    }

    private void logEvent(String name, JSONObject params) {
        if (analytics != null) {
            analytics.logEvent(Analytics.ADS_EVENT_TYPE, name, params, false, true);
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // putOpt skips a null key or value. A JSONException, such as one for a NaN revenue, is
            // logged, and only that key is lost.
            json.putOpt(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put: " + key, e);
        }
    }
}
