package mx.com.calnolio.android

import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsPortalRegistersBridgeAndLogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val log = activity.findViewById<TextView>(R.id.txtLog).text.toString()

        assertEquals("https://restaurant-portal.example/staff/login", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") != null)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") === webView.getJavascriptInterface("AndroidPrintBridge"))
        listOf("AndroidBridge registrado.", "AndroidPrintBridge registrado.", "Comanda Android iniciado.",
            "Configuración inicial: TCP/IP :9100 | 80 mm | corte activo | cajón inactivo").forEach {
            assertTrue(log, log.contains(it))
        }
    }
}
