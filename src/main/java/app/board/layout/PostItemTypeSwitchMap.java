package app.board.layout;

/**
 * {@link FeedAdapter.Item.ViewType} ordinal switch map for post items.
 */

public final class PostItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedAdapter.Item.ViewType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_POST_SMALL.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_POST_MEDIUM.ordinal()] = 2;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_POST_LARGE.ordinal()] = 3;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 4;
    }
}
