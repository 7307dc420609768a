package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import common.model.BaseModel;

/** The social activity (comments, likes, shares) of the items asked for, one [Item] each. */
public class CommentaryResult extends BaseModel {
    public List<Item> items;

    /** The activity of one item. */
    public static class Item extends BaseModel {
        public String id;
        public List<Commentary> commentary = new ArrayList<>();
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public String commentsPageKey;
        public String likesPageKey;
        public String sharesPageKey;
        public List<Metric> profileMetrics;
        /** For a feed: how many follow it, and how many of those only follow its author. */
        public int subscribersCount;
        public int authorFollowerCount;
        /** The item this activity is of, when the thread is shown. */
        public transient FeedItem item;

        /** Whether there is any comment, like or share. */
        public boolean anyActivity() {
            return commentCount > 0 || likeCount > 0 || shareCount > 0 || (commentary != null && !commentary.isEmpty());
        }

        /** Whether [other] has different counts or entries than this. */
        public boolean hasChanged(Item other) {
            if (commentCount != other.commentCount || likeCount != other.likeCount || shareCount != other.shareCount) {
                return true;
            }
            int size = commentary == null ? 0 : commentary.size();
            int otherSize = other.commentary == null ? 0 : other.commentary.size();
            return size != otherSize;
        }

        /** A copy of this with the counts and entries of [activity], keeping this item's page keys. */
        public Item withActivity(Item activity) {
            Item result = new Item();
            result.id = id != null ? id : activity.id;
            result.commentCount = activity.commentCount;
            result.likeCount = activity.likeCount;
            result.shareCount = activity.shareCount;
            result.commentary = activity.commentary != null ? new ArrayList<>(activity.commentary) : new ArrayList<Commentary>();
            result.profileMetrics = activity.profileMetrics != null ? activity.profileMetrics : profileMetrics;
            result.commentsPageKey = commentsPageKey;
            result.likesPageKey = likesPageKey;
            result.sharesPageKey = sharesPageKey;
            result.subscribersCount = subscribersCount;
            result.authorFollowerCount = authorFollowerCount;
            result.item = item;
            return result;
        }
    }
}
