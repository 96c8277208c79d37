/*
 * Shows asset screenshots in a RecyclerView with rounded tops. Each holder loads its image through
 * Picasso, and tapping a row passes its position to the activity's open method.
 */
package com.pelvero

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class ScreenRvAdapter(
    private val activity: BaseActivity,
    private val list: List<String>
) : RecyclerView.Adapter<ScreenRvAdapter.Companion.ScreenHolder>() {

    companion object {
        class ScreenHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val screen: ImageView
            private val corner: Float

            init {
                screen = itemView.findViewById(R.id.im_screen)
                // The radius is 20 dp in pixels, for example 40 px at density 2.0, and bind
                // truncates it to an Int.
                corner = itemView.context.resources.displayMetrics.density * 20f
                screen.setBackgroundResource(R.drawable.round_top)
            }

            fun bind(path: String) {
                Picasso.get()
                    .load("file:///android_asset/$path")
                    .transform(RoundedCornersTransformation(corner.toInt()))
                    .into(screen)
            }

        }

        /**
         * Default asset paths for five preview screenshots; the adapter itself shows only the list
         * it is given.
         */
        val screens = listOf(
            "preview/screen_1.webp",
            "preview/screen_2.webp",
            "preview/screen_3.webp",
            "preview/screen_4.webp",
            "preview/screen_5.webp"
        )
    }

    private val layoutInflater = activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenHolder {
        val view = layoutInflater.inflate(R.layout.item_screen, parent, false)
        return ScreenHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ScreenHolder, position: Int) {
        holder.bind(list[position])
        // The listener is set again on every bind, so a recycled holder reports its current
        // position rather than an earlier one.
        holder.itemView.setOnClickListener { activity.open(position) }
    }

}
