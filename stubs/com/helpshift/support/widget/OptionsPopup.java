// Stand-in for the Helpshift SDK's options popup (the SDK isn't served): a list of labels (string resources) under a view.
package com.helpshift.support.widget;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class OptionsPopup {
    public interface OnOptionClickListener {
        void onOptionSelected(int position);
    }

    private final Context context;
    private ListPopupWindow popup;
    private OnOptionClickListener listener;

    public OptionsPopup(Context context) {
        this.context = context;
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, List<Integer> labels) {
        List<String> texts = new ArrayList<>();
        for (int label : labels) texts.add(context.getString(label));
        popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) listener.onOptionSelected(position);
        });
        popup.show();
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }
}
