/*
 * Printer address from JSON; both fields stay null when their keys are absent.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

data class PrintPrinter(
    @SerializedName("ip") var ip: String? = null,
    @SerializedName("port") var port: Int? = null,
)
