/*
 * Robolectric tests of how MainActivity fills its theme rows from the served catalogue. Each test
 * serves JSON built by catalogue and theme, launches the activity, and checks
 * ThemeRcAdapter.themes, the adapters' item counts and the visibility of tv_more. The "local"
 * preferences keep last_load_time, which decides whether a launch reuses the stored answer or asks
 * the server again.
 */
package com.pelvero

import android.content.Context
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvero.brokenegg.launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CatalogueTest : AppTest() {
    private val local = RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE)

    private fun MainActivity.count(id: Int) = findViewById<RecyclerView>(id).adapter!!.itemCount

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility

    private fun listed() = ThemeRcAdapter.themes.map { it.pname }

    @Test
    fun listsOtherThemesNewestFirstAndTakesOwnRating() {
        // The entry for the app's own package is dropped from the list and supplies the rating and
        // downloads; the rest sort newest first by time: b(3), c(2), a(1).
        serve(catalogue(theme("a", 1), theme("com.pelvero.brokenegg.launcher", 9, 1000, 4.7f), theme("b", 3), theme("c", 2)))
        val activity = launch()
        assertEquals(listOf("b", "c", "a"), listed())
        assertEquals(3, activity.count(R.id.recycler_themes))
        assertEquals(3, activity.count(R.id.recycler_themes_more))
        assertEquals(View.INVISIBLE, activity.shown(R.id.tv_more))
        assertEquals("4.7", activity.findViewById<TextView>(R.id.tv_rating).text.toString())
        assertEquals("1000+", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        // The launcher package and class are read from the catalogue's base64 root.
        assertEquals(LAUNCHER, ServerUtils.LAUNCHER_P)
        assertEquals("$LAUNCHER.Apply", ServerUtils.LAUNCHER_C)
    }

    @Test
    fun leavesOutInstalledThemesAndPreviewsFour() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "e" })
        serve(catalogue(theme("a"), theme("b"), theme("c"), theme("d"), theme("e"), theme("f")))
        val activity = launch()
        assertEquals(listOf("a", "b", "c", "d", "f"), listed())
        // The preview row stops at four of the five listed themes, and tv_more appears because
        // there are more.
        assertEquals(4, activity.count(R.id.recycler_themes))
        assertEquals(5, activity.count(R.id.recycler_themes_more))
        assertEquals(View.VISIBLE, activity.shown(R.id.tv_more))
    }

    @Test
    fun reusesTheAnswerForAMinute() {
        val server = serve(catalogue(theme("a")))
        launch()
        server.body = catalogue(theme("b"))
        launch()
        assertEquals(1, server.requests.get())
        assertEquals(listOf("a"), listed())
        // Moving the load time back 61 seconds makes the stored answer stale, so the next launch
        // fetches the new body.
        local.edit().putLong("last_load_time", System.currentTimeMillis() - 61000).commit()
        launch()
        assertEquals(2, server.requests.get())
        assertEquals(listOf("b"), listed())
    }

    @Test
    fun hidesTheRowWithoutThemes() {
        val hidden = { activity: MainActivity ->
            assertEquals(View.GONE, activity.shown(R.id.recycler_themes))
            assertEquals(View.GONE, activity.shown(R.id.fm_patti))
            assertEquals(View.INVISIBLE, activity.shown(R.id.tv_more))
        }
        // Without serve, service.url still points at the UNREACHABLE address that AppTest sets.
        hidden(launch()) // unreachable
        val server = serve("not json")
        hidden(launch())
        // Clearing local drops the stored answer, so the next launch asks the server, which now
        // returns an empty theme list.
        local.edit().clear().commit()
        server.body = catalogue()
        hidden(launch())
    }
}
