/*
 * Runs the single screen of a theme showcase app. It shows an ad-SDK splash, fills a scrollable
 * page with screenshots, rating, download count and theme lists, and hands the theme to a launcher
 * chosen by ServerUtils. onCreate binds every view and adapter, then calls load(), whose
 * ServerUtils callback replaces the lists and stats with server data. The shared counter count
 * joins two asynchronous events, the splash hiding and the themes loading, so the intro scroll in
 * animate() runs once both have happened. A full-screen screenshot pager and a sliding theme panel
 * are opened by clicks and closed in order by Back, while rating prompts are paced through a
 * private preferences file.
 */
package com.pelvero

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.Picasso
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences

/**
 * Abstract base activity that holds all of the main-screen logic. Every view field is lateinit and
 * is assigned in onCreate, so no other method may touch them before setContentView and the
 * findViewById calls there.
 */
abstract class BaseActivity : Activity() {
    private lateinit var overlayTheme: LinearLayout
    private lateinit var overlay: FrameLayout
    private lateinit var viewPager: ViewPager
    private lateinit var rvScreens: RecyclerView
    private lateinit var rvThemes: RecyclerView
    private lateinit var tvRating: TextView
    private lateinit var tvDownload: TextView
    private lateinit var rbRating: RatingBar
    private lateinit var scroll: NestedScrollView
    /**
     * Starts at 0 and goes up once when the splash hides and once on each successful load that
     * returns at least one theme. animate() acts only when it is exactly 2.
     */
    private var count = 0
    private lateinit var layout: LinearLayout
    private lateinit var themeAdapter: ThemeRcAdapter
    private lateinit var previewThemeAdapter: ThemeRcAdapter
    private lateinit var more: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is initialised before the splash is requested. The splash's hide callback uses
        // views that are bound further down in this method.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID")
        val config = SplashConfig.getDefaultSplashConfig()
        config.customScreen = R.layout.activity_splash
        config.theme = SplashConfig.Theme.USER_DEFINED
        // Uses the custom splash layout with a user-defined theme. When the splash is dismissed,
        // the listener counts one of the two events that animate() waits for.
        StartAppAd.showSplash(
            this,
            savedInstanceState,
            config,
            AdPreferences(),
            object : SplashHideListener {
                override fun splashHidden() {
                    count++
                    animate()
                }
            })
        setContentView(R.layout.activity_main)
        overlayTheme = findViewById(R.id.overlay_themes)
        overlay = findViewById<FrameLayout>(R.id.overlay)
        viewPager = findViewById(R.id.pager)
        rvScreens = findViewById(R.id.recycler_screens)
        tvRating = findViewById(R.id.tv_rating)
        tvDownload = findViewById(R.id.tv_downloads)
        rbRating = findViewById(R.id.rb_rating)
        layout = findViewById(R.id.theme_layout)
        scroll = findViewById(R.id.scroll)
        val promo = findViewById<ImageView>(R.id.im_promo)
        val logo = findViewById<ImageView>(R.id.im_logo)
        rvThemes = findViewById(R.id.recycler_themes)
        val rvThemesMore = findViewById<RecyclerView>(R.id.recycler_themes_more)
        val moreButton = findViewById<ImageButton>(R.id.ib_more)
        // Tints the overflow button with the primary colour; SRC_ATOP keeps the icon's shape and
        // replaces its colours.
        moreButton.setColorFilter(
            getResources().getColor(R.color.colorPrimary),
            PorterDuff.Mode.SRC_ATOP
        )
        moreButton.setOnClickListener { view -> view?.let { menu(it) } }
        more = findViewById(R.id.tv_more)
        more.setOnClickListener { openThemes() }
        // Read once here and applied further down to the spacer view on KitKat and newer.
        val statusBar = getStatusBarHeight()
        val apply = findViewById<Button>(R.id.btn_apply)
        // Has three outcomes. If ServerUtils has not yet supplied both the launcher package and
        // class name, it shows a reload dialog when online or a no-internet dialog when offline.
        // If the launcher package is installed, it opens it; otherwise it offers to install it.
        apply.setOnClickListener {
            val launcherNotLoaded =
                ServerUtils.LAUNCHER_P.isNullOrBlank() || ServerUtils.LAUNCHER_C.isNullOrBlank()
            if (launcherNotLoaded) {
                if (ServerUtils.networkOn(applicationContext)) {
                    packageNotLoaded()
                } else {
                    needInternet()
                }
            } else if (ServerUtils.isInstalled(
                    applicationContext,
                    ServerUtils.LAUNCHER_P
                )
            ) {
                // Starts the launcher's named component directly and passes this app's package
                // name under the "package" extra. NEW_TASK starts it with the new-task flag.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName(ServerUtils.LAUNCHER_P, ServerUtils.LAUNCHER_C)
                intent.putExtra("package", packageName)
                startActivity(intent)
                // shouldShowRateDialog() later checks this timestamp, and until it is written no
                // rate prompt ever appears. finish() then closes this screen.
                applicationContext.getSharedPreferences("themeapp", Context.MODE_PRIVATE).edit()
                    .putLong(
                        "last_applied_time",
                        System.currentTimeMillis()
                    ).apply()
                finish()
            } else {
                showInstallLauncherDialog()
            }
        }
        // These values are shown until load() succeeds and overwrites them with server values; the
        // download text reads "500+".
        val rating = 4.5f
        val downloads = 500
        tvRating.setText(rating.toString())
        rbRating.setRating(rating)
        tvDownload.setText("" + downloads + "+")
        val close = findViewById<ImageButton>(R.id.ib_close)
        close.setOnClickListener { closeThemes() }
        val scale: Float =
            getResources().getDisplayMetrics().density
        // Converts 15 dp to pixels, e.g. density 3.0 gives 45 px, and rounds only the promo
        // image's top corners. The logo below uses 8 dp, which is 24 px at the same density.
        val corner: Float = 15 * scale
        Picasso.get().load("file:///android_asset/preview/promo.webp")
            .transform(RoundedCornersTransformation(corner.toInt(), RoundedCornersTransformation.CornerType.TOP))
            .into(promo)
        val roundedIcon = RoundedBitmapDrawableFactory.create(
            getResources(),
            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_logo)
        )
        val logoCorner: Float = 8 * scale
        roundedIcon.setCornerRadius(logoCorner)
        logo.setImageDrawable(roundedIcon)
        // The spacer view takes the system status-bar height; on older versions it keeps its
        // layout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val statusBarView = findViewById<View>(R.id.status_bar)
            statusBarView.getLayoutParams().height = statusBar
        }
        // The pager and the strip share the same screenshot list, so a position in one maps to the
        // same item in the other. open() and close() rely on this when they pass positions between
        // them.
        viewPager.setAdapter(
            ScreenAdapter(
                this,
                ScreenRvAdapter.screens
            )
        )
        rvScreens.setAdapter(
            ScreenRvAdapter(
                this,
                ScreenRvAdapter.screens
            )
        )
        // Two adapters share one theme list: the one built with true feeds the preview strip, and
        // the one built with false feeds the full list in the slide-up panel. load() refills both
        // together.
        previewThemeAdapter = ThemeRcAdapter(this, true, ThemeRcAdapter.themes)
        rvThemes.setAdapter(previewThemeAdapter)
        themeAdapter = ThemeRcAdapter(this, false, ThemeRcAdapter.themes)
        rvThemesMore.setAdapter(themeAdapter)
        // This is the first fetch; the Reload buttons of the error dialogs call the same method
        // again.
        load()
    }

    /**
     * Builds the overflow menu on each tap. Each handled item returns true, and unknown ids return
     * false so the event is not consumed.
     */
    private fun menu(view: View) {
        val popup = PopupMenu(this, view)
        popup.menuInflater.inflate(R.menu.menu, popup.getMenu())
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            // Event when the menu item is clicked
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {

                    // Opens the privacy policy page; any exception from starting the activity is
                    // swallowed.
                    R.id.action_policy -> {
                        run {
                            try {
                                val policy =
                                    "https://privacy.example/theme-policy"
                                val intent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse(policy))
                                startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }; return true
                    }
                    R.id.action_rate -> {
                        rate(); return true
                    }
                    // Sends a plain-text message, naming the app and a store link built from the
                    // package name, through the system chooser.
                    R.id.action_share -> {
                        run {
                            try {
                                val appLabel: String = getResources().getString(R.string.app_name)
                                val message =
                                    """Hi, Try this new theme to change all your phone looks by $appLabel
Download from https://play.google.com/store/apps/details?id=$packageName"""
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                intent.putExtra(Intent.EXTRA_TEXT, message)
                                startActivity(Intent.createChooser(intent, "Share via"))
                            } catch (e: Exception) {
                            }
                        }; return true
                    }
                    // Asks the system to uninstall this app by its own package URI.
                    R.id.action_delete -> {
                        run {
                            try {
                                val packageUri = Uri.parse("package:$packageName")
                                val uninstallIntent =
                                    Intent(Intent.ACTION_DELETE, packageUri)
                                startActivity(uninstallIntent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }; return true
                    }
                    else -> return false
                }
            }
        })
        popup.show()
    }

    /**
     * Decides whether to prompt for a rating, using the preferences written by the Apply button
     * and by rate().
     */
    private fun shouldShowRateDialog() {
        val pref = applicationContext.getSharedPreferences("themeapp", Context.MODE_PRIVATE)
        val ts = pref.getLong("last_applied_time", 0L)
        // No theme has been applied yet, so the user is not asked.
        if (ts == 0L) {
            return
        }
        val count = pref.getInt("total_rated_yes_count", 0)
        // Once the user has tapped Rate more than ten times, the prompt stops for good.
        if (count > 10) {
            return
        }
        // The first prompt (count 0) shows at once. Later prompts wait longer after each rating
        // tap: count 2 waits 2*5+10 = 20 minutes after the last apply and also at least 3 hours
        // after the last rating tap.
        if (count > 0) {
            val num = count * 5 + 10 // how many minutes to wait for next popup
            if (System.currentTimeMillis() - ts < (num * 60 * 1000L)) {
                return
            }
            val lastRatedTime = pref.getLong("last_rated_time", 0L)
            if (System.currentTimeMillis() - lastRatedTime < (3 * 60 * 60 * 1000L)) {
                return
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Do you like this Theme?")
        builder.setMessage("Please give us a minute to rate this theme with 5star if you like this Theme.")
        // Only Rate Now counts toward the total, through rate(). Ask Later just dismisses the
        // dialog, so the same gates are tested again next time.
        builder.setPositiveButton("Rate Now") { di: DialogInterface?, i: Int ->
            rate()
        }
        builder.setNegativeButton("Ask Later", null)
        try {
            // The builder is handed to ShowRateDialog through runOnUiThread, and any exception
            // from that call is ignored.
            runOnUiThread(ShowRateDialog(builder))
        } catch (_: Exception) {
        }
    }

    /**
     * Offered when the launcher package named by ServerUtils is not installed; Yes sends the user
     * to that package's store page.
     */
    private fun showInstallLauncherDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Supported Launcher not installed ")
        builder.setMessage("You need to download the supported launcher from play store.\nCan we redirect you to supported launcher")
        builder.setPositiveButton("Yes") { di, i -> ServerUtils.redirectMarket(this, ServerUtils.LAUNCHER_P) }
        builder.setNegativeButton("No", null)
        runOnUiThread(ShowInstallLauncherDialog(builder))
    }


    /**
     * Shown when the device is online but the launcher package or class is still blank; Reload
     * calls load() again.
     */
    private fun packageNotLoaded() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error occurred")
        builder.setMessage("Unknown error occurred,Please reload again")
        builder.setPositiveButton("Reload") { di, i -> load() }
        builder.setNegativeButton("Later", null)
        runOnUiThread(ShowPackageNotLoadedDialog(builder))
    }

    /**
     * The offline counterpart of the dialog above, with the same Reload action.
     */
    private fun needInternet() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No Internet")
        builder.setMessage("Oops!! Please connect internet & reload")
        builder.setPositiveButton("Reload") { di, i -> load() }
        builder.setNegativeButton("Later", null)
        runOnUiThread(ShowNeedInternetDialog(builder))
    }

    /**
     * Fetches downloads, rating and themes through ServerUtils and updates the UI from the
     * Delegates callbacks.
     */
    private fun load() {
        ServerUtils.load(this, object : Delegates {
            override fun onSuccessful(downloads: Int, rating: Float, themes: List<ThemeData>) {
                // A non-empty list shows the preview strip and its frame, counts the second event
                // for animate(), and then checks the rating prompt.
                if (themes.size > 0) {
                    rvThemes.setVisibility(View.VISIBLE)
                    findViewById<View>(R.id.fm_patti).setVisibility(View.VISIBLE)
                    count++
                    animate()
                    shouldShowRateDialog()
                } else {
                    rvThemes.setVisibility(View.GONE)
                    findViewById<View>(R.id.fm_patti).setVisibility(View.GONE)
                }
                // The More link shows only when there are more than four themes: 5 themes show it
                // and 4 hide it.
                if (themes.size <= 4) {
                    more.setVisibility(View.INVISIBLE)
                } else {
                    more.setVisibility(View.VISIBLE)
                }
                // Both adapters get the list even when it is empty, so both lists always match the
                // latest result.
                previewThemeAdapter.resetList(themes)
                themeAdapter.resetList(themes)
                tvRating.setText(rating.toString())
                rbRating.setRating(rating)
                tvDownload.setText("" + downloads + "+")
            }

            // On failure the message is logged and the theme sections are hidden. The stats keep
            // their previous values, and count is not raised.
            override fun onError(message: String) {
                Log.e("Error", message)
                more.setVisibility(View.INVISIBLE)
                rvThemes.setVisibility(View.GONE)
                findViewById<View>(R.id.fm_patti).setVisibility(View.GONE)
            }
        })
    }

    /**
     * Plays an intro scroll: it jumps to the bottom of the page, then scrolls back to the top over
     * 1.2 seconds.
     */
    private fun animate() {
        // Only a call made while count is exactly 2 goes on, so whichever of the splash hide or a
        // themed load comes second starts it.
        if (count != 2) {
            return
        }
        // The scroll distance is content height minus screen height; 3000 px of layout on a 2000
        // px screen gives 1000.
        val total = layout.height - getResources().getDisplayMetrics().heightPixels
        scroll.scrollTo(0, total)
        // On each frame the animated value counts down from total to 0, and the scroll view
        // follows it.
        val animator = ValueAnimator.ofInt(total, 0)
        animator.duration = 1200
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val y = animator.animatedValue as Int
                scroll.smoothScrollTo(0, y)
            }
        })

        // 开启动画
        animator.start()
    }

    /**
     * Back closes the theme panel first, then the screenshot overlay, restoring normal system UI.
     * It leaves the activity only when neither is open.
     */
    override fun onBackPressed() {
        if (closeThemes()) {
            return
        }
        if (overlay.visibility == View.VISIBLE) {
            overlay.setVisibility(View.INVISIBLE)
            val topWindow: Window = getWindow()
            topWindow.getDecorView().setSystemUiVisibility(0)
            return
        }
        super.onBackPressed()
    }

    /**
     * Shows the full-screen screenshot pager at the given position, hiding the status bar while
     * keeping the layout stable.
     */
    fun open(position: Int) {
        val topWindow: Window = getWindow()
        topWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        viewPager.setCurrentItem(position)
        overlay.setVisibility(View.VISIBLE)
    }

    /**
     * Hides the pager, restores system UI, and scrolls the screenshot strip to the given position
     * so it lines up with the page last viewed.
     */
    fun close(position: Int) {
        val topWindow: Window = getWindow()
        topWindow.getDecorView().setSystemUiVisibility(0)
        overlay.setVisibility(View.INVISIBLE)
        rvScreens.scrollToPosition(position)
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. An id of 0 means it was not
     * found, and the height then stays 0.
     */
    private fun getStatusBarHeight(): Int {
        var statusBarHeight = 0
        val resourceId =
            getResources().getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

    /**
     * Slides the theme panel up from the bottom over 500 ms; a tap while it is already visible
     * does nothing.
     */
    private fun openThemes() {
        if (overlayTheme.visibility == View.VISIBLE) {
            return
        }
        overlayTheme.visibility = View.VISIBLE
        // Y moves from one full parent height below to its resting place, while X stays put.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f
        )
        animation.duration = 500
        overlayTheme.startAnimation(animation)
    }

    /**
     * Slides the panel back down and returns whether it was open, which lets onBackPressed know
     * the Back press was used.
     */
    private fun closeThemes(): Boolean {
        if (overlayTheme.visibility == View.VISIBLE) {
            overlayTheme.visibility = View.INVISIBLE
            val animation = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f
            )
            animation.duration = 500
            overlayTheme.startAnimation(animation)
            return true
        }
        return false
    }

    /**
     * Sends the user to this app's store page, then records the time and raises the rating count.
     * shouldShowRateDialog() uses both for its waits and its ten-tap cap.
     */
    private fun rate() {
        try {
            ServerUtils.redirectMarket(this, packageName)
            val pref = applicationContext.getSharedPreferences("themeapp", Context.MODE_PRIVATE)
            // The preferences are written after the redirect, so if redirectMarket throws, nothing
            // is recorded.
            val count = pref.getInt("total_rated_yes_count", 0) + 1
            pref.edit()
                .putLong("last_rated_time", System.currentTimeMillis())
                .putInt("total_rated_yes_count", count)
                .apply()
        } catch (_: Exception) {
        }
    }
}
