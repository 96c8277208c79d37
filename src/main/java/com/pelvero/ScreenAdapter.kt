/*
 * Shows asset images full-screen in a ViewPager, one page per path, each page being its inflated
 * item_screen_full view. Tapping a page passes its position to the activity's close method.
 */
package com.pelvero

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

class ScreenAdapter(
    private val activity: BaseActivity,
    private val list: List<String>
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val screenView = inflater.inflate(R.layout.item_screen_full, container, false)
        val screen = screenView.findViewById<ImageView>(R.id.im_screen)
        Picasso.get().load("file:///android_asset/${list[position]}").into(screen)
        container.addView(screenView)
        screenView.setOnClickListener { activity.close(position) }
        return screenView
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        if (view is View) {
            container.removeView(view)
        } else {
            super.destroyItem(container, position, view)
        }
    }

    /**
     * Each page is the view itself, so a view matches only if it is the very object that
     * instantiateItem returned.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return if (`object` is View) {
            view == `object`
        } else false
    }

    override fun getCount(): Int {
        return list.size
    }

}
