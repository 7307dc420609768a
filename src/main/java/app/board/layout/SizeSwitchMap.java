/*
 * Maps each ValidItem.Size ordinal to a number, set once at class load: Small 1, Medium 2, Large
 * 3, FullPage 4. Any Size constant other than these four reads 0.
 */
package app.board.layout;

import flipboard.model.ValidItem;

/**
 * {@link ValidItem.Size} ordinal switch map.
 */

public final class SizeSwitchMap {
    public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

    static {
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.FullPage.ordinal()] = 4;
    }
}
