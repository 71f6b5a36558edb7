/*
 * Declares the realmGet$/realmSet$ accessor pair through which Realm reads and writes each
 * persisted field of an on-air schedule entry.
 */
package io.realm;

public interface com_quarotor_branded_model_OnAirScheduleRealmProxyInterface {
    public String realmGet$day();
    public void realmSet$day(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$time();
    public void realmSet$time(String value);
    public String realmGet$thumbnail();
    public void realmSet$thumbnail(String value);
    /**
     * Unlike the String fields, these two flags are primitive booleans, so they can never hold
     * null.
     */
    public boolean realmGet$enableAppChat();
    public void realmSet$enableAppChat(boolean value);
    public boolean realmGet$disableAppChatAutoreply();
    public void realmSet$disableAppChatAutoreply(boolean value);
}
