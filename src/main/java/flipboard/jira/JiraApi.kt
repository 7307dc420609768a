package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import j.a.b
import j.a.m_2
import m.c0
import p.b0.a
import p.b0.f_2
import p.b0.j_2
import p.b0.k_2
import p.b0.n_2
import p.b0.p_2
import p.b0.r
import p.b0.s

interface JiraApi {
    @k_2
    @j_2("X-Atlassian-Token: no-check")
    @n_2("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
        @r("issueIdOrKey") issueIdOrKey: String,
        @p_2("file\"; filename=\"history.json") history: c0,
        @p_2("file\"; filename=\"selectedSection.json") selectedSection: c0,
        @p_2("file\"; filename=\"itemsOnPage.json") itemsOnPage: c0,
        @p_2("file\"; filename=\"userState.json") userState: c0,
        @p_2("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: c0,
        @p_2("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: c0,
        @p_2("file\"; filename=\"favorites.json") favorites: c0,
        @p_2("file\"; filename=\"apiRequests.json") apiRequests: c0,
        @p_2("file\"; filename=\"adRequests.json") adRequests: c0,
        @p_2("file\"; filename=\"screenshot.jpg") screenshot: c0,
        @p_2("file\"; filename=\"experiments.txt") experiments: c0,
        @p_2("file\"; filename=\"networkInfo.json") networkInfo: c0,
        @p_2("file\"; filename=\"config.json") config: c0
    ): b

    @j_2("Content-Type: application/json;charset=UTF-8")
    @n_2("issue")
    fun createIssue(@a issue: Issue): m_2<IssueResponse>

    @f_2("user/search?username=")
    fun searchUsers(@s("query") query: String): m_2<List<User>>
}
