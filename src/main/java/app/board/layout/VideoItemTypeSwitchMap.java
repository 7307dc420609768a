package app.board.layout;

/**
 * {@link FeedAdapter.Item.ViewType} ordinal switch map for video items.
 */

public final class VideoItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedAdapter.Item.ViewType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_VIDEO_SMALL.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_VIDEO_MEDIUM.ordinal()] = 2;
    }
}
