// Stand-in for androidx.drawerlayout's DrawerLayout (no registry here serves the AAR): a FrameLayout
// whose child laid out with the drawer's gravity (layout_gravity="end") is hidden until opened.
package androidx.drawerlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DrawerLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (index in 0 until childCount) {
            if (isDrawer(getChildAt(index))) getChildAt(index).visibility = View.GONE
        }
    }

    fun openDrawer(gravity: Int) {
        findDrawer(gravity)?.visibility = View.VISIBLE
    }

    fun closeDrawer(gravity: Int) {
        findDrawer(gravity)?.visibility = View.GONE
    }

    fun isDrawerOpen(gravity: Int): Boolean = findDrawer(gravity)?.visibility == View.VISIBLE

    private fun findDrawer(gravity: Int): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { isDrawer(it) && (it.layoutParams as LayoutParams).gravity and gravity == gravity }

    private fun isDrawer(child: View): Boolean = (child.layoutParams as LayoutParams).gravity != LayoutParams.UNSPECIFIED_GRAVITY
}
