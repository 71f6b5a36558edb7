package com.quarotor.branded.model;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

// A text message of the user; its links open in the app.
public class CustomOutcomingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

    public CustomOutcomingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        CustomMessageHolders.linkify(text);
    }
}
