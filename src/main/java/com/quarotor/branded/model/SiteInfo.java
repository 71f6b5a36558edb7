/*
 * Realm-stored record of site metadata made of thirteen required text columns. Each column has a
 * plain getter and setter, with no conversion or checks between fields.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class SiteInfo extends RealmObject {

    @Required
    private String siteType;

    @Required
    private String market;

    /**
     * callSign and callLetters are separate columns with no relation enforced between them.
     */
    @Required
    private String callSign;

    @Required
    private String callLetters;

    @Required
    private String legalName;

    @Required
    private String genre;

    /**
     * Realm uses field names as column names, so queries on this field must use this exact
     * mixed-case spelling with its underscore.
     */
    @Required
    private String OracleCoreTag_state;

    @Required
    private String OracleCoreTag_sitetype;

    /**
     * Kept as text, so leading zeros survive.
     */
    @Required
    private String zip;

    @Required
    private String gaId;

    /**
     * Stored as text rather than a boolean, and callers interpret its contents, since no
     * conversion happens here.
     */
    @Required
    private String parselyEnabled;

    /**
     * Stored independently of parselyEnabled, and the class does not check the two against each
     * other.
     */
    @Required
    private String parselySiteIdOverride;

    @Required
    private String activeDomain;

    /**
     * On a managed instance, getters read straight from the database, while setters need an open
     * write transaction.
     */
    public String getSiteType() {
        return siteType;
    }

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getCallLetters() {
        return callLetters;
    }

    public void setCallLetters(String callLetters) {
        this.callLetters = callLetters;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getOracleCoreTag_state() {
        return OracleCoreTag_state;
    }

    /**
     * No "this." is needed because the parameter name differs from the field only in the case of
     * its first letter.
     */
    public void setOracleCoreTag_state(String oracleCoreTag_state) {
        OracleCoreTag_state = oracleCoreTag_state;
    }

    public String getOracleCoreTag_sitetype() {
        return OracleCoreTag_sitetype;
    }

    public void setOracleCoreTag_sitetype(String oracleCoreTag_sitetype) {
        // Same assignment pattern as the setter above, for the other mixed-case field.
        OracleCoreTag_sitetype = oracleCoreTag_sitetype;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getGaId() {
        return gaId;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }

    public String getParselyEnabled() {
        return parselyEnabled;
    }

    public void setParselyEnabled(String parselyEnabled) {
        this.parselyEnabled = parselyEnabled;
    }

    public String getParselySiteIdOverride() {
        return parselySiteIdOverride;
    }

    public void setParselySiteIdOverride(String parselySiteIdOverride) {
        this.parselySiteIdOverride = parselySiteIdOverride;
    }

    public String getActiveDomain() {
        return activeDomain;
    }

    public void setActiveDomain(String activeDomain) {
        this.activeDomain = activeDomain;
    }
}
