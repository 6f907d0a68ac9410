package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/** A loaded or shown ad, as the providers and the impression events describe it. */
public interface TTPAd {
    String getAdNetwork();

    JSONObject getAdapterResponseInfo();

    String maxAdFormat();

    String maxAdUnitId();

    String maxNetworkName();
}
