/*
 * Checks the full-screen bid request built by TTPAmazonFullScreenAdLoader and two JSON helpers.
 * bidRequest loads with slot s1 and reduces the outcome to one string: the slot, size and custom
 * targets on success, or the error message on failure.
 */
package com.privotec.ttplugins.ttpcore

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.common.getIntOrNull
import com.privotec.ttplugins.ttpcore.common.getObjectOrEmpty
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmazonAndJsonTest {
    private fun bidRequest(config: JSONObject?, consent: TTPConsentData?): String {
        var answer = ""
        TTPAmazonFullScreenAdLoader(RuntimeEnvironment.getApplication(), "s1", config, consent).loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) {
                val size = response.adSizes.single()
                answer = "${size.slotUUID} ${size.width}x${size.height} ${response.customTargets}"
            }
            override fun onFailure(error: AdError) { answer = error.message }
        })
        TestHost.idle()
        return answer
    }

    @Test
    fun bidRequestIsSizedByOrientationAndCarriesThePrivacyTarget() {
        // Lowercase landscape gives 480x320, while a null config or Landscape in any other case
        // gives 320x480. With isCcpaJurisdiction the us_privacy target differs by consent (1YN
        // with consent, 1YY without); otherwise the target is aps_privacy; with null consent there
        // are no targets.
        assertEquals("s1 480x320 {us_privacy=1YN}", bidRequest(JSONObject("""{"orientation":"landscape"}"""), TTPConsentData(true, true)))
        assertEquals("s1 320x480 {us_privacy=1YY}", bidRequest(null, TTPConsentData(true, false)))
        assertEquals("s1 320x480 {aps_privacy=1--}", bidRequest(JSONObject("""{"orientation":"Landscape"}"""), TTPConsentData(false, true)))
        assertEquals("s1 320x480 {}", bidRequest(JSONObject(), null))
    }

    @Test
    fun jsonHelpersReadWholeNumbersAndSections() {
        val json = JSONObject("""{"i":3,"d":3.9,"s":"3","f":"3.5","o":{"a":1}}""")
        // getIntOrNull cuts 3.9 down to 3 and parses the string 3, but gives null for the string
        // 3.5 and for a missing key.
        assertEquals(listOf(3, 3, 3, null, null), listOf("i", "d", "s", "f", "absent").map { json.getIntOrNull(it) })
        assertEquals("{}", json.getObjectOrEmpty("absent").toString())
        assertEquals("""{"a":1}""", json.getObjectOrEmpty("o").toString())
    }
}
