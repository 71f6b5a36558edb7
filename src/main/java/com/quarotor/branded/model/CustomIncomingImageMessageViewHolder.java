package com.quarotor.branded.model;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

// A picture from the DJ, shown through the chat's image loader.
public class CustomIncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    public CustomIncomingImageMessageViewHolder(View itemView) {
        super(itemView);
    }
}
