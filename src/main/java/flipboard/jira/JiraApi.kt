/*
 * Declares the Retrofit endpoints for the issue tracker's REST API: create an issue, upload
 * diagnostic files to an issue by key, and search users. Calls return RxJava 2 types, so no
 * request is sent until something subscribes.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface JiraApi {
    /**
     * Each part name closes the quote early so the Content-Disposition header carries a filename,
     * and every body arrives as a file field named "file". Retrofit leaves out null parts, so
     * callers can send only some files. The Atlassian no-check header is what the tracker requires
     * before it accepts attachment uploads.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
        @Path("issueIdOrKey") issueKey: String,
        @Part("file\"; filename=\"history.json") user: RequestBody?,
        @Part("file\"; filename=\"selectedSection.json") section: RequestBody?,
        @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody?,
        @Part("file\"; filename=\"userState.json") signInInfo: RequestBody?,
        @Part("file\"; filename=\"appSharedPrefs.json") uiPreferences: RequestBody?,
        @Part("file\"; filename=\"userSharedPrefs.json") devPreferences: RequestBody?,
        @Part("file\"; filename=\"favorites.json") favoriteContents: RequestBody?,
        @Part("file\"; filename=\"apiRequests.json") requestLog: RequestBody?,
        @Part("file\"; filename=\"adRequests.json") adRequestLog: RequestBody?,
        @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody?,
        @Part("file\"; filename=\"experiments.txt") activeExperiments: RequestBody?,
        @Part("file\"; filename=\"networkInfo.json") networkStatus: RequestBody?,
        @Part("file\"; filename=\"config.json") appConfig: RequestBody?
    ): Completable

    /**
     * The returned key is the value to pass as issueKey to addIssueAttachments.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * The empty username stays fixed in the path and the query is appended, giving
     * user/search?username=&query=<text>.
     */
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>
}
