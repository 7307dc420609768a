package app.board.layout;

/**
 * {@link FeedAdapter.Item.ViewType} ordinal switch map for image items.
 */

public final class ImageItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedAdapter.Item.ViewType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_IMAGE.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 2;
    }
}
