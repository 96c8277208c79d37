/*
 * Launches the app and prints what its visible screen shows. show walks the view tree depth-first
 * and skips hidden views with their children. It prints non-empty text, and for a RecyclerView it
 * prints the resource name and item count without descending.
 */
package com.pelvero

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: opens the app as Android would and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        show(launch().window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is RecyclerView -> println("${view.resources.getResourceEntryName(view.id)}: ${view.adapter!!.itemCount} items")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
