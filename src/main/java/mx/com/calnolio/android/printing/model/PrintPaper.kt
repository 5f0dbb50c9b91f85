/*
 * Holds paper size and characters per line, which default to 80 and 48.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

data class PrintPaper(
    @SerializedName("size")
    var size: Int = 80,

    @SerializedName("charsPerLine")
    var charsPerLine: Int = 48
)
