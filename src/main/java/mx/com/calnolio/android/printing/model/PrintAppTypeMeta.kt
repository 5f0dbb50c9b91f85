/*
 * Holds an app type's numeric id, code and name, read from JSON through Gson.
 */
package mx.com.calnolio.android.printing.model

import com.google.gson.annotations.SerializedName

data class PrintAppTypeMeta(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("code")
    var code: String = "",

    @SerializedName("name")
    var name: String = ""
)
