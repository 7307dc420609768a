// Stand-in for the Helpshift SDK's bottom sheet (the SDK isn't served): a layout shown as a bottom sheet over the
// window's content.
package com.helpshift.views.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetController {
    private final Window window;
    private final CoordinatorLayout container;
    private final View sheet;
    private final BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
    private BottomSheetBehavior.BottomSheetCallback callback;

    private BottomSheetController(Builder builder) {
        window = builder.window;
        container = new CoordinatorLayout(window.getContext());
        sheet = LayoutInflater.from(window.getContext()).inflate(builder.layout, container, false);
        int width = (int) (window.getContext().getResources().getDisplayMetrics().widthPixels * builder.widthRatio);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setBehavior(behavior);
        container.addView(sheet, params);
        behavior.setHideable(builder.cancelable);
    }

    public BottomSheetBehavior<View> getBehavior() {
        return behavior;
    }

    public View getView() {
        return sheet;
    }

    public void setCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        if (this.callback != null) behavior.removeBottomSheetCallback(this.callback);
        this.callback = callback;
        behavior.addBottomSheetCallback(callback);
    }

    public void setDraggable(boolean draggable) {
        behavior.setDraggable(draggable);
    }

    /** Readies the sheet to be hidden: it may then be swiped away. */
    public void prepare() {
        behavior.setSkipCollapsed(true);
    }

    public void show() {
        ((ViewGroup) window.findViewById(android.R.id.content)).addView(container,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
    }

    public static class Builder {
        private final Window window;
        private int layout;
        private boolean cancelable;
        private float widthRatio = 1;

        public Builder(Window window) {
            this.window = window;
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        /** The view the sheet is shown over: it covers the window's content, [content] among it. */
        public Builder setContent(View content) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setWidthRatio(float widthRatio) {
            this.widthRatio = widthRatio;
            return this;
        }

        public BottomSheetController build() {
            return new BottomSheetController(this);
        }
    }
}
