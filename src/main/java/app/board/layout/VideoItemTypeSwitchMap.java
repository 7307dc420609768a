/*
 * Maps ITEM_VIDEO_SMALL to 1 and ITEM_VIDEO_MEDIUM to 2 by AdItemType ordinal, set once when the
 * class loads. Any other type's slot keeps the default 0.
 */
package app.board.layout;

/**
 * {@link FeedItemTypes.FeedItemKind.AdItemType} ordinal switch map for video items.
 */

public final class VideoItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedItemTypes.FeedItemKind.AdItemType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_VIDEO_SMALL.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_VIDEO_MEDIUM.ordinal()] = 2;
    }
}
