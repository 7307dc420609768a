/*
 * Builds a table that gives each of 35 AdItemType constants a distinct case number from 1 to 35,
 * filled once in the static initializer when the class first loads. The numbers follow the order
 * of the assignments below, not the enum's declaration order. Reordering these lines changes which
 * number a type gets, while reordering the enum does not, because each slot is found through
 * ordinal() at run time. Any constant not assigned here keeps the int default 0.
 */
package app.board.layout;

/**
 * {@link FeedItemTypes.FeedItemKind.AdItemType} ordinal switch map covering all list item types.
 */

public final class ListItemTypeSwitchMap {
    /**
     * Sized by values().length, so every ordinal is a valid index. If the enum gains a constant,
     * the array grows with it and that constant reads 0.
     */
    public static final int[] $SwitchMap$app$layout$FeedAdapter$Item$ViewType = new int[FeedItemTypes.FeedItemKind.AdItemType.values().length];

    static {
        // For example, DIVIDER's slot gets 1, so indexing with DIVIDER.ordinal() returns 1
        // wherever DIVIDER sits in the enum.
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.DIVIDER.ordinal()] = 1;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.HIDDEN_ITEM.ordinal()] = 2;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.SEE_MORE.ordinal()] = 3;
        // The six FEED_HEADER types take the consecutive numbers 4 to 9, one each.
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_MAGAZINE.ordinal()] = 4;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_PACKAGE.ordinal()] = 5;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_PROFILE.ordinal()] = 6;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_TOPIC.ordinal()] = 7;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_COMMUNITY.ordinal()] = 8;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_TODAY.ordinal()] = 9;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FEED_ACTIONS.ordinal()] = 10;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FRANCHISE_CAROUSEL.ordinal()] = 11;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.FRANCHISE_SINGLE.ordinal()] = 12;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.GROUP_HEADER.ordinal()] = 13;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.SPONSOR_HEADER.ordinal()] = 14;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 15;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_INTRO.ordinal()] = 16;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_SECTION.ordinal()] = 17;
        // Post, status and video sizes take 18 to 26 here. The narrower maps in this package
        // number the same types from 1, so a number read from one table has no meaning in another.
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_SMALL.ordinal()] = 18;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_MEDIUM.ordinal()] = 19;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_LARGE.ordinal()] = 20;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_POST_FULL_PAGE.ordinal()] = 21;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_STATUS_SMALL.ordinal()] = 22;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_STATUS_MEDIUM.ordinal()] = 23;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_STATUS_SECTION.ordinal()] = 24;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_VIDEO_SMALL.ordinal()] = 25;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_VIDEO_MEDIUM.ordinal()] = 26;
        // ITEM_IMAGE is 27 here but 1 in ImageItemTypeSwitchMap. Both tables index the same enum,
        // yet their values are set independently.
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE.ordinal()] = 27;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 28;
        // The AD_ types close the table at 29 to 35, with AD_NO_AD holding the highest number.
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_MRAID.ordinal()] = 29;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_MRAID_FULL_PAGE.ordinal()] = 30;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_VAST.ordinal()] = 31;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_CONSTRUCTED_NATIVE.ordinal()] = 32;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 33;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_SHADOW.ordinal()] = 34;
        $SwitchMap$app$layout$FeedAdapter$Item$ViewType[FeedItemTypes.FeedItemKind.AdItemType.AD_NO_AD.ordinal()] = 35;
    }
}
