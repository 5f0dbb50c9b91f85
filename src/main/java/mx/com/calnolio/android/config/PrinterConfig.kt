/*
 * Holds mutable printer settings whose defaults match the fallbacks in PrinterConfigStore.load.
 * Its helpers turn the enums into millimetre widths and lowercase mode codes, which the bridge
 * uses in its logs.
 */
package mx.com.calnolio.android.config

data class PrinterConfig(
    var mode: PrinterMode = PrinterMode.Tcp,
    var paperSize: PaperSize = PaperSize.Mm80,
    var tcpHost: String = "",
    var tcpPort: Int = 9100,
    var cut: Boolean = true,
    var openDrawer: Boolean = false,
    var drawerPin: Int = 0,
    var simulatePrint: Boolean = false,
    var qrText: String = "https://tickets.example",
    var logoBase64: String = ""
) {
    fun paperSizeMm(): Int = when (paperSize) {
        PaperSize.Mm58 -> 58
        PaperSize.Mm80 -> 80
    }

    fun modeCode(): String = when (mode) {
        PrinterMode.Tcp -> "tcp"
        PrinterMode.Usb -> "usb"
    }
}
