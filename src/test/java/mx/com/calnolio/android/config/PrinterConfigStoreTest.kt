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
    fun unknownStoredNamesFallBackAndClearGivesDefaults() {
        val context = RuntimeEnvironment.getApplication()
        val store = PrinterConfigStore(context)
        store.save(PrinterConfig(mode = PrinterMode.Usb, paperSize = PaperSize.Mm58, tcpHost = "127.0.0.1", tcpPort = 9200))

        context.getSharedPreferences("clic_menu_printer_config", Context.MODE_PRIVATE).edit()
            .putString("mode", "Bluetooth").putString("paper_size", "Mm110").apply()
        val loaded = store.load()
        assertEquals(PrinterConfig(tcpHost = "127.0.0.1", tcpPort = 9200), loaded)

        store.clear()
        assertEquals(PrinterConfig(), store.load())
    }

    @Test
    fun simulationModeIsSavedAndLoaded() {
        val store = PrinterConfigStore(RuntimeEnvironment.getApplication())
        store.save(PrinterConfig(simulatePrint = true))

        assertEquals(PrinterConfig(simulatePrint = true), store.load())
    }
}
