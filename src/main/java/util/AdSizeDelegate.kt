/*
 * A property delegate that recomputes the banner size on every read, dividing pixels by density to
 * get the dp width the SDK call takes. For example, 1080 px at density 2.75 gives 392.7, truncated
 * to 392 dp.
 */
package util

import android.view.View

import com.google.android.gms.ads.AdSize

import kotlin.reflect.KProperty

/**
 * Gives an anchored adaptive banner size for the container's width, or the display's width while
 * the container is not laid out yet.
 */
class AdSizeDelegate(private val container: View) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): AdSize {
        val metrics = container.resources.displayMetrics
        val widthPixels = if (container.width > 0) container.width else metrics.widthPixels
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            container.context, (widthPixels / metrics.density).toInt()
        )
    }
}
