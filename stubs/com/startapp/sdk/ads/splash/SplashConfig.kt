// Stand-in for the StartApp ad SDK: the splash's settings and its listener.
package com.startapp.sdk.ads.splash

class SplashConfig {
    var customScreen = 0
    var theme = Theme.USER_DEFINED

    enum class Theme { USER_DEFINED }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}

interface SplashHideListener {
    fun splashHidden()
}
