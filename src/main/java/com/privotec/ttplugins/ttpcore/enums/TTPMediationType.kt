/*
 * The mediation choices the plug-in knows: MAX or ADMOB.
 */
package com.privotec.ttplugins.ttpcore.enums

enum class TTPMediationType {
    MAX,
    ADMOB
}
