/*
 * Declares a contract for ad floor handling, keyed by ad type and integer request id, with a floor
 * lookup that uses Kotlin's suspend calling shape.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface AdsFloorManager {
    void recordAdResponse(int adRequestId, boolean success, double adRevenue);
    void trackAdRequest(TTPAdType adType, int adRequestId, double requestedFloor);
    boolean userInBidEcpmFloorsGroup(TTPAdType adType);
    boolean userInWaterfallGroup(TTPAdType adType);
    List<String> getKeys();
    /**
     * Returns either the Double floor or Kotlin's suspension marker; in the latter case the value
     * arrives later through the continuation.
     */
    Object getNextFloorWithCoroutine(TTPAdType adType, Continuation<? super Double> continuation);
}
