package com.helpshift.support.newconversation;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Base {@link TextWatcher} with empty implementations of the before and after callbacks.
 */
public abstract class EmptyTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(final CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {

    }
}
