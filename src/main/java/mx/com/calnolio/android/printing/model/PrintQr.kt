/*
 * Holds one QR print item that Gson maps to and from JSON, binding each property to the key named
 * in its SerializedName annotation.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

/**
 * Because every property has a default, Kotlin adds a no-argument constructor, so a missing key
 * keeps its default: null, empty text, size 7, align center or ecc 49.
 */
data class PrintQr(
    @SerializedName("type") var type: String = "",
    @SerializedName("text") var text: String = "",
    @SerializedName("image") var image: String? = null,
    @SerializedName("imageMaxWidth") var imageMaxWidth: Int? = null,
    @SerializedName("captionGapLines") var captionGapLines: Int? = null,
    @SerializedName("gapAfterLines") var gapAfterLines: Int? = null,
    @SerializedName("size") var size: Int = 7,
    @SerializedName("caption") var caption: String = "",
    @SerializedName("align") var align: String = "center",
    @SerializedName("ecc") var ecc: Int = 49,
    @SerializedName("expires_at") var expiresAt: String? = null,
)
