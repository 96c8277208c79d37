/*
 * Picasso transformation that paints a bitmap through a clamped BitmapShader onto a new ARGB_8888
 * bitmap of the same size. It rounds all four corners or only the top two, then recycles the
 * source. key names the radius and corner type, so Picasso caches each variant apart.
 */
package com.pelvero

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

class RoundedCornersTransformation(
    private val radius: Int,
    private val cornerType: CornerType = CornerType.ALL
) : Transformation {

    enum class CornerType { ALL, TOP }

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width.toFloat()
        val height = source.height.toFloat()
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(RectF(0f, 0f, width, height), radius.toFloat(), radius.toFloat(), paint)
        // For TOP, a plain rectangle over the lowest radius pixels squares the bottom corners
        // again; with radius 10 and height 40 it covers y 30 to 40.
        if (cornerType == CornerType.TOP) {
            // the bottom corners stay square
            canvas.drawRect(0f, (height - radius).coerceAtLeast(0f), width, height, paint)
        }
        source.recycle()
        return bitmap
    }

    override fun key(): String {
        return "RoundedCornersTransformation(radius=$radius, cornerType=$cornerType)"
    }
}
