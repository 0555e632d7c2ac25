// Stand-in for the ad network's SDK (com.google.android.gms.ads), only the members this app calls.
// No network: every request is filled with a plain ad, answered on the main looper after the call
// returns, as the real SDK answers asynchronously.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.ads.nativead.NativeAd

internal fun postToMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

object MobileAds {
    /**
     * Does nothing here, while the SDK's initialize starts the ad SDK before requests are served.
     */
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * Carries no code, message or domain here, unlike the SDK's AdError, whose getters report them.
 */
open class AdError

class LoadAdError : AdError()

open class AdListener {
    open fun onAdLoaded() {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 50 / 320).coerceIn(50, 90))
    }
}

/** A banner that shows its ad unit as a line of text of the banner's height. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var adSize = AdSize(320, 50)

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) = postToMain {
        removeAllViews()
        addView(TextView(context).apply {
            text = adUnitId
            height = (adSize.height * resources.displayMetrics.density).toInt()
        })
        adListener?.onAdLoaded()
    }
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val listener: NativeAd.OnNativeAdLoadedListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        postToMain {
            isLoading = false
            listener?.onNativeAdLoaded(NativeAd("Ad $adUnitId", "A plain ad", "Open", "Ads"))
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }

        fun build() = AdLoader(adUnitId, listener)
    }
}
