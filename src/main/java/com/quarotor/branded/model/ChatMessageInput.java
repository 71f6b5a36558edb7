/*
 * Subclass of ChatKit's MessageInput that adds only a public getter for the parent's protected
 * attachmentButton, so code outside the widget can reach it. The three constructors forward to the
 * parent, which lets the view be inflated from layout XML.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.stfalcon.chatkit.messages.MessageInput;

// The chat's message field, whose attachment button the chat colours.
public class ChatMessageInput extends MessageInput {

    public ChatMessageInput(Context context) {
        super(context);
    }

    public ChatMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageButton getAttachmentButton() {
        return attachmentButton;
    }
}
