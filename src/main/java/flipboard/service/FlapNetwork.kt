package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import flipboard.model.RootTopicsResponse
import flipboard.model.MagazineListResult
import flipboard.model.flapresponse.UnreadNotificationsResponse
import flipboard.model.UserInfo
import flipboard.model.UserListResult
import flipboard.model.UserState
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.FlipboardTvEligibilityResponse
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.model.flapresponse.SectionSearchResponse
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
import retrofit2.http.QueryMap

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

    @FormUrlEncoded
    @POST("/v1/flipboard/updateAccountProfile")
    fun updateAccountProfile(
        @Field("realName") realName: String?,
        @Field("imageURL") imageUrl: String?,
        @Field("description") description: String?,
        @Field("username") username: String?
    ): Observable<UserInfo>

    /** Stories related to an item or section: one group item holding them. */
    @GET("/v1/social/relatedStories")
    fun getRelatedStories(@Query("remoteid") remoteId: String): Observable<ResponseBody>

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

    @GET("/v1/social/followers")
    fun getFollowers(@Query("serviceUserid") userId: String?, @Query("pageKey") pageKey: String?): Observable<UserListResult>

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

    @GET("/v1/flipboard/checkEmail")
    fun checkEmail(@Query("email") email: String): Observable<CheckEmailResponse>

    @GET("/v1/flipboard/checkUsername")
    fun checkUsernameAvailability(@Query("username") username: String): Observable<CheckUsernameResponse>

    @FormUrlEncoded
    @POST("/v1/flipboard/changePassword")
    fun changePassword(@Field("password") password: String, @Field("newPassword") newPassword: String): Observable<FlapObjectResult<Any>>

    @FormUrlEncoded
    @POST("/v1/curator/acceptContributorInvite")
    fun acceptInviteToContribute(@Field("target") magazineTarget: String?, @Field("inviteToken") inviteToken: String?): Observable<AcceptInviteResponse>

    @FormUrlEncoded
    @POST("/v1/curator/joinCommunityGroup")
    fun joinCommunityGroup(@Field("target") target: String?): Observable<FlapObjectResult<Any>>

    // favourites (the home carousel)

    @GET("/v1/flipboard/favorites")
    fun getFavorites(@Query("version") version: Int, @Query("localTime") localTimeSeconds: Long): Observable<FavoritesResponse>

    @FormUrlEncoded
    @POST("/v1/flipboard/addFavorite")
    fun addFavorite(
        @Field("version") version: Int,
        @Field("sectionid") remoteId: String,
        @Field("title") title: String?,
        @Field("imageURL") imageUrl: String?
    ): Observable<AddFavoritesResponse>

    @FormUrlEncoded
    @POST("/v1/flipboard/addFavorites")
    fun addFavorites(@Field("version") version: Int, @Field("sectionid") remoteIds: List<String>): Observable<AddFavoritesResponse>

    @FormUrlEncoded
    @POST("/v1/flipboard/removeFavorites")
    fun removeFavorites(@Field("version") version: Int, @Field("key") favoriteKey: String?): Observable<FlapObjectResult<Any>>

    @FormUrlEncoded
    @POST("/v1/flipboard/optOutCarouselFavorite")
    fun optOutCarouselFavorite(@Field("key") favoriteKeys: List<String?>): Observable<FavoritesResponse>

    @FormUrlEncoded
    @POST("/v1/flipboard/moveFavorite")
    fun moveFavorite(@Field("version") version: Int, @Field("fromIndex") fromIndex: Int, @Field("toIndex") toIndex: Int): Observable<FlapObjectResult<Any>>

    // boards (topic-based sections the user customises)

    @GET("/v1/boards/list")
    fun fetchBoards(): Observable<BoardsResponse>

    @GET("/v1/boards/info")
    fun getBoardInfo(@Query("boardIds") boardId: String?): Observable<BoardsResponse>

    @GET("/v1/users/updateFeed")
    fun updateFeed(
        @Query("sections") remoteIds: List<String>,
        @Query("pageKey") pageKey: String?,
        @Query("limit") limit: Int?,
        @QueryMap params: Map<String, String>
    ): Observable<SectionRefresher.UpdateFeedResponse>

    @GET("/v1/boards/rootTopics")
    fun getRootTopics(): Observable<RootTopicsResponse>

    @GET("/v1/boards/recommended")
    fun getRecommendedBoards(@Query("locale") locale: String?): Observable<RecommendedBoards>

    @FormUrlEncoded
    @POST("/v1/boards/create")
    fun createBoard(@Field("title") title: String?, @Field("rootTopicId") rootTopicId: String?, @Field("sections") sections: List<String>): Observable<BoardsResponse>

    @GET("/v1/boards/customize")
    fun customizeBoard(@Query("rootTopic") rootTopicRemoteId: String?): Observable<CustomizeBoardResponse>

    @FormUrlEncoded
    @POST("/v1/boards/update")
    fun updateBoardTitleAndDescription(
        @Field("boardId") boardId: String?,
        @Field("title") title: String?,
        @Field("description") description: String?,
        @Field("version") version: Int
    ): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("/v1/boards/update")
    fun updateBoardAddAndRemoveSections(
        @Field("boardId") boardId: String?,
        @Field("addSections") addedIds: List<String>?,
        @Field("removeSections") removedIds: List<String>?,
        @Field("version") version: Int
    ): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("/v1/boards/update")
    fun updateBoardAddExclusion(@Field("boardId") boardId: String?, @Field("addExclusions") remoteId: String?, @Field("version") version: Int): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("/v1/boards/update")
    fun updateBoardAddMagazines(@Field("boardId") boardId: String?, @Field("addMagazines") magazineIds: List<String>, @Field("version") version: Int): Observable<BoardsResponse>

    @FormUrlEncoded
    @POST("/v1/boards/delete")
    fun deleteBoard(@Field("boardId") boardId: String?): Observable<FlipboardBaseResponse>

    @GET("/v1/flipboard/lengthenURL")
    fun lengthenUrl(@Query("url") url: String): Observable<flipboard.model.LengthenURLResponse>

    @FormUrlEncoded
    @POST("/v1/social/shareWithComment")
    fun flipUrl(@Field("url") url: String, @Field("target") magazineTargets: List<String>, @Field("text") comment: String?): Observable<FlipboardBaseResponse>

    /** Whether the user may watch Flipboard TV (subscribed to the service "thanks"). */
    @GET("/v1/flipboard/tvEligibility")
    fun isFlipboardTvEligible(): Observable<FlipboardTvEligibilityResponse>

    /** Searches sections (and stories): all [category]s, or one; `type=autosuggest` for the type-ahead. */
    @GET("/v1/social/sectionSearch")
    fun sectionSearch(@Query("q") query: String, @Query("category") category: String?, @Query("type") type: String?): Observable<SectionSearchResponse>

    /** Searches the feeds of other services (social networks, RSS). */
    @GET("/v1/social/socialSearch")
    fun socialSearch(@Query("q") query: String): Observable<SectionSearchResponse>

    /** Reports [oid] (seen in [sectionId]) as [type] ("report_ads", "report_hate" …). */
    @FormUrlEncoded
    @POST("/v1/social/flagItem")
    fun flagItem(@Field("oid") oid: String?, @Field("section") sectionId: String?, @Field("type") type: String): Observable<FlapObjectResult<Any>>

    /** Comments [text] on [oid]; the answer's result is the new comment. */
    @FormUrlEncoded
    @POST("/v1/social/reply")
    fun reply(@Field("oid") oid: String?, @Field("text") text: String): Observable<FlapObjectResult<flipboard.model.Commentary>>

    /** Deletes the user's own comment [commentId]. */
    @FormUrlEncoded
    @POST("/v1/social/deleteComment")
    fun deleteComment(@Field("commentid") commentId: String?): Observable<FlapObjectResult<Any>>

    /** Votes a comment up, down or neither ([vote]: "up", "down", "none"). */
    @FormUrlEncoded
    @POST("/v1/social/voteComment")
    fun voteComment(@Field("commentid") commentId: String?, @Field("vote") vote: String): Observable<FlapObjectResult<Any>>

    /** Reports the comment [commentId] on [oid]: it is hidden from the reporter. */
    @FormUrlEncoded
    @POST("/v1/social/flagComment")
    fun flagComment(@Field("oid") oid: String?, @Field("commentid") commentId: String?): Observable<FlapObjectResult<Any>>

    /** A short link to [url]. */
    @GET("/v1/flipboard/shortenURL")
    fun shortenUrl(@Query("url") url: String?): Observable<flipboard.model.flapresponse.ShortenURLResponse>

    /** Short links to the article [url] of the item [oid]: straight to it, and to its preview on Flipboard ([multipleLinks]). */
    @GET("/v1/flipboard/shortenURL")
    fun shortenUrlMultipleLinks(@Query("url") url: String?, @Query("oid") oid: String?, @Query("multipleLinks") multipleLinks: Boolean): Observable<flipboard.model.flapresponse.ShortenURLMultipleLinkResponse>
    /** A short link to a section; with [createAction] "invite", a link that makes its opener a contributor of the magazine. */
    @GET("/v1/flipboard/shortenSection")
    fun shortenSection(
        @Query("sectionid") remoteId: String?,
        @Query("title") title: String?,
        @Query("imageURL") imageUrl: String?,
        @Query("createAction") createAction: String?,
        @Query("rootTopic") rootTopicId: String?
    ): Observable<flipboard.model.flapresponse.ShortenSectionResponse>
    /** The community groups (group magazines) the user owns or contributes to. */
    @GET("/v1/curator/communityGroups")
    fun getUserCommunityGroups(@Query("serviceUserid") userid: String): Observable<flipboard.model.CommunityListResult>

    /** The content guide (Explore): folders of sections, in the static file contentGuide.json. */
    @GET("/v1/static/contentGuide.json")
    fun fetchContentGuide(): Observable<flipboard.model.ConfigContentGuide>

    /** The Flipboard TV content guide (its "premium" folder lists the TV sections and publishers). */
    @GET("/v1/static/premiumContentGuide.json")
    fun fetchPremiumContentGuide(): Observable<flipboard.model.ConfigContentGuide>

    /** The user's Flipboard TV lists of [type] ("local": the local news stations); empty without a subscription. */
    @GET("/v1/thanks/myLists")
    fun getMyThanksLists(@Query("type") type: String): Observable<flipboard.model.MyListResult>
    /** Uploads [image] (JPEG bytes) as the user's avatar; the answer's result is the image's URL. */
    @POST("/v1/flipboard/uploadAvatarImage")
    fun uploadAvatarImage(@Body image: okhttp3.RequestBody): Observable<FlapObjectResult<String>>
}
