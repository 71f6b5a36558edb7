// Stand-in for ChatKit: the messages of a MessagesList, newest first; the sender's own messages are "outcoming".
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

public class MessagesListAdapter<M extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<M>> {

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    /**
     * Holds messages only: this stub adds no date headers, while ChatKit puts a date header before
     * each new day's messages, so ChatKit's positions and item counts include those headers.
     */
    private final List<M> messages = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private int loadedCount = -1;
    private RecyclerView list;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    // A new message, at the bottom; the list scrolls down to it.
    public void addToStart(M message, boolean scroll) {
        messages.add(0, message);
        notifyItemInserted(0);
        if (scroll && list != null) {
            list.scrollToPosition(0);
        }
    }

    // Older messages, above those shown.
    public void addToEnd(List<M> older, boolean reverse) {
        List<M> added = new ArrayList<>(older);
        if (reverse) {
            java.util.Collections.reverse(added);
        }
        int start = messages.size();
        messages.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    public void clear() {
        messages.clear();
        loadedCount = -1;
        notifyDataSetChanged();
    }

    // The oldest message shows: ask once per count of messages for older ones.
    void loadMore() {
        if (loadMoreListener != null && loadedCount != messages.size()) {
            loadedCount = messages.size();
            loadMoreListener.onLoadMore(0, messages.size());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.viewType(messages.get(position), senderId);
    }

    @NonNull
    @Override
    public MessageHolders.BaseMessageViewHolder<M> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.create(parent, viewType, imageLoader);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolders.BaseMessageViewHolder<M> holder, int position) {
        holder.onBind(messages.get(position));
    }
}
