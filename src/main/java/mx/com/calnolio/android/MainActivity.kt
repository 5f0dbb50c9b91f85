/*
 * Shows a web portal in a WebView next to a side drawer of printer settings, and exposes an
 * on-device printer service to the page's JavaScript. onCreate creates the config store and
 * printer service, binds the views, fills the spinners, copies the stored config into the widgets,
 * and then wires the listeners, buttons, WebView and back handling. After that the widgets are the
 * live source of truth: readConfigFromUi rebuilds a PrinterConfig from them for saving, test
 * printing, the TCP test and every bridge callback. spinnerEventsEnabled mutes the spinner
 * listeners while the code changes selections itself. All log lines end up in a scrolling TextView
 * on the UI thread.
 */
package mx.com.calnolio.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import mx.com.calnolio.android.bridge.AndroidBridge
import mx.com.calnolio.android.config.PaperSize
import mx.com.calnolio.android.config.PrinterConfig
import mx.com.calnolio.android.config.PrinterConfigStore
import mx.com.calnolio.android.config.PrinterMode
import mx.com.calnolio.android.printing.AndroidPrinterService

class MainActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var webView: WebView

    private lateinit var btnConfig: Button
    private lateinit var btnSaveConfig: Button
    private lateinit var btnLoadConfig: Button
    private lateinit var btnTestPrint: Button
    private lateinit var btnTestTcp: Button

    private lateinit var spinnerMode: Spinner
    private lateinit var spinnerPaper: Spinner

    private lateinit var inputIp: EditText
    private lateinit var inputPort: EditText

    private lateinit var checkCut: CheckBox
    private lateinit var checkDrawer: CheckBox

    private lateinit var logScrollView: ScrollView
    private lateinit var txtLog: TextView

    /**
     * Both are created in onCreate before any setup method runs. The buttons and the JavaScript
     * bridge all share this single printer service instance.
     */
    private lateinit var printerConfigStore: PrinterConfigStore
    private lateinit var androidPrinterService: AndroidPrinterService

    /**
     * Used as the first page and also as the only origin (scheme, host and port) that
     * shouldOverrideUrlLoading keeps inside the WebView.
     */
    private val calnoLioUrl = "https://restaurant-portal.example/staff/login"

    private var spinnerEventsEnabled = false

    /**
     * The order matters. setTheme comes before super.onCreate so the window uses that theme.
     * applyConfigToUi needs the adapters from setupSpinners, or setSelection has no items to pick.
     * setupWebView installs the client and the bridge before the first loadUrl or restoreState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_CalnoLioAndroid)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        printerConfigStore = PrinterConfigStore(this)
        androidPrinterService = AndroidPrinterService(this)

        bindViews()
        applyStatusBarSafePadding()

        setupSpinners()
        applyConfigToUi(printerConfigStore.load())
        setupSpinnerListeners()
        setupButtons()
        setupWebView()
        setupBackHandler()

        // A fresh launch opens the portal. On recreation, restoreState brings back the history
        // saved in onSaveInstanceState instead of returning to the login page.
        if (savedInstanceState == null) {
            webView.loadUrl(calnoLioUrl)
        } else {
            webView.restoreState(savedInstanceState)
        }

        spinnerEventsEnabled = true

        safeAppendLog("Comanda Android iniciado.")
        // This already passes through readConfigFromUi, so an unparsable port shows as 9100 and
        // drawerPin and simulatePrint show their fixed values.
        safeAppendLog("Configuración inicial: ${describeConfig(readConfigFromUi())}")
    }

    /**
     * Saves the WebView history into the bundle that onCreate hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Every lateinit view is assigned here. Each later setup method assumes this has already run.
     */
    private fun bindViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        webView = findViewById(R.id.webView)

        btnConfig = findViewById(R.id.btnConfig)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        btnLoadConfig = findViewById(R.id.btnLoadConfig)
        btnTestPrint = findViewById(R.id.btnTestPrint)
        btnTestTcp = findViewById(R.id.btnTestTcp)

        spinnerMode = findViewById(R.id.spinnerMode)
        spinnerPaper = findViewById(R.id.spinnerPaper)

        inputIp = findViewById(R.id.inputIp)
        inputPort = findViewById(R.id.inputPort)

        checkCut = findViewById(R.id.checkCut)
        checkDrawer = findViewById(R.id.checkDrawer)

        logScrollView = findViewById(R.id.logScrollView)
        txtLog = findViewById(R.id.txtLog)
    }

    /**
     * Pads the top bar by the system insets plus fixed dp margins. For example, at density 2.0 the
     * margins are 28 px horizontal and 20 px vertical, so a 48 px status bar gives 68 px top
     * padding and 20 px bottom padding. Left and right take the larger of the system-bar and
     * cutout insets, which clears a side notch in landscape. The top uses only the system-bar
     * inset.
     */
    private fun applyStatusBarSafePadding() {
        val topBar = findViewById<LinearLayout>(R.id.topBar)

        val basePaddingDp = 14f
        val basePaddingTopDp = 10f

        ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            val left = max(systemBars.left, displayCutout.left)
            val top = systemBars.top
            val right = max(systemBars.right, displayCutout.right)

            val horizontal = (basePaddingDp * resources.displayMetrics.density).toInt()
            val vertical = (basePaddingTopDp * resources.displayMetrics.density).toInt()

            view.setPadding(
                left + horizontal,
                top + vertical,
                right + horizontal,
                vertical
            )

            // Returns the insets unconsumed so the child views still receive them.
            insets
        }
    }

    /**
     * The item order is a contract. Mode index 0 is TCP/IP and 1 is USB; paper index 0 is 80 mm
     * and 1 is 58 mm. readConfigFromUi, applyConfigToUi and the listeners all hardcode these
     * indexes, so reordering either list silently swaps the meanings.
     */
    private fun setupSpinners() {
        val modeItems = listOf("TCP/IP", "USB")
        val modeAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            modeItems
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinnerMode.adapter = modeAdapter
        spinnerMode.setSelection(0)

        val paperItems = listOf("80 mm", "58 mm")
        val paperAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            paperItems
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinnerPaper.adapter = paperAdapter
        spinnerPaper.setSelection(0)
    }

    /**
     * These listeners only log the choice. Nothing is saved until a button reads the widgets.
     */
    private fun setupSpinnerListeners() {
        spinnerMode.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (!spinnerEventsEnabled) return

                // Any position other than 1 counts as TCP/IP, which matches readConfigFromUi.
                val selected = if (position == 1) "USB" else "TCP/IP"
                appendLog("Modo seleccionado: $selected")
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        spinnerPaper.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (!spinnerEventsEnabled) return

                val selected = if (position == 1) "58 mm" else "80 mm"
                appendLog("Papel seleccionado: $selected")
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
    }

    /**
     * Each handler calls the store or the service directly from the click listener. Its success
     * message is logged only if that call returns without throwing. Any exception is shown in the
     * log and in a toast, with fallback text when the message is null.
     */
    private fun setupButtons() {
        btnConfig.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.END)
            appendLog("Configuración de impresora abierta.")
            appendLog("Estado actual: ${describeConfig(readConfigFromUi())}")
        }

        // Saves exactly what the drawer currently shows, including a port that has fallen back to
        // 9100.
        btnSaveConfig.setOnClickListener {
            try {
                val config = readConfigFromUi()
                printerConfigStore.save(config)

                appendLog("Configuración guardada: ${describeConfig(config)}")
                Toast.makeText(this, "Configuración guardada correctamente.", Toast.LENGTH_SHORT).show()
            } catch (throwable: Exception) {
                appendLog("Error al guardar configuración: ${throwable.message}")
                Toast.makeText(this, throwable.message ?: "No se pudo guardar.", Toast.LENGTH_SHORT).show()
            }
        }

        btnLoadConfig.setOnClickListener {
            try {
                // Loading overwrites any unsaved edits in the drawer, because applyConfigToUi
                // rewrites every widget.
                val config = printerConfigStore.load()
                applyConfigToUi(config)

                appendLog("Configuración cargada: ${describeConfig(config)}")
                Toast.makeText(this, "Configuración cargada correctamente.", Toast.LENGTH_SHORT).show()
            } catch (throwable: Exception) {
                appendLog("Error al cargar configuración: ${throwable.message}")
                Toast.makeText(this, throwable.message ?: "No se pudo cargar.", Toast.LENGTH_SHORT).show()
            }
        }

        btnTestPrint.setOnClickListener {
            try {
                val config = readConfigFromUi()

                // The config is saved before printing, so it stays stored even if printDemoTicket
                // then throws.
                printerConfigStore.save(config)
                appendLog("Enviando ticket de prueba con: ${describeConfig(config)}")

                androidPrinterService.printDemoTicket(config)

                appendLog("Ticket de prueba enviado correctamente.")
                Toast.makeText(this, "Ticket de prueba enviado.", Toast.LENGTH_SHORT).show()
            } catch (throwable: Exception) {
                appendLog("Error al imprimir prueba: ${throwable.message}")
                Toast.makeText(this, throwable.message ?: "No se pudo imprimir.", Toast.LENGTH_LONG).show()
            }
        }

        btnTestTcp.setOnClickListener {
            try {
                val config = readConfigFromUi()

                // In USB mode the test ends here. return@setOnClickListener leaves only this
                // lambda. In TCP mode the host text goes to the service as typed, even when it is
                // empty.
                if (config.mode != PrinterMode.Tcp) {
                    appendLog("Prueba TCP cancelada: el modo actual es USB.")
                    Toast.makeText(this, "Selecciona modo TCP/IP para probar conexión.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                appendLog("Probando conexión TCP a ${config.tcpHost}:${config.tcpPort}")

                androidPrinterService.testTcpConnection(config)

                appendLog("Conexión TCP exitosa a ${config.tcpHost}:${config.tcpPort}")
                Toast.makeText(this, "Conexión TCP exitosa.", Toast.LENGTH_SHORT).show()
            } catch (throwable: Exception) {
                appendLog("No se pudo conectar por TCP: ${throwable.message}")
                Toast.makeText(this, throwable.message ?: "No se pudo conectar.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a config from the widget state alone. Spinner position 1 maps to USB and 58 mm, and
     * any other position maps to TCP and 80 mm. The widgets have no field for drawerPin or
     * simulatePrint, so these are always 0 and false here, whatever the store returned.
     */
    private fun readConfigFromUi(): PrinterConfig {
        val mode = if (spinnerMode.selectedItemPosition == 1) {
            PrinterMode.Usb
        } else {
            PrinterMode.Tcp
        }

        val paperSize = if (spinnerPaper.selectedItemPosition == 1) {
            PaperSize.Mm58
        } else {
            PaperSize.Mm80
        }

        val portText = inputPort.text?.toString()?.trim().orEmpty()
        // Only empty or non-numeric text falls back. For example, " 9101 " becomes 9101 after
        // trim, while "abc" or "" becomes 9100.
        val port = portText.toIntOrNull() ?: 9100

        return PrinterConfig(
            mode = mode,
            paperSize = paperSize,
            tcpHost = inputIp.text?.toString()?.trim().orEmpty(),
            tcpPort = port,
            cut = checkCut.isChecked,
            openDrawer = checkDrawer.isChecked,
            drawerPin = 0,
            simulatePrint = false
        )
    }

    /**
     * Mirrors readConfigFromUi, using the same indexes in reverse. The flag is cleared so these
     * programmatic changes are not logged as user choices. It ends true whatever its value was
     * before.
     */
    private fun applyConfigToUi(config: PrinterConfig) {
        spinnerEventsEnabled = false

        spinnerMode.setSelection(
            when (config.mode) {
                PrinterMode.Tcp -> 0
                PrinterMode.Usb -> 1
            }
        )

        spinnerPaper.setSelection(
            when (config.paperSize) {
                PaperSize.Mm80 -> 0
                PaperSize.Mm58 -> 1
            }
        )

        inputIp.setText(config.tcpHost)
        inputPort.setText(config.tcpPort.toString())

        checkCut.isChecked = config.cut
        checkDrawer.isChecked = config.openDrawer

        spinnerEventsEnabled = true
    }

    /**
     * Configures the WebView and registers the bridge. The bridge's getConfig lambda reads the
     * widgets on every call, so the page sees the current drawer values even if they were never
     * saved.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true

            allowFileAccess = false
            allowContentAccess = true

            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient = object : WebViewClient() {
            // Solo el origen del portal se abre aquí, donde el bridge de impresión está expuesto;
            // otros enlaces y redirecciones van al navegador.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request returns false, which lets the WebView load it normally.
                val url = request?.url ?: return false
                val portal = Uri.parse(calnoLioUrl)

                if (url.scheme == portal.scheme && url.host == portal.host && url.port == portal.port) {
                    return false
                }

                try {
                    // If no app can handle the link, startActivity throws and the failure is
                    // logged. Either way the method returns true, so the WebView never loads the
                    // external URL itself.
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                    safeAppendLog("Enlace externo abierto en el navegador: $url")
                } catch (throwable: Exception) {
                    safeAppendLog("No se pudo abrir el enlace externo: $url")
                }

                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Logged through safeAppendLog, like every other callback that can arrive outside
                // this activity's own UI code.
                safeAppendLog("Página cargada: ${url ?: "sin URL"}")
            }
        }

        // A plain WebChromeClient with no overrides.
        webView.webChromeClient = WebChromeClient()

        // onLog goes through safeAppendLog because methods called through addJavascriptInterface
        // run on a WebView background thread, not the main thread.
        val bridge = AndroidBridge(
            printerService = androidPrinterService,
            getConfig = { readConfigFromUi() },
            onLog = { message ->
                safeAppendLog(message)
            }
        )

        // Nombre principal del bridge.
        webView.addJavascriptInterface(bridge, "AndroidBridge")

        // Alias adicional del mismo bridge.
        webView.addJavascriptInterface(bridge, "AndroidPrintBridge")

        // Calling appendLog directly is fine here because setupWebView runs inside onCreate on the
        // main thread.
        appendLog("AndroidBridge registrado.")
        appendLog("AndroidPrintBridge registrado.")
    }

    /**
     * A back press first closes the drawer, then steps back in the web history. Only when neither
     * applies does the callback disable itself and re-dispatch, so the default back action runs.
     * Without disabling, the re-dispatch would call this same callback again. The callback stays
     * disabled afterwards.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END)
                    return
                }

                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }

                isEnabled = false
                this@MainActivity.onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /**
     * Joins four parts with " | ". For example, TCP to printer-1:9100 with cut on and drawer off
     * gives "TCP/IP printer-1:9100 | <paperSizeMm()> mm | corte activo | cajón inactivo". The host
     * and port appear only in TCP mode.
     */
    private fun describeConfig(config: PrinterConfig): String {
        val modeText = when (config.mode) {
            PrinterMode.Tcp -> "TCP/IP ${config.tcpHost}:${config.tcpPort}"
            PrinterMode.Usb -> "USB"
        }

        val paperText = "${config.paperSizeMm()} mm"
        val cutText = if (config.cut) "corte activo" else "sin corte"
        val drawerText = if (config.openDrawer) "cajón activo" else "cajón inactivo"

        return "$modeText | $paperText | $cutText | $drawerText"
    }

    /**
     * runOnUiThread runs the block at once on the main thread, or posts it there from any other
     * thread. This makes it the entry point for callbacks whose thread is not known.
     */
    private fun safeAppendLog(message: String) {
        runOnUiThread {
            appendLog(message)
        }
    }

    /**
     * Must run on the main thread because it touches views. The first real entry replaces a blank
     * text or the placeholder "Esperando eventos..."; later entries are appended on new lines.
     */
    private fun appendLog(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val safeCurrentText = txtLog.text?.toString().orEmpty()

        txtLog.text = if (safeCurrentText.isBlank() || safeCurrentText == "Esperando eventos...") {
            "[$time] $message"
        } else {
            "$safeCurrentText\n[$time] $message"
        }

        // The scroll is posted so it runs after the new text has been laid out. fullScroll then
        // sees the new height and lands on the last line.
        logScrollView.post {
            logScrollView.fullScroll(View.FOCUS_DOWN)
        }
    }
}
