/*
 * Shows a number on a thread row and passes taps on its overflow view to a
 * `ThreadOverflowListener` given at construction.
 */
package flipboard.gui.comments.rows;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

public class ThreadOverflowHolder extends RecyclerView.ViewHolder {
    private TextView countView;

    public ThreadOverflowHolder(final ThreadOverflowListener listener, View itemView) {
        super(itemView);
        countView = (TextView) itemView.findViewById(ResourceIds.global_commentary_thread_overflow_count);
        itemView.findViewById(ResourceIds.global_commentary_thread_overflow_view).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener is allowed; taps then do nothing.
                    if (listener != null) {
                        listener.onOverflowClick();
                    }
                }
            }
        );
    }

    public void setCount(int overflowCount) {
        // The count is shown as a plain decimal string, for example 12 as "12".
        countView.setText(String.valueOf(overflowCount));
    }

    public interface ThreadOverflowListener {
        void onOverflowClick();
    }
}
