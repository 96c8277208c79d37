/*
 * Robolectric tests of the apply button and the rating prompt on MainActivity, with the catalogue
 * served on loopback through AppTest.serve. apply clicks btn_apply and returns the latest alert
 * dialog, title reads that dialog's title, and yes presses its positive button. The "themeapp"
 * preferences hold last_applied_time, last_rated_time and total_rated_yes_count, and the tests
 * seed them to steer when the rating dialog appears.
 */
package com.pelvero

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import com.pelvero.brokenegg.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ApplyTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("themeapp", Context.MODE_PRIVATE)
    private val minute = 60 * 1000L

    private fun apply(activity: MainActivity): AlertDialog? {
        activity.findViewById<View>(R.id.btn_apply).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun title(dialog: AlertDialog?) = shadowOf(dialog).title.toString().trim()

    private fun yes(dialog: AlertDialog?) {
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets work posted by the click finish before the assertions run.
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun appliesThroughTheInstalledLauncher() {
        // Registering the package in the shadow package manager makes the launcher named in the
        // catalogue's root count as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = LAUNCHER })
        serve(catalogue())
        val activity = launch()
        apply(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LAUNCHER, intent.component!!.packageName)
        assertEquals("$LAUNCHER.Apply", intent.component!!.className)
        assertEquals("com.pelvero.brokenegg.launcher", intent.getStringExtra("package"))
        // A positive timestamp shows the apply was recorded, and the rating prompt reads that
        // value later.
        assertTrue(prefs.getLong("last_applied_time", 0) > 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherNotInstalledOffersItsMarketPage() {
        serve(catalogue())
        val activity = launch()
        val dialog = apply(activity)
        assertEquals("Supported Launcher not installed", title(dialog))
        yes(dialog)
        // With the launcher not installed, confirming the dialog must open that launcher's market
        // page.
        assertEquals("market://details?id=$LAUNCHER", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun launcherUnknownAsksToReload() {
        // An empty body leaves the launcher unknown, so confirming the error dialog must fetch the
        // catalogue a second time.
        val server = serve("")
        val dialog = apply(launch())
        assertEquals("Error occurred", title(dialog))
        yes(dialog)
        waitFor { server.requests.get() == 2 }
    }

    @Test
    fun offlineAsksForInternet() {
        // A null active network makes the app see itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("No Internet", title(apply(launch())))
    }

    @Test
    fun asksForARatingOnceApplied() {
        // An apply time of now makes the rating dialog appear on launch, before any click.
        prefs.edit().putLong("last_applied_time", System.currentTimeMillis()).commit()
        serve(catalogue(theme("a")))
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you like this Theme?", title(dialog))
        yes(dialog)
        assertEquals("market://details?id=com.pelvero.brokenegg.launcher", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(1, prefs.getInt("total_rated_yes_count", 0))
    }

    @Test
    fun ratingPromptWaitsItsTurn() {
        serve(catalogue(theme("a")))
        launch() // never applied
        val now = System.currentTimeMillis()
        // rated once: 15 minutes after applying and 3 hours after rating
        prefs.edit().putInt("total_rated_yes_count", 1).putLong("last_applied_time", now - 10 * minute).commit()
        launch()
        prefs.edit().putLong("last_applied_time", now - 20 * minute).putLong("last_rated_time", now - 120 * minute).commit()
        launch()
        // more than ten ratings: never again
        prefs.edit().putInt("total_rated_yes_count", 11).putLong("last_applied_time", now - 1000 * minute)
            .putLong("last_rated_time", 0).commit()
        launch()
        // None of the launches above may show the prompt: at 132 the apply is only 10 minutes old,
        // at 134 the rating is only 120 of 180 minutes old, and at 138 there are 11 ratings.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        prefs.edit().putInt("total_rated_yes_count", 10).commit()
        // Ten ratings still qualify; an apply 1000 minutes ago and a last_rated_time of 0 clear
        // both waits, so the prompt returns.
        launch()
        assertEquals("Do you like this Theme?", title(ShadowAlertDialog.getLatestAlertDialog()))
    }
}
