/*
 * Maps ITEM_IMAGE to 1 and ITEM_IMAGE_FULL_PAGE to 2 by AdItemType ordinal, set once when the
 * class loads. Every other type's slot keeps the int default 0.
 */
package app.board.layout;

/**
 * {@link FeedItemTypes.FeedItemKind.AdItemType} ordinal switch map for image items.
 */

public final class ImageItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedItemTypes.FeedItemKind.AdItemType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 2;
    }
}
