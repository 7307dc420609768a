// Stand-in for the Helpshift SDK's picker list (the SDK isn't served): the options offered; a tap sends one as the reply.
package com.helpshift.support.newconversation.picker;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.newconversation.ReplyPresenter;

import java.util.List;

import sdk.core.conversation.picker.PickerOption;

public class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PickerOption> options;
    private final ReplyPresenter presenter;

    public PickerAdapter(List<PickerOption> options, ReplyPresenter presenter) {
        this.options = options;
        this.presenter = presenter;
    }

    public void setOptions(List<PickerOption> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PickerOption option = options.get(position);
        ((TextView) holder.itemView).setText(option.text);
        holder.itemView.setOnClickListener(v -> presenter.onPickerOptionSelected(option));
    }
}
