/*
 * Printer connection types, stored by name and shown by modeCode as "tcp" or "usb".
 */
package mx.com.calnolio.android.config

enum class PrinterMode {
    Tcp,
    Usb
}
