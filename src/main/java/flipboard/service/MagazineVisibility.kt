package flipboard.service

import com.google.gson.annotations.SerializedName

/** Who can see a magazine. */
enum class MagazineVisibility {
    @SerializedName("public")
    publicMagazine,

    @SerializedName("private")
    privateMagazine
}
