/*
 * Holds one print request as read from JSON: transport, paper and printer settings, text around QR
 * codes, cut and drawer options, logo layout and optional metadata. The computed properties
 * flatten nested values into plain strings and numbers.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and Gson keeps
 * these defaults for keys missing from the JSON.
 */
data class PrintPayload(
    @SerializedName("transport") var transport: String = "usb",
    @SerializedName("paper") var paper: PrintPaper = PrintPaper(),
    @SerializedName("printer") var printer: PrintPrinter = PrintPrinter(),
    @SerializedName("textBeforeQr") var textBeforeQr: String = "",
    @SerializedName("textAfterQr") var textAfterQr: String = "",
    @SerializedName("qrs") var qrs: List<PrintQr> = emptyList(),
    @SerializedName("qrText") var qrText: String? = null,
    @SerializedName("qrSize") var qrSize: Int? = 7,
    @SerializedName("qrEcc") var qrEcc: Int? = 49,
    @SerializedName("cut") var cut: Boolean = true,
    @SerializedName("openDrawer") var openDrawer: Boolean = false,
    @SerializedName("drawerPin") var drawerPin: Int = 0,
    @SerializedName("logo") var logo: String? = null,
    @SerializedName("logoAlign") var logoAlign: String = "center",
    @SerializedName("logoMaxWidth") var logoMaxWidth: Int = 384,
    @SerializedName("meta") var meta: PrintMeta? = null
) {
    /**
     * Text form of the nested paper size.
     */
    val paperSize: String get() = paper.size.toString()
    /**
     * Empty string stands in when no printer IP was given.
     */
    val host: String get() = printer.ip ?: ""
    /**
     * Falls back to 0 when no port was given.
     */
    val port: Int get() = printer.port ?: 0
}
