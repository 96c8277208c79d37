/*
 * Robolectric tests of MainActivity's screen: its header, the screenshot strip with its
 * full-screen pager, the overlay listing all themes, taps that open market pages, and the overflow
 * menu. Tests that don't call serve leave the catalogue address unreachable and check what shows
 * without it. Each overlay is checked to close both through its own control and through back.
 */
package com.pelvero

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPopupMenu

class MainActivityTest : AppTest() {
    private val market = "market://details?id=com.pelvero.brokenegg.launcher"

    @Test
    fun startShowsTheThemeWithItsPictures() {
        val activity = launch()
        assertEquals("4.5", activity.findViewById<TextView>(R.id.tv_rating).text.toString())
        assertEquals("500+", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        // The logo is a RoundedBitmapDrawable, and five screenshots fill both the strip and the
        // pager.
        assertTrue(activity.findViewById<ImageView>(R.id.im_logo).drawable is RoundedBitmapDrawable)
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.recycler_screens).adapter!!.itemCount)
        assertEquals(5, activity.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertTrue(activity.findViewById<View>(R.id.btn_apply).isShown)
        // The promo image arrives asynchronously, so it is polled until a BitmapDrawable is set.
        waitFor { activity.findViewById<ImageView>(R.id.im_promo).drawable is BitmapDrawable }
    }

    @Test
    fun pageScrollsBackToTopOnceSplashHiddenAndThemesListed() {
        ShadowChoreographer.setPaused(true) // frames are drawn only as the clock moves
        // the page is drawn before the catalogue answers, as on a phone
        serve(catalogue(theme("com.pelvero.other"))).delay = 500
        // With the answer held back by 500 ms, launch returns while the page is still scrolled
        // down.
        val scroll = launch().findViewById<NestedScrollView>(R.id.scroll)
        assertTrue(scroll.scrollY > 0)
        // 150 frames of 16 ms advance the clock 2400 ms, enough for the answer, the hidden splash
        // and the scroll back to the top.
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        assertEquals(0, scroll.scrollY)
    }

    @Test
    fun screenshotOpensFullScreenAndCloses() {
        val activity = launch()
        val screens = activity.findViewById<RecyclerView>(R.id.recycler_screens)
        val overlay = activity.findViewById<View>(R.id.overlay)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Tapping the second screenshot opens the overlay on pager item 1.
        screens.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(1, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idle()
        (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.width }.performClick()
        assertEquals(View.INVISIBLE, overlay.visibility)
        screens.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Back closes the screenshot overlay just as the page tap does.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, overlay.visibility)
    }

    @Test
    fun moreShowsAllThemesUntilClosed() {
        val activity = launch()
        val themes = activity.findViewById<View>(R.id.overlay_themes)
        activity.findViewById<View>(R.id.tv_more).performClick()
        assertEquals(View.VISIBLE, themes.visibility)
        activity.findViewById<View>(R.id.ib_close).performClick()
        assertEquals(View.INVISIBLE, themes.visibility)
        activity.findViewById<View>(R.id.tv_more).performClick()
        // Back closes the themes overlay like ib_close does.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, themes.visibility)
    }

    @Test
    fun themeTapOpensItsMarketPage() {
        serve(catalogue(theme("com.pelvero.other")))
        val activity = launch()
        // tap clicks the first card in the preview row, which holds the single served theme.
        val tap = { activity.findViewById<RecyclerView>(R.id.recycler_themes).getChildAt(0).performClick() }
        tap()
        assertEquals("market://details?id=com.pelvero.other", shadowOf(activity).nextStartedActivity.dataString)
        // no app for market links: the Play page in the browser
        val browser = ComponentName("com.android.browser", "Browser")
        // The only registered handler is a browser that views https links.
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // checkActivities makes startActivity fail for intents that nothing resolves, so the
        // market link fails and the tap must fall back to the Play web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap()
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.pelvero.other",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun menuOpensPolicyRatesSharesAndDeletes() {
        val activity = launch()
        activity.findViewById<View>(R.id.ib_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Each menu item is triggered by its id on the popup's menu.
        menu.performIdentifierAction(R.id.action_policy, 0)
        assertEquals("https://privacy.example/theme-policy", shadowOf(activity).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.action_rate, 0)
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)
        // Rating from the menu also counts as a yes in "themeapp".
        assertEquals(1, activity.getSharedPreferences("themeapp", 0).getInt("total_rated_yes_count", 0))
        menu.performIdentifierAction(R.id.action_share, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser carries the share intent in EXTRA_INTENT, and its text names the theme and
        // links to its Play page.
        val text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Broken Egg Launcher Theme"))
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.pelvero.brokenegg.launcher"))
        menu.performIdentifierAction(R.id.action_delete, 0)
        val delete = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        // Uninstall targets the app's own package.
        assertEquals(Uri.parse("package:com.pelvero.brokenegg.launcher"), delete.data)
    }
}
