package flipboard.util;

import app.util.StringFormatter;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

public class MentionUtil {

    public static String buildMentionText(FeedItem feedItem) {
        Set<String> mentionSet = new HashSet<>();

        Account twitter = FlipboardManager.getInstance().getUser().findAccount("twitter");
        if (twitter != null) {
            // Don't mention existing twitter user.
            mentionSet.add(twitter.getUsername());
        }

        StringBuilder builder = new StringBuilder();
        if (feedItem.getAuthorUsername() != null) {
            String username = feedItem.getAuthorUsername();
            if (mentionSet.add(username)) {
                builder.append(StringFormatter.format("@%s ", username));
            }
        }

        // Also mention the users of the item's section links.
        if (feedItem.getSectionLinks() != null) {
            for (FeedSectionLink link : feedItem.getSectionLinks()) {
                String username = link.username;
                if (username != null && mentionSet.add(username)) {
                    builder.append(StringFormatter.format("@%s ", username));
                }
            }
        }

        return builder.toString();
    }

}
