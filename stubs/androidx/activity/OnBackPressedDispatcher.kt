// Stand-in for androidx.activity's back handling and edge-to-edge helper (no registry here serves
// the AAR): the last enabled callback handles back, else the platform's default back runs.
package androidx.activity

import android.app.Activity
import android.graphics.Color

abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled

    abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher(private val fallbackOnBackPressed: () -> Unit) {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(owner: Activity, onBackPressedCallback: OnBackPressedCallback) {
        callbacks.add(onBackPressedCallback)
    }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) {
            callback.handleOnBackPressed()
        } else {
            fallbackOnBackPressed()
        }
    }
}

/** Draws the content behind transparent status and navigation bars. */
fun Activity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
