/*
 * Carries one print job's identifiers and printing options, read from snake_case JSON keys through
 * Gson's SerializedName annotations. Every property is nullable and defaults to null, so a key
 * left out of the JSON stays null. The nested app_type object is read into PrintAppTypeMeta.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

/**
 * Paper size and chars per line are optional here, while PrintPaper sets them to 80 and 48 by
 * default.
 */
data class PrintMeta(
    @SerializedName("sale_id")
    var saleId: Int? = null,

    @SerializedName("order_id")
    var orderId: Int? = null,

    @SerializedName("restaurant_id")
    var restaurantId: Int? = null,

    @SerializedName("branch_id")
    var branchId: Int? = null,

    @SerializedName("ticket_id")
    var ticketId: Int? = null,

    @SerializedName("ticket_folio")
    var ticketFolio: String? = null,

    @SerializedName("app_type")
    var appType: PrintAppTypeMeta? = null,

    @SerializedName("paper_size")
    var paperSize: Int? = null,

    @SerializedName("chars_per_line")
    var charsPerLine: Int? = null,

    @SerializedName("show_logo")
    var showLogo: Boolean? = null,

    @SerializedName("show_qr")
    var showQr: Boolean? = null,

    @SerializedName("show_invoice_qr")
    var showInvoiceQr: Boolean? = null,

    @SerializedName("show_iva")
    var showIva: Boolean? = null,

    @SerializedName("qr_render_mode")
    var qrRenderMode: String? = null,

    @SerializedName("qr_image_max_width")
    var qrImageMaxWidth: Int? = null,

    @SerializedName("is_refunded")
    var isRefunded: Boolean? = null
)
