/*
 * Two paper widths, which PrinterConfig maps to 58 and 80 mm.
 */
package mx.com.calnolio.android.config

enum class PaperSize {
    Mm58,
    Mm80
}
