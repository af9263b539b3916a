// Stand-in for the host framework's enums (served nowhere): the values the plug-ins use.
package com.privotec.ttplugins.ttpcore.enums

enum class ConsentType {
    UNKNOWN, NE, PA, UA;

    companion object {
        fun fromString(name: String?): ConsentType = values().firstOrNull { it.name == name } ?: UNKNOWN
    }
}

enum class AudienceMode { NON_CHILDREN, CHILDREN, MIXED_CHILDREN }

enum class TTPMonetizationType { TTP_OPEN_ADS, TTP_REWARDED_INTER }

enum class TTPsourceType { TTP_OPENADS, TTP_LOADING_SCREEN, TTP_REWARDED_INTERSTITIAL, TTP_REWARDED_INTERSTITIAL_POPUP }
