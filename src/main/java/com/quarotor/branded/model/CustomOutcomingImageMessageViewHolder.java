package com.quarotor.branded.model;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

// A picture the user sent, shown through the chat's image loader.
public class CustomOutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<Message> {

    public CustomOutcomingImageMessageViewHolder(View itemView) {
        super(itemView);
    }
}
