/*
 * Checks that PrinterConfigStore round-trips fields through SharedPreferences, falls back when
 * stored enum names are unknown, and resets on clear.
 */
package mx.com.calnolio.android.config

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterConfigStoreTest {

    @Test
    fun savedFieldsComeBackUnknownStoredNamesFallBackAndClearGivesDefaults() {
        val context = RuntimeEnvironment.getApplication()
        val store = PrinterConfigStore(context)
        store.save(PrinterConfig(mode = PrinterMode.Usb, paperSize = PaperSize.Mm58, tcpHost = "127.0.0.1", tcpPort = 9200, simulatePrint = true))

        // Writes names that no enum has. Loading must reset only the mode and paper size to their
        // defaults and keep the other saved fields.
        context.getSharedPreferences("clic_menu_printer_config", Context.MODE_PRIVATE).edit()
            .putString("mode", "Bluetooth").putString("paper_size", "Mm110").apply()
        val loaded = store.load()
        assertEquals(PrinterConfig(tcpHost = "127.0.0.1", tcpPort = 9200, simulatePrint = true), loaded)

        store.clear()
        // After clear, every field has its default value.
        assertEquals(PrinterConfig(), store.load())
    }
}
