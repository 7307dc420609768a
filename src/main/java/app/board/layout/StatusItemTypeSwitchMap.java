package app.board.layout;

/**
 * {@link FeedAdapter.Item.ViewType} ordinal switch map for status items.
 */

public final class StatusItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedAdapter.Item.ViewType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_STATUS_SECTION.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedAdapter.Item.ViewType.ITEM_STATUS_SMALL.ordinal()] = 2;
    }
}
