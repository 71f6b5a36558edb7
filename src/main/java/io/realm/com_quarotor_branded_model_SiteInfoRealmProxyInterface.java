/*
 * Declares the realmGet$/realmSet$ accessor pairs Realm uses to read and write each persisted
 * site-info field, one getter and one setter per field. Every field here is a String, so each may
 * be null.
 */
package io.realm;

public interface com_quarotor_branded_model_SiteInfoRealmProxyInterface {
    public String realmGet$callSign();
    public void realmSet$callSign(String value);
    public String realmGet$callLetters();
    public void realmSet$callLetters(String value);
    public String realmGet$genre();
    public void realmSet$genre(String value);
    public String realmGet$legalName();
    public void realmSet$legalName(String value);
    public String realmGet$market();
    public void realmSet$market(String value);
    public String realmGet$activeDomain();
    public void realmSet$activeDomain(String value);
    public String realmGet$gaId();
    public void realmSet$gaId(String value);
    public String realmGet$zip();
    public void realmSet$zip(String value);
    /**
     * These accessor names carry the underscore of the field they map to, and must match that
     * field name exactly.
     */
    public String realmGet$OracleCoreTag_sitetype();
    public void realmSet$OracleCoreTag_sitetype(String value);
    public String realmGet$OracleCoreTag_state();
    public void realmSet$OracleCoreTag_state(String value);
    /**
     * This flag is stored as a String rather than a boolean, so any text or null can be held, and
     * callers interpret the value themselves.
     */
    public String realmGet$parselyEnabled();
    public void realmSet$parselyEnabled(String value);
    public String realmGet$parselySiteIdOverride();
    public void realmSet$parselySiteIdOverride(String value);
    public String realmGet$siteType();
    public void realmSet$siteType(String value);
}
