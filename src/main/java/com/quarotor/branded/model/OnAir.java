/*
 * Realm record of what is on air: the show's name, whether in-app chat is on, whether its
 * auto-reply is off, a phone number, and whether to send the listener to on-demand content.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class OnAir extends RealmObject {
    @Required
    private String name;
    private boolean enableAppChat;
    /**
     * Negative sense: true turns auto-reply off, so the default false leaves it on.
     */
    private boolean disableAppChatAutoreply;
    private String phone;
    private boolean goToOnDemand;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnableAppChat() {
        return enableAppChat;
    }

    public void setEnableAppChat(boolean enableAppChat) {
        this.enableAppChat = enableAppChat;
    }

    public boolean isDisableAppChatAutoreply() {
        return disableAppChatAutoreply;
    }

    public void setDisableAppChatAutoreply(boolean disableAppChatAutoreply) {
        this.disableAppChatAutoreply = disableAppChatAutoreply;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isGoToOnDemand() {
        return goToOnDemand;
    }

    public void setGoToOnDemand(boolean goToOnDemand) {
        this.goToOnDemand = goToOnDemand;
    }
}
