// Stand-in for the ad network's native ads: an ad is its texts, and NativeAdView and MediaView are
// plain layouts that hold what the app puts in them.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MediaContent(val drawable: Drawable)

class NativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val advertiser: String?,
    val icon: Image? = null,
    val price: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val mediaContent: MediaContent? = null
) {
    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only sets the drawable as the background, while the SDK's MediaView renders the content's
     * image or video itself.
     */
    fun setMediaContent(content: MediaContent) {
        background = content.drawable
    }
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var advertiserView: View? = null
    var bodyView: View? = null
    var starRatingView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var storeView: View? = null
    var priceView: View? = null
    /** The real SDK tracks the registered views from here; the stand-in has nothing to track. */
    fun setNativeAd(ad: NativeAd) {}
}
