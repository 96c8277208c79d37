/*
 * Checks the corner transformation on an opaque red 40 by 40 bitmap under native graphics, so
 * pixels are really drawn. corners returns the alpha at top-left, top-right, bottom-left and the
 * centre.
 */
package com.pelvero

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoundedCornersTransformationTest {
    private fun corners(transformation: RoundedCornersTransformation): List<Int> {
        val source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        val bitmap = transformation.transform(source)
        return listOf(bitmap.getPixel(0, 0), bitmap.getPixel(39, 0), bitmap.getPixel(0, 39), bitmap.getPixel(20, 20))
            .map { Color.alpha(it) }
    }

    @Test
    fun roundsTheTopCornersOrAllFour() {
        // With TOP, the bottom-left corner stays opaque.
        assertEquals(listOf(0, 0, 255, 255), corners(RoundedCornersTransformation(10, RoundedCornersTransformation.CornerType.TOP)))
        assertEquals(listOf(0, 0, 0, 255), corners(RoundedCornersTransformation(10)))
    }
}
