package flipboard.service

import com.google.gson.annotations.SerializedName

/** Who can see a magazine. */
enum class MagazineVisibility(private val serverName: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    /** The server's name for it, as requests send it. */
    override fun toString(): String = serverName
}
