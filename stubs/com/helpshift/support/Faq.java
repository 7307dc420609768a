// Stand-in for the Helpshift SDK's FAQ (the SDK isn't served): one question of the help center, in a section.
package com.helpshift.support;

public class Faq {
    public final String publishId;
    public final String sectionPublishId;
    public final String title;
    public final String body;

    public Faq(String publishId, String sectionPublishId, String title, String body) {
        this.publishId = publishId;
        this.sectionPublishId = sectionPublishId;
        this.title = title;
        this.body = body;
    }
}
