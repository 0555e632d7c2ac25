/*
 * Shows one entry's title and text, passed in the launching Intent, at a font size kept in shared
 * preferences. A banner sits below, and an interstitial is shown on closing only when more than
 * five minutes have passed since one was last shown. onCreate reads the extras, applies the stored
 * size, starts the banner and, if the stored show time is old enough, loads an interstitial whose
 * callback reports back to this activity. The menu changes the size within 12 to 24 sp and saves
 * it, or shares or copies the title and text. finish(), the toolbar's up arrow and
 * InterstitialCallback together decide whether closing shows the ad first.
 */
package tj.yoqubjon.sarguzashti_p

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import util.AdSizeDelegate

class Main2Activity : AppCompatActivity() {
    /**
     * Public lateinit so InterstitialCallback can record the show time. It is assigned in onCreate
     * before any interstitial is requested, and the callback is only attached after a load, so the
     * callback never reads it unset.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Current size in sp. 18 is the default both here and when the preference is absent, and the
     * menu keeps it between 12 and 24.
     */
    private var textFontSize = 18f
    private var title = ""
    private var text = ""
    private var titleView: TextView? = null
    private var textView: TextView? = null
    /**
     * Non-null only between a successful load and the moment the ad shows or fails to show;
     * finish() checks it to choose between showing the ad and closing.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * While an interstitial is loaded, closing shows the ad instead. The ad's callback clears the
     * field once the ad is shown or fails to show and calls finish() again on dismiss or failure,
     * which then reaches super.finish().
     */
    override fun finish() {
        if (interstitialAd != null)
            interstitialAd?.show(this)
         else
            super.finish()

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Routes the up arrow through finish(), so leaving by the toolbar can also show a loaded
        // interstitial.
        toolbar.setNavigationOnClickListener { finish() }
        titleView = findViewById(R.id.tv_text)
        textView = findViewById(R.id.tv_desc)
        // Missing extras become empty strings, so the views and the share and copy text never
        // receive null.
        title = intent.getStringExtra("title") ?: ""
        text = intent.getStringExtra("text") ?: ""
        titleView?.setText(title)
        textView?.setText(text)
        prefs = getSharedPreferences("theme_prefs_key", MODE_PRIVATE)
        textFontSize = prefs.getFloat("text_font_size", 18f)
        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
        textView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
        val adContainer : FrameLayout = findViewById(R.id.frameLayout)
        // Delegated local: the size comes from AdSizeDelegate, built over the container, when
        // adSize is read by setAdSize below.
        val adSize by AdSizeDelegate(adContainer)
        val adView = AdView(this)
        adContainer.addView(adView)
        adView.adUnitId = resources.getString(R.string.ban2_id)
        adView.setAdSize(adSize)
        adView.loadAd(AdRequest.Builder().build())
        adView.adListener = BannerAdListener(adContainer)
        val lastShowedTime = prefs.getLong("interstitial_showed_time", 0L)
        // Throttle of 5 * 60 * 1000 = 300000 ms. With no stored time the default 0 makes the
        // difference huge, so the first launch requests an ad. If one was shown four minutes ago,
        // the difference is 240000 and nothing is loaded.
        if (System.currentTimeMillis() - lastShowedTime > 5 * 60 * 1000L) {
            InterstitialAd.load(
                this,
                resources.getString(R.string.mezh2_id),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ia: InterstitialAd) {
                        interstitialAd = ia
                        // The content callback is attached as soon as the ad loads, so show() in
                        // finish() reports its outcome to this activity.
                        interstitialAd?.setFullScreenContentCallback(InterstitialCallback(this@Main2Activity))
                    }
                })
        }
    }

    /**
     * Reveals the ad container only once a banner has actually loaded.
     */
    class BannerAdListener(private val layout: FrameLayout) : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            layout.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the activity so ad events can clear its interstitial and close it. Clearing the field
     * before finish() runs again lets finish() fall through to super.finish() instead of trying to
     * show the ad a second time.
     */
    class InterstitialCallback(private val activity: Main2Activity) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            activity.finish()
        }

        override fun onAdShowedFullScreenContent() {
            activity.interstitialAd = null
            // Recording the time when the ad shows, not when it loads, is what the five-minute
            // check in onCreate compares against.
            activity.prefs.edit().putLong("interstitial_showed_time", System.currentTimeMillis()).apply()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            activity.interstitialAd = null
            activity.finish()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu2, menu)
        return true
    }

    // Функция обработки нажатий на меню опции
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each tap moves the size by 1 sp, saves it at once and resizes both views. From the
            // default 18, six taps reach the 24 ceiling, and further taps are ignored.
            R.id.zoomIncrease -> if (textFontSize < 24f) {
                textFontSize = textFontSize + 1f
                prefs.edit().putFloat("text_font_size", textFontSize).apply()
                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
            }
            // Mirror of the increase branch, with a floor of 12.
            R.id.zoomDecrease -> if (textFontSize > 12f) {
                textFontSize = textFontSize - 1f
                prefs.edit().putFloat("text_font_size", textFontSize).apply()
                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textFontSize)
            }
            R.id.share2 -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.app_name)
                )
                // trimIndent strips the shared leading indent. The result is the title, a blank
                // line, the text, a blank line and a store link built from this app's package
                // name.
                val shareText = """
     $title
     
     $text
     
     https://play.google.com/store/apps/details?id=$packageName
     """.trimIndent()
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    shareText
                )
                startActivity(Intent.createChooser(sharingIntent, "Share via"))
            }
            R.id.copy -> {
                val clipboard =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val copiedText = """
                    $title
     
                        $text
            """.trimIndent()
                val stringClipData = ClipData.newPlainText(
                    "copied text",
                    copiedText
                )
                // Replaces whatever the clipboard held with the title and text, then confirms with
                // a short toast.
                clipboard.setPrimaryClip(stringClipData)
                Toast.makeText(this, "Скопировано!", Toast.LENGTH_SHORT).show()
            }
        }
        // Every item, handled or not, also goes through the default handling, and its result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

}
