/*
 * Main list screen. On create it calls updateDatabase on DatabaseHelper and copies every row of
 * the table tab into two shared 134-slot arrays, which are shown as Items in a RecyclerView. It
 * also subscribes once to a push topic, starts the banner and begins loading a native ad. Back
 * handling is where these meet: a pending message saved in the "app" preferences takes priority as
 * a dialog. Otherwise a loaded native ad is shown inside an exit confirmation, and with neither
 * the activity closes normally. The menu toggles dark mode through ThemeHelper or opens
 * InfoActivity.
 */
package tj.yoqubjon.sarguzashti_p

import android.app.Dialog
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException

import theme.ThemeHelper
import util.AdSizeDelegate
import util.DatabaseHelper
import util.Item
import util.ItemAdapter

class MainActivity : AppCompatActivity() {
    /**
     * Set by the loader's callback in onCreate. It stays null until a native ad arrives, and while
     * it is null the exit dialog is not offered.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Assigned in onCreate; onBackPressed asks it whether a load is still in progress.
     */
    lateinit var adLoader: AdLoader
    /**
     * Registers each asset view with the NativeAdView, fills the views from the ad, then attaches
     * the ad last with setNativeAd. Headline and call to action are written unconditionally. Each
     * optional asset hides its view when missing: body, icon, rating and advertiser become
     * INVISIBLE and keep their space, while price and store become GONE and collapse.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.priceView = adView.findViewById(R.id.ad_price)
        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            adView.mediaView?.setMediaContent(mediaContent)
        }
        (adView.headlineView as TextView).text = nativeAd.headline

        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            (adView.bodyView as TextView).text = nativeAd.body
        }

        (adView.callToActionView as Button).text = nativeAd.callToAction

        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.GONE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        adView.setNativeAd(nativeAd)
    }
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var database: SQLiteDatabase
    /**
     * Row counter for the cursor loop; each row fills the slot at index and then advances it.
     */
    private var index = 0
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ItemAdapter
    private lateinit var items: MutableList<Item>



    /**
     * Fixed at 134 slots, matching the 0..133 loop in onCreate.
     */
    companion object {
        var names = arrayOfNulls<String>(134)
        var descriptions = arrayOfNulls<String>(134)
    }

    /**
     * Three outcomes, checked in order. A non-empty saved "title" shows the message dialog.
     * Otherwise, if the native ad is still loading or none arrived, back closes as usual.
     * Otherwise an exit dialog holding the ad is shown.
     */
    override fun onBackPressed() {
        val sharedPreferences = getSharedPreferences("app", MODE_PRIVATE)
        val message = sharedPreferences.getString("title","")
        if (message!!.isNotEmpty()) {
            val myDialog = Dialog(this)
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (myDialog.window != null) {
                myDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            myDialog.setContentView(R.layout.exit_dialog)

            val tvMainTitle = myDialog.findViewById<TextView>(R.id.tvAppNameExitDialog)
            tvMainTitle.text = sharedPreferences.getString("title", "")

            val tvMessage = myDialog.findViewById<TextView>(R.id.tvAppDescExitDialog)
            tvMessage.text = sharedPreferences.getString("message", "")

            val bottomTitle = myDialog.findViewById<TextView>(R.id.bottom_title)
            bottomTitle.text = sharedPreferences.getString("bottom_title", "")

            // Both buttons reset the stored title to empty, so the message dialog appears only
            // until the user answers it once.
            val ivOk = myDialog.findViewById<ImageView>(R.id.btnOK)
            ivOk.setOnClickListener {
                val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
                editor.putString("title", "")
                editor.apply()
                myDialog.dismiss()
                val url = sharedPreferences.getString("app_url", "")
                val type = sharedPreferences.getString("type", "")
                // The saved "type" decides the target. "package" treats app_url as an app id for a
                // market link, "url" opens it as a web address, and any other value relaunches
                // MainActivity.
                var intent:Intent?
                if (type=="package"){
                    intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$url")
                    )
                }
                else if (type =="url"){
                    intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                }
                else{
                    intent = Intent(this, MainActivity::class.java)
                }
                startActivity(intent)

            }
            val ivCancel = myDialog.findViewById<ImageView>(R.id.btnCancel)
            ivCancel.setOnClickListener{
                val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
                editor.putString("title", "")
                editor.apply()
                myDialog.dismiss()
                // Cancel dismisses the dialog and then performs the normal back action.
                super.onBackPressed()
            }
            myDialog.show()
        }
        else if (adLoader.isLoading || nativeAd == null) {
            super.onBackPressed()
        }
        else{
            // Inflated without a parent because it is placed into the dialog's card below; it is
            // filled before the dialog is built.
            val nativeAdView = layoutInflater.inflate(R.layout.ad_view, null)
            populateNativeAdView(nativeAd!!, nativeAdView as NativeAdView)
            val myDialog = Dialog(this)
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (myDialog.window != null) {
                myDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            myDialog.setContentView(R.layout.exit_ad_dialog)
            myDialog.findViewById<View>(R.id.tvExit).setOnClickListener {
                myDialog.dismiss()
                // Exit dismisses the dialog and then closes through the normal back action.
                super.onBackPressed()
            }
            // Cancel only closes the dialog and leaves the user on this screen.
            myDialog.findViewById<View>(R.id.tvCancel).setOnClickListener {
                myDialog.dismiss()
            }
            myDialog.findViewById<CardView>(R.id.cardAd).addView(nativeAdView)
            myDialog.show()
        }
    }
    class BannerAdListener(private val layout: FrameLayout):AdListener(){
        override fun onAdLoaded() {
            super.onAdLoaded()
            layout.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in effect when the views are inflated.
        setTheme(R.style.Theme_Main_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        dbHelper = DatabaseHelper(this)
        try {
            // An IOException here is turned into an Error, which ends startup.
            dbHelper.updateDatabase()
        } catch (mIOException: IOException) {
            throw Error("UnableToUpdateDatabase")
        }
        database = try {
            dbHelper.writableDatabase
        } catch (mSQLException: SQLException) {
            throw mSQLException
        }
        // Columns 1 and 2 of each row become the name and description; column 0 is not read. The
        // loop needs exactly 134 rows: with fewer, the !! in the list loop meets a null slot, and
        // with more, the write passes the end of the arrays.
        val cursor = database.rawQuery("SELECT * FROM tab", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            names[index] = cursor.getString(1)
            descriptions[index] = cursor.getString(2)
            index++
            cursor.moveToNext()
        }
        cursor.close()

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        items = ArrayList()
        // Builds one Item per slot and relies on all 134 having been filled.
        for (i in 0..133) {
            items.add(Item(names[i]!!, descriptions[i]!!))
        }
        adapter = ItemAdapter(items, this)
        recyclerView.adapter = adapter
        val preferences = getSharedPreferences("pref", MODE_PRIVATE)
        // The flag is saved only after a successful subscription, so a failed attempt is retried
        // on the next start.
        if (!preferences.getBoolean("subscribed", false)){
            FirebaseMessaging.getInstance().subscribeToTopic("sarguzashti_p")
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val editor = preferences.edit()
                        editor.putBoolean("subscribed", true)
                        editor.apply()
                    }
                }
        }

        // The Mobile Ads SDK is initialized before the banner and native requests below.
        MobileAds.initialize(this)
        val adContainer: FrameLayout = findViewById(R.id.frameLayout)
        // Delegated local: the size comes from AdSizeDelegate over the container when setAdSize
        // reads it.
        val adSize by AdSizeDelegate(adContainer)
        val adView = AdView(this)
        adContainer.addView(adView)
        adView.adUnitId = resources.getString(R.string.ban_main_id)
        adView.setAdSize(adSize)
        adView.loadAd(AdRequest.Builder().build())
        adView.adListener = BannerAdListener(adContainer)

        val builder = AdLoader.Builder(this, resources.getString(R.string.native_id))
        // Only the most recently delivered ad is kept; onBackPressed reads it.
        builder.forNativeAd { ad -> nativeAd = ad }
        adLoader = builder.build()
        adLoader.loadAd(AdRequest.Builder().build())

        ThemeHelper.applyTheme(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Menu items hand off either to ThemeHelper's dark-mode toggle or to InfoActivity.
            R.id.dar_mode -> ThemeHelper.toggleDarkMode(this)
            R.id.info -> startActivity(Intent(this, InfoActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }
}
