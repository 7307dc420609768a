package flipboard.service

import flipboard.model.FlapObjectResult
import flipboard.model.MagazineListResult
import flipboard.model.UnreadNotificationsResponse
import flipboard.model.UserInfo
import flipboard.model.UserState
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Flap API as Retrofit calls, built by [FlipboardManager.flapNetwork] on the configured base URL.
 */
interface FlapNetwork {

    @FormUrlEncoded
    @POST("/v1/flipboard/login")
    fun login(@Field("email") email: String?, @Field("password") password: String?, @Field("create") create: Boolean?): Observable<UserInfo>

    @FormUrlEncoded
    @POST("/v1/flipboard/connect")
    fun connect(
        @Field("username") usernameOrEmail: String?,
        @Field("loginUUID") loginUUID: String?,
        @Field("password") password: String?,
        @Field("realName") realName: String?,
        @Field("from") from: String?,
        @Field("smartLockIdToken") smartLockIdToken: String?
    ): Observable<UserInfo>

    @FormUrlEncoded
    @POST("/v1/flipboard/loginWithSsoToken")
    fun loginWithSsoToken(
        @Field("service") service: String,
        @Field("token") token: String,
        @Field("tosToken") tosToken: String?,
        @Field("tosVersion") tosVersion: String?
    ): Observable<UserInfo>

    @FormUrlEncoded
    @POST("/v1/flipboard/connectWithSsoToken")
    fun connectWithSsoToken(
        @Field("service") service: String,
        @Field("token") token: String,
        @Field("tosToken") tosToken: String?,
        @Field("tosVersion") tosVersion: String?
    ): Observable<UserInfo>

    @GET("/v1/flipboard/userInfo")
    fun userInfo(@Query("revision") revision: Int): Observable<UserInfo>

    @GET("/v1/userstate/getState")
    fun getUserState(@Query("revision") revision: Int): Observable<UserState>

    /** Uploads the user's state; the answer carries the new revision. */
    @POST("/v1/userstate/putState")
    fun putUserState(@Body state: UserState): Observable<UserState>

    @GET("/v1/curator/magazines")
    fun getUserMagazines(@Query("serviceUserid") userid: String): Observable<MagazineListResult>

    @GET("/v1/curator/contributorMagazines")
    fun getContributorMagazines(@Query("serviceUserid") userid: String): Observable<MagazineListResult>

    @GET("/v1/social/unreadCount")
    fun getUnreadCount(@Query("service") service: String): Observable<UnreadNotificationsResponse>

    @FormUrlEncoded
    @POST("/v1/social/follow")
    fun follow(
        @Field("serviceUserid") userIds: List<String>,
        @Field("service") service: String?,
        @Field("username") username: String?
    ): Observable<FlapObjectResult<Any>>

    @FormUrlEncoded
    @POST("/v1/social/unfollow")
    fun unfollow(
        @Field("serviceUserid") userIds: List<String>,
        @Field("service") service: String?,
        @Field("username") username: String?
    ): Observable<FlapObjectResult<Any>>

    /** A static file of the server (e.g. the first-launch section lists); the two last arguments are optional query values. */
    @GET("/v1/static/{name}")
    fun fetchStaticFile(
        @Path("name") name: String,
        @Query("locale") locale: String?,
        @Query("lang") language: String?
    ): Observable<Response<ResponseBody>>
}
