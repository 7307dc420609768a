// Stand-in for the Helpshift SDK's message list adapter (the SDK isn't served): the conversation's messages, each
// through its kind's adapter, as the filter and layout mode let them, with a loading row on top while loading.
package com.helpshift.support.newconversation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.newconversation.adapters.MessageViewTypeConverter;

import java.util.ArrayList;
import java.util.List;

import sdk.core.conversation.domain.messages.AttachmentMessage;
import sdk.core.conversation.view.model.LayoutMode;
import sdk.core.conversation.view.model.MessageFilter;
import sdk.core.conversation.view.model.MessageItem;

class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int LOADING = -1;
    private final Context context;
    private final List<MessageItem> messages;
    private final MessageViewTypeConverter converter;
    private MessageFilter filter;
    private LayoutMode layoutMode = LayoutMode.NONE;
    private boolean loading;

    MessageAdapter(Context context, List<MessageItem> messages, ReplyPresenter presenter) {
        this.context = context;
        this.messages = messages;
        converter = new MessageViewTypeConverter(context, presenter);
    }

    private List<MessageItem> shown() {
        List<MessageItem> shown = new ArrayList<>();
        for (MessageItem message : messages) {
            if ((filter == null || filter.accept(message)) && !(layoutMode == LayoutMode.TEXT_ONLY && message instanceof AttachmentMessage)) {
                shown.add(message);
            }
        }
        return shown;
    }

    @Override
    public int getItemCount() {
        return shown().size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return loading && position == 0 ? LOADING : converter.getItemViewType(shown().get(position - (loading ? 1 : 0)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING) return new RecyclerView.ViewHolder(new ProgressBar(context)) {};
        return converter.getAdapter(viewType).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType != LOADING) converter.getAdapter(viewType).onBindViewHolder(holder, shown().get(position - (loading ? 1 : 0)));
    }

    void refresh() {
        notifyDataSetChanged();
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    int getLastIndex() {
        return getItemCount() - 1;
    }

    void updateRange(int position, int itemCount) {
        notifyItemRangeChanged(position, itemCount);
    }

    void notifyRangeChanged(int start, int count) {
        notifyItemRangeChanged(start, count);
    }

    void setLayoutMode(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
        notifyDataSetChanged();
    }

    void setFilter(MessageFilter filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }
}
