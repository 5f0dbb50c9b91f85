// Stand-in for androidx.core.view (no registry here serves the AAR): the window-insets helpers
// MainActivity calls, backed by the platform's own WindowInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.Gravity
import android.view.View
import android.view.WindowInsets

object GravityCompat {
    const val END = Gravity.END
}

class WindowInsetsCompat(private val insets: WindowInsets) {

    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    fun toWindowInsets(): WindowInsets = insets

    object Type {
        fun systemBars(): Int = WindowInsets.Type.systemBars()

        fun displayCutout(): Int = WindowInsets.Type.displayCutout()
    }
}

object ViewCompat {
    fun setOnApplyWindowInsetsListener(view: View, listener: (View, WindowInsetsCompat) -> WindowInsetsCompat) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            listener(v, WindowInsetsCompat(insets)).toWindowInsets()
        }
    }
}
