/*
 * Robolectric tests that drive the app through its real activities against the stub ad and
 * messaging SDKs, whose results are posted to the main looper, so idle() runs before their effects
 * are checked. Helpers start each activity through an ActivityController and record the
 * controller, so tearDown can end every activity and reset the process-wide night mode a test may
 * change. A story is opened by clicking a list row and then building Main2Activity from the intent
 * MainActivity recorded, since Robolectric records started activities without launching them.
 */
package tj.yoqubjon.sarguzashti_p

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.messaging.FirebaseMessaging

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app's jobs, from MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The application Robolectric built for this test; preferences read through it are the files
     * the activities write.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * resumed and attached to a window.
     */
    private fun <T : Activity> start(activity: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(activity, intent).setup().also { controllers.add(it) }.get()

    /**
     * Builds MainActivity with the intent the launcher would send for this package.
     */
    private fun launch() =
        start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))

    private fun list(main: Activity) = main.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Each call without main launches a fresh MainActivity. The row must already be attached,
     * since getChildAt gives null for an index the RecyclerView has not laid out.
     */
    private fun openStory(main: Activity = launch(), position: Int = 0): Main2Activity {
        list(main).getChildAt(position).performClick()
        return start(Main2Activity::class.java, shadowOf(main).nextStartedActivity)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * clickMenuItem calls the activity's options-item handler as if the item with this id were
     * tapped.
     */
    private fun Activity.click(id: Int) = shadowOf(this).clickMenuItem(id)

    /**
     * Runs every task queued on the main looper, which is where the stub ad SDK delivers loads,
     * shows and dismissals.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Delivers a push message with this data to the app's messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        // The stub service turns each string extra into one data field of the message.
        val intent = Intent(app, MessagingService::class.java)
        data.forEach { intent.putExtra(it.first, it.second) }
        // startCommand(0, 1) delivers the intent with start id 1, after which the stub service
        // stops itself.
        Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Mode 0 is MODE_PRIVATE, the mode the app opens its preference files with.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // The night mode is a static AppCompatDelegate setting that outlives the test's
        // activities, so it is reset for the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** Also the README's start command: prints what the list shows. */
    @Test
    fun start() {
        val list = list(launch())
        println("${app.getString(R.string.app_name)}: ${list.adapter!!.itemCount} stories")
        // Prints only the rows the RecyclerView has attached, which can be fewer than the 134
        // items.
        for (i in 0 until list.childCount) println((list.getChildAt(i) as TextView).text)
        assertEquals(134, list.adapter!!.itemCount)
        assertEquals("Story 1", (list.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun tappingARowOpensThatStoryAndUpClosesIt() {
        // Position 1 is the second row, so the story opened is Story 2.
        val story = openStory(position = 1)
        assertEquals("Story 2", story.text(R.id.tv_text))
        assertTrue(story.text(R.id.tv_desc).startsWith("Placeholder text of story 2."))
        val toolbar = story.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        idle()
        assertTrue(story.isFinishing)
    }

    @Test
    fun fontSizeStepsBy1WithinBoundsAndIsKept() {
        val story = openStory()
        // textSize is in pixels, which equal the stored sizes here because Robolectric's default
        // screen has density 1.
        fun sizes(screen: Activity) = listOf(R.id.tv_text, R.id.tv_desc).map { screen.findViewById<TextView>(it).textSize }
        assertEquals(listOf(18f, 18f), sizes(story))
        // Seven steps up from 18 would give 25, but the size stops at the upper bound, 24.
        repeat(7) { story.click(R.id.zoomIncrease) }
        assertEquals(listOf(24f, 24f), sizes(story))
        // Thirteen steps down from 24 would give 11, but the size stops at the lower bound, 12.
        repeat(13) { story.click(R.id.zoomDecrease) }
        assertEquals(listOf(12f, 12f), sizes(story))
        story.click(R.id.zoomIncrease)
        // One step up from 12 gives 13, stored as a float under text_font_size.
        assertEquals(13f, prefs("theme_prefs_key").getFloat("text_font_size", 0f))
        // A newly opened story reads the stored 13 back for both views.
        assertEquals(listOf(13f, 13f), sizes(openStory()))
    }

    @Test
    fun shareSendsTitleTextAndStoreLink() {
        val story = openStory()
        story.click(R.id.share2)
        val chooser = shadowOf(story).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent as EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Sarguzashti", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(
            "Story 1\n\n${story.text(R.id.tv_desc)}\n\nhttps://play.google.com/store/apps/details?id=${app.packageName}",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun copyPutsTitleAndTextOnTheClipboard() {
        val story = openStory()
        story.click(R.id.copy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // Unlike share, the copied body is indented by four spaces after the blank line.
        assertEquals("Story 1\n\n    ${story.text(R.id.tv_desc)}", clip.toString())
        assertEquals("Скопировано!", ShadowToast.getTextOfLatestToast())
    }

    /** finish() is where both the up arrow and a device's back reach the story screen. */
    @Test
    fun closingShowsTheInterstitialAtMostOnceIn5Minutes() {
        val unshown = openStory()
        // Pausing this story makes the stub interstitial fail to show, so finishing completes once
        // the looper runs.
        controllers.last().pause()
        unshown.finish()
        idle()
        assertTrue(unshown.isFinishing)
        val story = openStory()
        story.finish()
        // This story is resumed, so finish waits until the stub reports the ad shown and
        // dismissed. The failed show above therefore did not start the five-minute wait.
        assertFalse(story.isFinishing)
        idle()
        assertTrue(story.isFinishing)
        // A successful show records its time under interstitial_showed_time.
        assertTrue(prefs("theme_prefs_key").getLong("interstitial_showed_time", 0L) > 0L)
        val again = openStory()
        again.finish()
        // Within five minutes of the recorded time, finish completes at once, with no ad and no
        // idle.
        assertTrue(again.isFinishing)
    }

    @Test
    fun bannersShowOnBothScreensOnceLoaded() {
        val main = launch()
        // openStory(main) reuses the launched MainActivity, so the banner is checked on both
        // screens of one flow.
        for (screen in listOf(main, openStory(main))) {
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.frameLayout).visibility)
        }
    }

    @Test
    fun subscribesToTheTopicUntilItSucceeds() {
        // The stub keeps topics in one process-wide instance, so they are cleared before counting
        // this launch's subscriptions.
        val topics = FirebaseMessaging.getInstance().topics
        topics.clear()
        launch()
        assertEquals(setOf("sarguzashti_p"), topics)
        // A successful subscription is recorded as subscribed in the pref preferences.
        assertTrue(prefs("pref").getBoolean("subscribed", false))
        topics.clear()
        launch()
        // With that flag set, a second launch does not subscribe again.
        assertTrue(topics.isEmpty())
    }

    @Test
    fun darkModeFlipsAndIsAppliedAgainAtTheNextStart() {
        // The default configuration is not night, so the first toggle stores and sets
        // MODE_NIGHT_YES.
        launch().click(R.id.dar_mode)
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A new process starts without the choice; applyTheme brings it back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        launch()
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The last launched MainActivity now runs in night, so the toggle stores MODE_NIGHT_NO.
        // The static mode changes at once, without idling.
        controllers.last().get().click(R.id.dar_mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun infoOpensTheInfoScreen() {
        val main = launch()
        main.click(R.id.info)
        val info = start(InfoActivity::class.java, shadowOf(main).nextStartedActivity)
        assertEquals(app.getString(R.string.info_text), info.text(R.id.tv_info))
    }

    @Test
    fun pushedPromoShowsOnBackAndOkOpensItsTarget() {
        // Each triple is type, app_url and the Uri that OK should open. package builds a market
        // link from the package name, url opens the address as given, and empty values make OK
        // start MainActivity.
        val targets = listOf(
            Triple("package", "com.example.app", "market://details?id=com.example.app"),
            Triple("url", "https://example.com/app", "https://example.com/app"),
            Triple("", "", null)
        )
        for ((type, url, expected) in targets) {
            push("title" to "New app", "message" to "Try it", "bottom_title" to "Free", "app_url" to url, "type" to type)
            val main = launch()
            // With a stored promo title, back shows the promo dialog instead of leaving.
            main.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(listOf("New app", "Try it", "Free"),
                listOf(R.id.tvAppNameExitDialog, R.id.tvAppDescExitDialog, R.id.bottom_title).map { dialog.text(it) })
            dialog.findViewById<View>(R.id.btnOK).performClick()
            val opened = shadowOf(main).nextStartedActivity
            if (expected == null) {
                assertEquals(MainActivity::class.java.name, opened.component!!.className)
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(Uri.parse(expected), opened.data)
            }
            // OK clears the promo by leaving an empty title, and the next iteration's push stores
            // a new one.
            assertEquals("", prefs("app").getString("title", null))
        }
    }

    @Test
    fun promoCancelClearsItAndLeaves() {
        // The service stores the fields not given as empty strings; a non-empty title still makes
        // the promo show.
        push("title" to "New app", "message" to "Try it")
        val main = launch()
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        // Cancel both clears the promo and finishes MainActivity.
        assertTrue(main.isFinishing)
        assertEquals("", prefs("app").getString("title", null))
    }

    /** A message without title is no promo: back offers the native ad. */
    @Test
    fun withoutPromoBackOffersTheNativeAd() {
        push("message" to "A message without title")
        val main = launch()
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // The stub AdLoader builds the headline from "Ad " and the unit id, so this line shows
        // which unit the exit dialog loaded.
        assertEquals("Ad native-exit", dialog.text(R.id.ad_headline))
        dialog.findViewById<View>(R.id.tvCancel).performClick()
        // tvCancel only dismisses the dialog, while tvExit finishes the activity.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvExit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backLeavesAtOnceWhileNoAdIsLoaded() {
        // Only create() runs, so the activity is never resumed, and back is expected to finish it
        // at once since no ad has been loaded.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        controllers.add(controller)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
