// Stand-in for the StartApp ad SDK: no ads are shown; the splash is hidden at once.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.model.AdPreferences

object StartAppSDK {
    fun init(context: Context, appId: String) {}
}

object StartAppAd {
    fun showSplash(
        activity: Activity,
        savedInstanceState: Bundle?,
        config: SplashConfig,
        adPreferences: AdPreferences,
        listener: SplashHideListener
    ) {
        Handler(Looper.getMainLooper()).post { listener.splashHidden() }
    }
}
