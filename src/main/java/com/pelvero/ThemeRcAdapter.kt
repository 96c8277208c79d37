/*
 * Feeds theme cards into a RecyclerView: each row shows a cover image with rounded top corners and
 * the theme name, and tapping the row passes that theme to ServerUtils.onThemeTap. The preview
 * flag chooses the smaller item layout and caps the row count at four. resetList replaces the
 * backing list's contents in place and redraws every row.
 */
package com.pelvero

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class ThemeRcAdapter(
    private val activity: BaseActivity,
    private val preview: Boolean,
    private val list: MutableList<ThemeData>
) :
    RecyclerView.Adapter<ThemeRcAdapter.Companion.ThemeHolder>() {

    private val layoutInflater = activity.layoutInflater

    /**
     * Mutates the list instance passed to the constructor rather than swapping in a new one, so
     * anyone else holding that list sees the new contents too.
     */
    internal fun resetList(items: List<ThemeData>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    companion object {

        val themes = ArrayList<ThemeData>()

        class ThemeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val cover: ImageView = itemView.findViewById(R.id.im_cover)
            private val name: TextView = itemView.findViewById(R.id.tv_name)
            // Ten density-independent pixels converted to pixels; at density 3.0 this is 30.0,
            // which is truncated by toInt when passed to the transformation.
            private val corner =
                itemView.context.resources.displayMetrics.density * 10

            fun bind(theme: ThemeData) {
                Picasso.get()
                    .load(theme.cover)
                    .transform(
                        RoundedCornersTransformation(
                            corner.toInt(),
                            RoundedCornersTransformation.CornerType.TOP
                        )
                    )
                    .into(cover)
                name.text = theme.name
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeHolder {
        // Both layouts feed the same ThemeHolder, so each must contain im_cover and tv_name.
        return if (preview) {
            val view: View =
                layoutInflater.inflate(R.layout.item_theme_preview, parent, false)
            ThemeHolder(view)
        } else {
            val view: View =
                layoutInflater.inflate(R.layout.item_theme, parent, false)
            ThemeHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // The preview shows at most four themes
        return if (preview) list.size.coerceAtMost(4) else list.size
    }

    override fun onBindViewHolder(holder: ThemeHolder, position: Int) {
        holder.bind(list[position])
        holder.itemView.setOnClickListener {
            ServerUtils.onThemeTap(activity, list[position])
        }
    }
}
