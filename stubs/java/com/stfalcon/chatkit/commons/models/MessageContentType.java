// Stand-in for ChatKit: kinds of message content other than text.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    // A message that shows a picture: its address, or null when the message is text.
    interface Image extends IMessage {
        String getImageUrl();
    }
}
