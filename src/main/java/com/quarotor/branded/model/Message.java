/*
 * Adapts one chat message to the chat list library's image-message model, so the list can ask for
 * its id, text, sender, time and picture address. Every field is set once in the constructor and
 * never changes afterwards.
 */
package com.quarotor.branded.model;

import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.UUID;

// A chat message as the message list shows it: a text, or a picture (its thumbnail's address).
public class Message implements MessageContentType.Image {

    /**
     * A new random id is made for each instance, so building a Message twice from the same stored
     * line gives two different ids.
     */
    private final String id = UUID.randomUUID().toString();
    private final String text;
    private final Author user;
    private final Date createdAt;
    private final Image image;

    public Message(String text, Author user, Date createdAt, Image image) {
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
        this.image = image;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public IUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getImageUrl() {
        // A text-only message passes a null Image, and this then returns null instead of throwing.
        return image == null ? null : image.url;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }
}
