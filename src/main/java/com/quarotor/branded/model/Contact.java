/*
 * Realm-stored contact details: a postal address, a phone number and three email addresses. Only
 * address is @Required, so Realm refuses null for it while the other fields accept null. No setter
 * checks the format of what it stores.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class Contact extends RealmObject {
    /**
     * Writing null to address on a managed object, or copying an object whose address is null into
     * Realm, fails; a missing address needs an empty string.
     */
    @Required
    private String address;
    private String phone;
    private String email;
    private String feedbackEmail;
    private String mediaSubmissionEmail;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public String getMediaSubmissionEmail() {
        return mediaSubmissionEmail;
    }

    public void setMediaSubmissionEmail(String mediaSubmissionEmail) {
        this.mediaSubmissionEmail = mediaSubmissionEmail;
    }
}
