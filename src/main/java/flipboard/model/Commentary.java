package flipboard.model;

import java.util.List;

import common.model.BaseModel;

/** One entry of an item's social activity: a comment, like or share, or a facepile of them. */
public class Commentary extends BaseModel {
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_SHARE = "share";
    public static final String TYPE_FACEPILE = "facepile";

    public String id;
    public String type;
    public String service;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public String text;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    /** The replies to this comment. */
    public List<Commentary> commentary;
    public boolean isResponse;
    public boolean hidden;
    public boolean canDelete;
    public CommentVote commentVoteState = CommentVote.NONE;

    /** The user's vote on a comment. */
    public enum CommentVote { UP, DOWN, NONE }

    public boolean isFacepile() {
        return TYPE_FACEPILE.equals(type);
    }

    /** The link to the author's profile, if the server sent one. */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType("author")) {
                    return link;
                }
            }
        }
        return null;
    }
}
