package app.board.layout;

import flipboard.model.ValidItem;

/**
 * {@link ValidItem.Size} ordinal switch map for the undefined size.
 */

public final class UndefinedSizeSwitchMap {
    public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

    static {
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Undefined.ordinal()] = 1;
    }
}
