package com.quarotor.branded.model;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

// A text message from the DJ; its links open in the app.
public class CustomIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    public CustomIncomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        CustomMessageHolders.linkify(text);
    }
}
