/*
 * Maps ITEM_STATUS_SECTION to 1 and ITEM_STATUS_SMALL to 2 by AdItemType ordinal, so section is
 * numbered before small here. Every other type, including ITEM_STATUS_MEDIUM, reads 0.
 */
package app.board.layout;

/**
 * {@link FeedItemTypes.FeedItemKind.AdItemType} ordinal switch map for status items.
 */

public final class StatusItemTypeSwitchMap {
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedItemTypes.FeedItemKind.AdItemType.values().length];

    static {
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_STATUS_SECTION.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_STATUS_SMALL.ordinal()] = 2;
    }
}
