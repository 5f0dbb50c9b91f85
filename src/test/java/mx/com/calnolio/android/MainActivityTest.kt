/*
 * Robolectric tests of MainActivity as seen through its views: the start URL and bridge
 * registration, the back key across the drawer and WebView history, logging of spinner and form
 * changes, saving and loading the printer form, WebView state across recreation, and which URLs
 * stay in the WebView. Results are read from the txtLog panel and view state through the top-level
 * log, visit and fill helpers, which PrintingJobsTest also calls.
 */
package mx.com.calnolio.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own created, started and
     * resumed activity; the controller is kept so a test can call recreate().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun log() = log(activity)

    @Test
    fun startLoadsPortalRegistersBridgeAndLogs() {
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))

        assertEquals("https://restaurant-portal.example/staff/login", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") != null)
        // Both names must resolve to the same object, so the portal can call either one.
        assertTrue(webView.getJavascriptInterface("AndroidBridge") === webView.getJavascriptInterface("AndroidPrintBridge"))
        // The settings at first start are TCP/IP with nothing before ':9100', 80 mm paper, cut on
        // and cash drawer off.
        listOf("AndroidBridge registrado.", "AndroidPrintBridge registrado.", "Comanda Android iniciado.",
            "Configuración inicial: TCP/IP :9100 | 80 mm | corte activo | cajón inactivo").forEach {
            assertTrue(log(), log().contains(it))
        }
    }

    @Test
    fun configButtonOpensDrawerAndBackClosesItThenGoesBackThenLeaves() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        activity.findViewById<Button>(R.id.btnConfig).performClick()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        // The open message must be followed by a newline and a new entry starting with '[', and
        // the current settings must be logged too.
        assertTrue(log().contains("Configuración de impresora abierta.\n[") && log().contains("Estado actual: TCP/IP :9100"))

        // Seeds the shadow's history so the second back press has a page to return to.
        visit(webView, "https://restaurant-portal.example/staff/login", "https://restaurant-portal.example/staff/orders")
        // While the drawer is open, the first back press only closes it and the WebView stays on
        // the orders page.
        activity.onBackPressed()
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        assertEquals("https://restaurant-portal.example/staff/orders", webView.url)

        // The second back press steps back in the WebView history, and the activity keeps running.
        activity.onBackPressed()
        assertEquals("https://restaurant-portal.example/staff/login", webView.url)
        assertFalse(activity.isFinishing)

        // At the first history entry, back falls through to the default handling and finishes the
        // activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun choosingModeAndPaperIsLogged() {
        // Index 1 is USB in the mode spinner and 58 mm in the paper spinner, as the expected log
        // lines show.
        activity.findViewById<Spinner>(R.id.spinnerMode).setSelection(1)
        activity.findViewById<Spinner>(R.id.spinnerPaper).setSelection(1)
        // Spinner selection callbacks are posted to the main looper, so running them here lets
        // their log lines appear before the check.
        ShadowLooper.idleMainLooper()

        assertTrue(log(), log().contains("Modo seleccionado: USB") && log().contains("Papel seleccionado: 58 mm"))
    }

    @Test
    fun savedFormComesBackInANewActivityAndOnLoad() {
        fill(activity, mode = 1, paper = 1, ip = "127.0.0.1", port = "9200", cut = false, drawer = true)
        activity.findViewById<Button>(R.id.btnSaveConfig).performClick()
        assertTrue(log(), log().contains("Configuración guardada: USB | 58 mm | sin corte | cajón activo"))

        // A second activity in the same test reads the saved preferences at start, which fills
        // both the log line and the form fields.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(log(next), log(next).contains("Configuración inicial: USB | 58 mm | sin corte | cajón activo"))
        assertEquals("127.0.0.1", next.findViewById<EditText>(R.id.inputIp).text.toString())

        // Overwrites the form with other values. Loading must replace all of them with the saved
        // ones rather than keep what is on screen.
        fill(next, mode = 0, paper = 0, ip = "", port = "1", cut = true, drawer = false)
        next.findViewById<Button>(R.id.btnLoadConfig).performClick()
        assertEquals(1, next.findViewById<Spinner>(R.id.spinnerMode).selectedItemPosition)
        assertEquals(1, next.findViewById<Spinner>(R.id.spinnerPaper).selectedItemPosition)
        assertEquals("9200", next.findViewById<EditText>(R.id.inputPort).text.toString())
        assertFalse(next.findViewById<CheckBox>(R.id.checkCut).isChecked)
        assertTrue(next.findViewById<CheckBox>(R.id.checkDrawer).isChecked)
        assertTrue(log(next), log(next).contains("Configuración cargada: USB | 58 mm | sin corte | cajón activo"))
    }

    @Test
    fun webViewStateSurvivesRecreateAndFinishedPageIsLogged() {
        visit(activity.findViewById(R.id.webView), "https://restaurant-portal.example/staff/orders")

        // recreate() destroys the activity and builds a new one from its saved state. A fresh
        // start loads the login URL, so the orders URL can only come from restored state.
        val recreated = controller.recreate().get()
        val webView = recreated.findViewById<WebView>(R.id.webView)
        assertEquals("https://restaurant-portal.example/staff/orders", webView.url)

        // No page really loads under Robolectric, so the client's onPageFinished is called by hand
        // to produce the log line.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertTrue(log(recreated), log(recreated).contains("Página cargada: https://restaurant-portal.example/staff/orders"))
    }

    @Test
    fun onlyPortalPagesOpenInTheWebViewAndOtherOriginsGoToTheBrowser() {
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // Sends the client a main-frame GET request with no gesture or redirect and returns its
        // decision: false keeps the page in the WebView, and true means the app took over.
        fun follow(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        assertFalse(follow("https://restaurant-portal.example/staff/orders"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The app takes over a URL on another host and sends it out as an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(follow("https://other.example/staff/login"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/staff/login", opened.dataString)
    }
}

fun log(activity: MainActivity): String = activity.findViewById<TextView>(R.id.txtLog).text.toString()

/** The pages the WebView host opened, as it records them. */
fun visit(webView: WebView, vararg urls: String) = urls.forEach { shadowOf(webView).pushEntryToHistory(it) }

/**
 * Sets every printer form field directly on the views. Spinner index 0 means TCP/IP or 80 mm, and
 * index 1 means USB or 58 mm.
 */
fun fill(activity: MainActivity, mode: Int, paper: Int, ip: String, port: String, cut: Boolean, drawer: Boolean) {
    activity.findViewById<Spinner>(R.id.spinnerMode).setSelection(mode)
    activity.findViewById<Spinner>(R.id.spinnerPaper).setSelection(paper)
    activity.findViewById<EditText>(R.id.inputIp).setText(ip)
    activity.findViewById<EditText>(R.id.inputPort).setText(port)
    activity.findViewById<CheckBox>(R.id.checkCut).isChecked = cut
    activity.findViewById<CheckBox>(R.id.checkDrawer).isChecked = drawer
}
