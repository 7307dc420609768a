/*
 * Maps the four ITEM_POST types, by AdItemType ordinal, to 1 to 4 in order from small to full
 * page, while every other constant's slot stays 0. Lookups must use ordinal() of the same enum the
 * array was sized from.
 */
package app.board.layout;

/**
 * {@link FeedItemTypes.FeedItemKind.AdItemType} ordinal switch map for post items.
 */

public final class PostItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedItemTypes.FeedItemKind.AdItemType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_SMALL.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_MEDIUM.ordinal()] = 2;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_LARGE.ordinal()] = 3;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_FULL_PAGE.ordinal()] = 4;
    }
}
