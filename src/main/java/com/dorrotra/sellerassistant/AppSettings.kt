/*
 * Holds every persisted setting of the seller assistant as one immutable value and converts it to
 * and from a flat JSONObject. toJson writes each property under a key of the same name, and
 * fromJson reads those keys back. When a key is missing, fromJson falls back to the constructor
 * defaults, so partial or older JSON still loads. A round trip keeps every field except an aiModel
 * outside AI_MODELS, which reverts to the first entry. Because the properties are vals, changing a
 * setting means building a new instance, and a new field needs matching lines in the constructor,
 * toJson and fromJson.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

/** All persisted app settings. */
data class AppSettings(
    val language: Lang? = null,
    val onboarded: Boolean = false,

    val autoReplyOn: Boolean = false,
    val replyWhatsApp: Boolean = true,
    val replyBusiness: Boolean = true,
    val skipGroups: Boolean = true,
    val blockList: List<String> = emptyList(),

    val shopName: String = "",

    val welcomeOn: Boolean = true,
    val welcomeText: String = "",
    val welcomeEveryDays: Int = 1,

    val defaultOn: Boolean = true,
    val defaultText: String = "",
    val defaultCooldownMin: Int = 30,

    // Opening hours, in minutes after midnight.
    val hoursOn: Boolean = false,
    val openMin: Int = 10 * 60,
    val closeMin: Int = 22 * 60,
    val closedText: String = "",

    val delayMinSec: Int = 3,
    val delayMaxSec: Int = 12,
    val maxPerMinute: Int = 20,
    val maxPerHour: Int = 300,

    val batteryConfirmed: Boolean = false,
    val autostartConfirmed: Boolean = false,

    val catalogOn: Boolean = true,
    val catalogHeader: String = "",
    val catalogFooter: String = "",
    val websiteUrl: String = "",

    // Cloud sync
    val cloudOn: Boolean = true,
    val cloudUrl: String = "",
    val cloudToken: String = "",
    val cloudLastOk: Long = 0L,

    // AI auto-learning (opt-in).
    val aiOn: Boolean = false,
    val aiKey: String = "",
    val aiModel: String = AI_MODELS.first(),

    // AI provider; "local" needs a local model name, anything else an API key.
    val aiProvider: String = "local",
    val localModelName: String = "",
    val localGpu: Boolean = true,
    val autoLearn: Boolean = true,

    val aiModelOther: String = "",
    val aiBaseUrl: String = "",
) {
    /**
     * True only when AI is on and the chosen provider has what it needs. Provider "local" requires
     * a non-blank localModelName, and any other provider requires a non-blank aiKey. For example,
     * aiOn=true, aiProvider="local", aiKey="abc" and localModelName="" gives false, because the
     * key is not consulted for the local provider.
     */
    val aiReady: Boolean get() = aiOn && if (aiProvider == "local") localModelName.isNotBlank() else aiKey.isNotBlank()

    fun toJson(): JSONObject = JSONObject().apply {
        // A null language is written as the empty string. fromJson turns it back into null because
        // Lang.valueOf("") throws and runCatching catches that.
        put("language", language?.name ?: "")
        put("onboarded", onboarded)
        put("autoReplyOn", autoReplyOn)
        put("replyWhatsApp", replyWhatsApp)
        put("replyBusiness", replyBusiness)
        put("skipGroups", skipGroups)
        // The list is stored as a JSON array so fromJson can read it back with optJSONArray.
        put("blockList", JSONArray(blockList))
        put("shopName", shopName)
        put("welcomeOn", welcomeOn)
        put("welcomeText", welcomeText)
        put("welcomeEveryDays", welcomeEveryDays)
        put("defaultOn", defaultOn)
        put("defaultText", defaultText)
        put("defaultCooldownMin", defaultCooldownMin)
        put("hoursOn", hoursOn)
        put("openMin", openMin)
        put("closeMin", closeMin)
        put("closedText", closedText)
        put("delayMinSec", delayMinSec)
        put("delayMaxSec", delayMaxSec)
        put("maxPerMinute", maxPerMinute)
        put("maxPerHour", maxPerHour)
        put("batteryConfirmed", batteryConfirmed)
        put("autostartConfirmed", autostartConfirmed)
        put("catalogOn", catalogOn)
        put("catalogHeader", catalogHeader)
        put("catalogFooter", catalogFooter)
        put("websiteUrl", websiteUrl)
        put("cloudOn", cloudOn)
        put("cloudUrl", cloudUrl)
        put("cloudToken", cloudToken)
        // Stored as a long, matching the optLong read in fromJson.
        put("cloudLastOk", cloudLastOk)
        put("aiOn", aiOn)
        put("aiKey", aiKey)
        put("aiModel", aiModel)
        put("aiProvider", aiProvider)
        put("localModelName", localModelName)
        put("localGpu", localGpu)
        put("autoLearn", autoLearn)
        put("aiModelOther", aiModelOther)
        put("aiBaseUrl", aiBaseUrl)
    }

    companion object {
        /**
         * Each argument reads the key of the same name written by toJson. A missing key yields the
         * constructor default, either taken from d or given as an equal literal or the opt
         * method's own default (false, "", 0L).
         */
        fun fromJson(o: JSONObject): AppSettings {
            // A default instance, so the fallback values for most fields are declared only once,
            // in the constructor.
            val d = AppSettings()
            // Onboarded uses the stored flag when present. Without the flag, it is true exactly
            // when the stored language string is non-empty. For example, {"language":""} gives
            // false. The aiModel value is kept only if it is one of AI_MODELS, so a missing key
            // (read as "") or an unknown name falls back to AI_MODELS.first(). The blockList value
            // falls back to an empty list when the key is absent or not an array.
            return AppSettings(
                language = runCatching { Lang.valueOf(o.optString("language")) }.getOrNull(),
                // Older data without the flag counts as onboarded once a language was chosen.
                onboarded = o.optBoolean("onboarded", o.optString("language").isNotEmpty()),
                autoReplyOn = o.optBoolean("autoReplyOn", d.autoReplyOn),
                replyWhatsApp = o.optBoolean("replyWhatsApp", d.replyWhatsApp),
                replyBusiness = o.optBoolean("replyBusiness", d.replyBusiness),
                skipGroups = o.optBoolean("skipGroups", d.skipGroups),
                blockList = o.optJSONArray("blockList")?.strings() ?: d.blockList,
                shopName = o.optString("shopName", d.shopName),
                welcomeOn = o.optBoolean("welcomeOn", d.welcomeOn),
                welcomeText = o.optString("welcomeText", d.welcomeText),
                welcomeEveryDays = o.optInt("welcomeEveryDays", d.welcomeEveryDays),
                defaultOn = o.optBoolean("defaultOn", d.defaultOn),
                defaultText = o.optString("defaultText", d.defaultText),
                defaultCooldownMin = o.optInt("defaultCooldownMin", d.defaultCooldownMin),
                hoursOn = o.optBoolean("hoursOn", d.hoursOn),
                openMin = o.optInt("openMin", d.openMin),
                closeMin = o.optInt("closeMin", d.closeMin),
                closedText = o.optString("closedText", d.closedText),
                delayMinSec = o.optInt("delayMinSec", d.delayMinSec),
                delayMaxSec = o.optInt("delayMaxSec", d.delayMaxSec),
                maxPerMinute = o.optInt("maxPerMinute", d.maxPerMinute),
                maxPerHour = o.optInt("maxPerHour", d.maxPerHour),
                batteryConfirmed = o.optBoolean("batteryConfirmed"),
                autostartConfirmed = o.optBoolean("autostartConfirmed"),
                catalogOn = o.optBoolean("catalogOn", true),
                catalogHeader = o.optString("catalogHeader"),
                catalogFooter = o.optString("catalogFooter"),
                websiteUrl = o.optString("websiteUrl"),
                cloudOn = o.optBoolean("cloudOn", true),
                cloudUrl = o.optString("cloudUrl"),
                cloudToken = o.optString("cloudToken"),
                cloudLastOk = o.optLong("cloudLastOk"),
                aiOn = o.optBoolean("aiOn"),
                aiKey = o.optString("aiKey"),
                aiModel = o.optString("aiModel").takeIf { it in AI_MODELS } ?: d.aiModel,
                aiProvider = o.optString("aiProvider", d.aiProvider),
                localModelName = o.optString("localModelName", ""),
                localGpu = o.optBoolean("localGpu", true),
                autoLearn = o.optBoolean("autoLearn", true),
                aiModelOther = o.optString("aiModelOther", ""),
                aiBaseUrl = o.optString("aiBaseUrl", ""),
            )
        }
    }
}
