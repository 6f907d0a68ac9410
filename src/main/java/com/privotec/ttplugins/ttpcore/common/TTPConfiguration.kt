package com.privotec.ttplugins.ttpcore.common

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import org.json.JSONObject

/** The game's configuration file, which the game ships in its assets, read once at start. */
class TTPConfiguration(serviceMap: TTPServiceManager.ServiceMap) {

    private val config: JSONObject = serviceMap.getService(TTPFileUtils::class.java)
        .getConfiguration(CONFIG_PATH, serviceMap.getService(TTPAppInfo::class.java))
        ?.let { JSONObject(String(it)) } ?: JSONObject()

    /** The named top-level section, or an empty object when the file or section is absent. */
    fun getConfiguration(name: String): JSONObject = config.getObjectOrEmpty(name)

    companion object {
        const val CONFIG_PATH = "ttpGameConfig/config.json"
    }
}
