package com.privotec.ttplugins.ttpcore.common

/** The player's privacy consent, as the caller hands it in. */
class TTPConsentData(val isCcpaJurisdiction: Boolean, private val consentGiven: Boolean) {
    fun gotConsent(): Boolean = consentGiven
}
