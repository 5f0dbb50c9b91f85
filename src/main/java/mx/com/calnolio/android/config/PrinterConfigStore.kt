/*
 * Saves PrinterConfig in private SharedPreferences, one key per field, and stores enums by their
 * constant names. load rebuilds a config from those keys and uses the same defaults as
 * PrinterConfig when a key is missing. As a result, load before any save, or after clear, gives
 * default settings. save and clear commit with apply, which writes to disk in the background but
 * updates the in-memory preferences at once, so a load straight afterwards sees the change.
 */
package mx.com.calnolio.android.config

import android.content.Context
import android.content.SharedPreferences

class PrinterConfigStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(config: PrinterConfig) {
        prefs.edit()
            .putString(KEY_MODE, config.mode.name)
            .putString(KEY_PAPER_SIZE, config.paperSize.name)
            .putString(KEY_TCP_HOST, config.tcpHost)
            .putInt(KEY_TCP_PORT, config.tcpPort)
            .putBoolean(KEY_CUT, config.cut)
            .putBoolean(KEY_OPEN_DRAWER, config.openDrawer)
            .putInt(KEY_DRAWER_PIN, config.drawerPin)
            .putBoolean(KEY_SIMULATE_PRINT, config.simulatePrint)
            .putString(KEY_QR_TEXT, config.qrText)
            .putString(KEY_LOGO_BASE64, config.logoBase64)
            .apply()
    }

    fun load(): PrinterConfig {
        // valueOf is case-sensitive and throws for a stored name that matches no constant, such as
        // "tcp". runCatching turns that into Tcp, so load does not fail.
        val mode = runCatching {
            PrinterMode.valueOf(prefs.getString(KEY_MODE, PrinterMode.Tcp.name) ?: PrinterMode.Tcp.name)
        }.getOrDefault(PrinterMode.Tcp)

        // Works the same way as mode: an unknown stored name such as "Mm110" falls back to Mm80.
        val paperSize = runCatching {
            PaperSize.valueOf(prefs.getString(KEY_PAPER_SIZE, PaperSize.Mm80.name) ?: PaperSize.Mm80.name)
        }.getOrDefault(PaperSize.Mm80)

        return PrinterConfig(
            mode = mode,
            paperSize = paperSize,
            tcpHost = prefs.getString(KEY_TCP_HOST, "") ?: "",
            tcpPort = prefs.getInt(KEY_TCP_PORT, 9100),
            cut = prefs.getBoolean(KEY_CUT, true),
            openDrawer = prefs.getBoolean(KEY_OPEN_DRAWER, false),
            drawerPin = prefs.getInt(KEY_DRAWER_PIN, 0),
            simulatePrint = prefs.getBoolean(KEY_SIMULATE_PRINT, false),
            qrText = prefs.getString(KEY_QR_TEXT, "https://tickets.example") ?: "https://tickets.example",
            logoBase64 = prefs.getString(KEY_LOGO_BASE64, "") ?: ""
        )
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        /**
         * Renaming this file name or any key below makes load ignore values already saved and
         * return defaults instead.
         */
        private const val PREFS_NAME = "clic_menu_printer_config"

        private const val KEY_MODE = "mode"
        private const val KEY_PAPER_SIZE = "paper_size"
        private const val KEY_TCP_HOST = "tcp_host"
        private const val KEY_TCP_PORT = "tcp_port"
        private const val KEY_CUT = "cut"
        private const val KEY_OPEN_DRAWER = "open_drawer"
        private const val KEY_DRAWER_PIN = "drawer_pin"
        private const val KEY_SIMULATE_PRINT = "simulate_print"
        private const val KEY_QR_TEXT = "qr_text"
        private const val KEY_LOGO_BASE64 = "logo_base64"
    }
}
