// Stand-in for androidx.appcompat's AppCompatActivity (no registry here serves the AAR): a plain
// Activity whose back key goes through an OnBackPressedDispatcher.
package androidx.appcompat.app

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher

open class AppCompatActivity : Activity() {

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }
}
