// Stand-in for the ad network's interstitial ads: load() always fills the request; show() reports
// the ad shown, then dismissed, on the main looper, or fails to show over an activity that isn't
// resumed. No network and no ad screen.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postToMain

class InterstitialAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) = postToMain {
        // Casts to LifecycleOwner, so an Activity that is not one throws here, while the SDK's
        // show takes any Activity.
        if ((activity as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            callback?.onAdShowedFullScreenContent()
            callback?.onAdDismissedFullScreenContent()
        } else callback?.onAdFailedToShowFullScreenContent(AdError())
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            postToMain { callback.onAdLoaded(InterstitialAd()) }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ia: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
