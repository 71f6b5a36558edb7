// Stand-in for ChatKit: the message list, newest at the bottom; scrolling up to the oldest message asks for more.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <M extends com.stfalcon.chatkit.commons.models.IMessage> void setAdapter(final MessagesListAdapter<M> adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Calls loadMore on every scroll that shows the oldest item, with no loading guard
                // or page count like ChatKit's listener.
                if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    adapter.loadMore();
                }
            }
        });
        super.setAdapter(adapter);
    }
}
