package com.quarotor.branded.model;

import com.stfalcon.chatkit.commons.models.IUser;

// Who wrote a chat message: "me" or the DJ; the avatar is an image address, or "logo" for the station's icon.
public class Author implements IUser {

    private final String id;
    private final String name;
    private final String avatar;

    public Author(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
