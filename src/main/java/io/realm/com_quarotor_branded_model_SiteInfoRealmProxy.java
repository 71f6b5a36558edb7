/*
 * Realm proxy for the SiteInfo model that binds each instance to one row of the "SiteInfo" table
 * and stores its thirteen required string properties there. SiteInfoColumnInfo resolves the column
 * keys from the live schema, and every accessor reads or writes the row through proxyState using
 * those keys. Proxies are built by newProxyInstance, which fills the thread-local object context
 * that realm$injectObjectContext reads before the constructor body runs, then clears it. The
 * static methods move data into the database from JSON objects, JSON streams and unmanaged
 * SiteInfo instances, through an object builder or native setters, and createDetachedCopy moves it
 * back out into unmanaged objects. The identity-keyed caches passed between these methods make
 * each source object map to a single row or copy.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quarotor.branded.model.SiteInfo;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.UncheckedRow;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed subclass of SiteInfo: the inherited fields are never read here, and every property
 * access goes to the database row held in proxyState, so values seen through an instance follow
 * the row rather than a snapshot taken at creation.
 */
@SuppressWarnings("all")
public class com_quarotor_branded_model_SiteInfoRealmProxy extends com.quarotor.branded.model.SiteInfo
    implements RealmObjectProxy, com_quarotor_branded_model_SiteInfoRealmProxyInterface {

    /**
     * Holds the thirteen column keys for SiteInfo, resolved once per schema and shared by every
     * proxy created with it, so accessors can index the row without looking up column names on
     * each call.
     */
    static final class SiteInfoColumnInfo extends ColumnInfo {
        /**
         * Each key is a native column key, set in the schema constructor and otherwise changed
         * only by copy(), which overwrites it with the source's value.
         */
        long siteTypeColKey;
        long marketColKey;
        long callSignColKey;
        long callLettersColKey;
        long legalNameColKey;
        long genreColKey;
        long OracleCoreTag_stateColKey;
        long OracleCoreTag_sitetypeColKey;
        long zipColKey;
        long gaIdColKey;
        long parselyEnabledColKey;
        long parselySiteIdOverrideColKey;
        long activeDomainColKey;

        /**
         * Resolves every key from the given schema; the 13 passed to super must stay equal to the
         * number of addColumnDetails calls below, so adding a property means changing both.
         */
        SiteInfoColumnInfo(OsSchemaInfo schemaInfo) {
            super(13);
            // The lookup name must match the class name used in createExpectedObjectSchemaInfo,
            // getSimpleClassName and ClassNameHelper; if one is renamed and the others are not,
            // this lookup no longer finds the table's schema.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("SiteInfo");
            // addColumnDetails receives the Java field name and the column name, identical for
            // every property here, and returns the key that the accessors later pass to the row.
            this.siteTypeColKey = addColumnDetails("siteType", "siteType", objectSchemaInfo);
            this.marketColKey = addColumnDetails("market", "market", objectSchemaInfo);
            this.callSignColKey = addColumnDetails("callSign", "callSign", objectSchemaInfo);
            this.callLettersColKey = addColumnDetails("callLetters", "callLetters", objectSchemaInfo);
            this.legalNameColKey = addColumnDetails("legalName", "legalName", objectSchemaInfo);
            this.genreColKey = addColumnDetails("genre", "genre", objectSchemaInfo);
            this.OracleCoreTag_stateColKey = addColumnDetails("OracleCoreTag_state", "OracleCoreTag_state", objectSchemaInfo);
            this.OracleCoreTag_sitetypeColKey = addColumnDetails("OracleCoreTag_sitetype", "OracleCoreTag_sitetype", objectSchemaInfo);
            this.zipColKey = addColumnDetails("zip", "zip", objectSchemaInfo);
            this.gaIdColKey = addColumnDetails("gaId", "gaId", objectSchemaInfo);
            this.parselyEnabledColKey = addColumnDetails("parselyEnabled", "parselyEnabled", objectSchemaInfo);
            this.parselySiteIdOverrideColKey = addColumnDetails("parselySiteIdOverride", "parselySiteIdOverride", objectSchemaInfo);
            this.activeDomainColKey = addColumnDetails("activeDomain", "activeDomain", objectSchemaInfo);
        }

        /**
         * Clones another column info; the base constructor takes the shared state and the mutable
         * flag, and the copy call then moves the thirteen keys that the base class does not know
         * about.
         */
        SiteInfoColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            // Without this call every key in the clone would keep its default of zero, and all
            // accessors would address the same column.
            copy(src, this);
        }

        /**
         * Returns a fresh instance holding the same keys, with mutability chosen by the caller.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new SiteInfoColumnInfo(this, mutable);
        }

        /**
         * Both arguments must really be SiteInfoColumnInfo, or the casts throw ClassCastException;
         * a new key field must also be copied here, or clones and refreshed copies keep zero for
         * it.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final SiteInfoColumnInfo src = (SiteInfoColumnInfo) rawSrc;
            final SiteInfoColumnInfo dst = (SiteInfoColumnInfo) rawDst;
            dst.siteTypeColKey = src.siteTypeColKey;
            dst.marketColKey = src.marketColKey;
            dst.callSignColKey = src.callSignColKey;
            dst.callLettersColKey = src.callLettersColKey;
            dst.legalNameColKey = src.legalNameColKey;
            dst.genreColKey = src.genreColKey;
            dst.OracleCoreTag_stateColKey = src.OracleCoreTag_stateColKey;
            dst.OracleCoreTag_sitetypeColKey = src.OracleCoreTag_sitetypeColKey;
            dst.zipColKey = src.zipColKey;
            dst.gaIdColKey = src.gaIdColKey;
            dst.parselyEnabledColKey = src.parselyEnabledColKey;
            dst.parselySiteIdOverrideColKey = src.parselySiteIdOverrideColKey;
            dst.activeDomainColKey = src.activeDomainColKey;
        }
    }

    /**
     * Passed as the first, alias argument for the class and for every property in
     * createExpectedObjectSchemaInfo, so no column gets a name different from its field.
     */
    private static final String NO_ALIAS = "";
    /**
     * Built once during class initialization and returned by getExpectedObjectSchemaInfo for every
     * caller, so the schema description is never rebuilt per Realm.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only by realm$injectObjectContext from the thread-local context; every getter and setter
     * dereferences it, so it must be set before the first property access.
     */
    private SiteInfoColumnInfo columnInfo;
    /**
     * Stays null until realm$injectObjectContext runs; that method uses the null check to run only
     * once, and every other member dereferences it without checking.
     */
    private ProxyState<com.quarotor.branded.model.SiteInfo> proxyState;

    /**
     * The constructor does not assign proxyState; this call relies on realm$injectObjectContext
     * having already run from a context that newProxyInstance prepared, and setters called before
     * it see the proxy as under construction.
     */
    com_quarotor_branded_model_SiteInfoRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Copies realm, row, column info, default-value policy and excluded fields from the
     * thread-local context into this proxy; the early return keeps a second call from replacing
     * the state of a proxy that is already bound.
     */
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        // The context is per thread, so this only works on the thread that filled it, and only
        // between its set and clear calls, as newProxyInstance does.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (SiteInfoColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.quarotor.branded.model.SiteInfo>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // This flag decides what the setters do with writes that arrive while the proxy is still
        // under construction; newProxyInstance sets it to false.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        // The excluded field names travel with the proxy state; newProxyInstance passes an empty
        // list, so no field is excluded for proxies made there.
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * checkIfValid makes the read fail with an exception instead of touching a row from a closed
     * or wrong-thread Realm; the value then comes straight from the siteType column of the bound
     * row.
     */
    @SuppressWarnings("cast")
    public String realmGet$siteType() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.siteTypeColKey);
    }

    /**
     * Setter with two modes: while the proxy is still being built it writes through the table as a
     * default value or drops the write, and afterwards it validates the Realm and writes through
     * the row; null is rejected in both modes.
     */
    public void realmSet$siteType(String value) {
        // Writes during construction come from initialization code rather than from callers, so
        // they take this separate path.
        if (proxyState.isUnderConstruction()) {
            // With acceptDefaultValue false, as newProxyInstance sets it, a construction-time
            // write is ignored, so an initializer cannot overwrite data already stored in the row.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            // The column is declared required in the schema, so null is refused here before any
            // write instead of being left to the native layer.
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'siteType' to null.");
            }
            // Writes through the table with the row's object key; the final true marks this write
            // as a default value rather than a regular update.
            row.getTable().setString(columnInfo.siteTypeColKey, row.getObjectKey(), value, true);
            return;
        }

        // Outside construction the Realm is validated first, so a closed or wrong-thread Realm
        // throws before the null check can run.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'siteType' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.siteTypeColKey, value);
    }

    /**
     * Reads the market column of the bound row after the same validity check the other getters
     * use.
     */
    @SuppressWarnings("cast")
    public String realmGet$market() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.marketColKey);
    }

    /**
     * Same two-mode pattern as realmSet$siteType, writing the market column; a null value throws
     * IllegalArgumentException in both modes.
     */
    public void realmSet$market(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'market' to null.");
            }
            // The default-value write through the table keys the row by object key, not by a row
            // position.
            row.getTable().setString(columnInfo.marketColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'market' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.marketColKey, value);
    }

    /**
     * Returns the callSign column for the bound row; an invalid Realm throws before the read.
     */
    @SuppressWarnings("cast")
    public String realmGet$callSign() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.callSignColKey);
    }

    /**
     * Writes callSign; during construction with default values refused the call is a no-op, so
     * even null is silently accepted there, and it throws only when defaults are accepted.
     */
    public void realmSet$callSign(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'callSign' to null.");
            }
            row.getTable().setString(columnInfo.callSignColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'callSign' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.callSignColKey, value);
    }

    /**
     * Reads callLetters from the bound row through the shared column key.
     */
    @SuppressWarnings("cast")
    public String realmGet$callLetters() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.callLettersColKey);
    }

    /**
     * Writes callLetters under the same rules: required value, default-value write while under
     * construction, validated row write afterwards.
     */
    public void realmSet$callLetters(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'callLetters' to null.");
            }
            row.getTable().setString(columnInfo.callLettersColKey, row.getObjectKey(), value, true);
            return;
        }

        // The validity check comes before the null check, so a null passed to a closed Realm
        // reports the Realm problem first.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'callLetters' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.callLettersColKey, value);
    }

    /**
     * Returns the stored legalName for the bound row.
     */
    @SuppressWarnings("cast")
    public String realmGet$legalName() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.legalNameColKey);
    }

    /**
     * Writes legalName; rejecting null keeps the required column from receiving a value the schema
     * forbids.
     */
    public void realmSet$legalName(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'legalName' to null.");
            }
            row.getTable().setString(columnInfo.legalNameColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'legalName' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.legalNameColKey, value);
    }

    /**
     * Reads genre from the bound row after validating the Realm.
     */
    @SuppressWarnings("cast")
    public String realmGet$genre() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.genreColKey);
    }

    /**
     * Writes genre under the two-mode pattern shared by all thirteen setters.
     */
    public void realmSet$genre(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'genre' to null.");
            }
            row.getTable().setString(columnInfo.genreColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'genre' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.genreColKey, value);
    }

    /**
     * Reads the OracleCoreTag_state column; the accessor name keeps the field's spelling,
     * including its underscore, as stored.
     */
    @SuppressWarnings("cast")
    public String realmGet$OracleCoreTag_state() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.OracleCoreTag_stateColKey);
    }

    /**
     * Writes OracleCoreTag_state; the exception message names the field exactly as the schema
     * does.
     */
    public void realmSet$OracleCoreTag_state(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'OracleCoreTag_state' to null.");
            }
            row.getTable().setString(columnInfo.OracleCoreTag_stateColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'OracleCoreTag_state' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.OracleCoreTag_stateColKey, value);
    }

    /**
     * Reads the OracleCoreTag_sitetype column, which is a separate column from siteType despite
     * the similar name.
     */
    @SuppressWarnings("cast")
    public String realmGet$OracleCoreTag_sitetype() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.OracleCoreTag_sitetypeColKey);
    }

    /**
     * Writes OracleCoreTag_sitetype; it never touches the siteType column.
     */
    public void realmSet$OracleCoreTag_sitetype(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'OracleCoreTag_sitetype' to null.");
            }
            row.getTable().setString(columnInfo.OracleCoreTag_sitetypeColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'OracleCoreTag_sitetype' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.OracleCoreTag_sitetypeColKey, value);
    }

    /**
     * Reads zip as a string, so any leading zeros in the stored text are kept.
     */
    @SuppressWarnings("cast")
    public String realmGet$zip() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.zipColKey);
    }

    /**
     * Writes zip; the value is stored as given, with no format check.
     */
    public void realmSet$zip(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'zip' to null.");
            }
            row.getTable().setString(columnInfo.zipColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'zip' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.zipColKey, value);
    }

    /**
     * Reads gaId from the bound row.
     */
    @SuppressWarnings("cast")
    public String realmGet$gaId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.gaIdColKey);
    }

    /**
     * Writes gaId under the same required-string rules as the other setters.
     */
    public void realmSet$gaId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'gaId' to null.");
            }
            row.getTable().setString(columnInfo.gaIdColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'gaId' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.gaIdColKey, value);
    }

    /**
     * Reads parselyEnabled; the column is a string, so callers receive text, not a boolean.
     */
    @SuppressWarnings("cast")
    public String realmGet$parselyEnabled() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.parselyEnabledColKey);
    }

    /**
     * Writes parselyEnabled as text; any string is stored as given, and only null is refused.
     */
    public void realmSet$parselyEnabled(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'parselyEnabled' to null.");
            }
            row.getTable().setString(columnInfo.parselyEnabledColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'parselyEnabled' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.parselyEnabledColKey, value);
    }

    /**
     * Reads parselySiteIdOverride from the bound row.
     */
    @SuppressWarnings("cast")
    public String realmGet$parselySiteIdOverride() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.parselySiteIdOverrideColKey);
    }

    /**
     * Writes parselySiteIdOverride; the column is required, so it cannot be cleared with null.
     */
    public void realmSet$parselySiteIdOverride(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'parselySiteIdOverride' to null.");
            }
            row.getTable().setString(columnInfo.parselySiteIdOverrideColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'parselySiteIdOverride' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.parselySiteIdOverrideColKey, value);
    }

    /**
     * Reads activeDomain, the last of the thirteen columns.
     */
    @SuppressWarnings("cast")
    public String realmGet$activeDomain() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.activeDomainColKey);
    }

    /**
     * Writes activeDomain with the same construction-time and validated-write branches as every
     * other setter.
     */
    public void realmSet$activeDomain(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'activeDomain' to null.");
            }
            row.getTable().setString(columnInfo.activeDomainColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'activeDomain' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.activeDomainColKey, value);
    }


    /**
     * Describes the table this proxy expects: thirteen persisted string properties and no computed
     * ones, which the runtime can compare against the stored schema.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 13 persisted and 0 computed counts must match the addPersistedProperty calls below.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "SiteInfo", false, 13, 0);
        // The three trailing flags mark the property as not a primary key, not indexed and
        // required; the required flag is what the setters enforce by rejecting null.
        builder.addPersistedProperty(NO_ALIAS, "siteType", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "market", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "callSign", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "callLetters", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "legalName", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "genre", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "OracleCoreTag_state", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "OracleCoreTag_sitetype", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "zip", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "gaId", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "parselyEnabled", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "parselySiteIdOverride", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "activeDomain", RealmFieldType.STRING, false, false, true);
        return builder.build();
    }

    /**
     * Returns the instance built at class load, not a new one per call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds keys against the schema the caller passes in, so each schema gets its own column
     * info.
     */
    public static SiteInfoColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SiteInfoColumnInfo(schemaInfo);
    }

    /**
     * The name here matches the table name used in the schema and in ClassNameHelper.
     */
    public static String getSimpleClassName() {
        return "SiteInfo";
    }

    /**
     * Exposes the internal table name as a compile-time constant for code that needs it without
     * calling a method.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "SiteInfo";
    }

    /**
     * Creates a new managed SiteInfo and copies over each of the thirteen keys present in the JSON
     * object; a key that is absent leaves its column as created, and the update flag is not read.
     */
    @SuppressWarnings("cast")
    public static com.quarotor.branded.model.SiteInfo createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Creates the row in the database first, accepting default values and excluding no fields,
        // then sets values through the object's setters.
        final com.quarotor.branded.model.SiteInfo obj = realm.createObjectInternal(com.quarotor.branded.model.SiteInfo.class, true, Collections.<String> emptyList());
        // The interface cast gives access to the realmSet$ methods whether or not the returned
        // object is this proxy class.
        final com_quarotor_branded_model_SiteInfoRealmProxyInterface objProxy = (com_quarotor_branded_model_SiteInfoRealmProxyInterface) obj;
        // has and isNull together separate three cases: key absent, so nothing is written; key
        // null, so null is passed to the setter; or a value. For {"zip": null} the zip setter
        // receives null, and on this proxy that throws IllegalArgumentException.
        if (json.has("siteType")) {
            if (json.isNull("siteType")) {
                objProxy.realmSet$siteType(null);
            } else {
                // getString converts non-string JSON values to text, so {"market": 5} stores the
                // string "5".
                objProxy.realmSet$siteType((String) json.getString("siteType"));
            }
        }
        if (json.has("market")) {
            if (json.isNull("market")) {
                objProxy.realmSet$market(null);
            } else {
                objProxy.realmSet$market((String) json.getString("market"));
            }
        }
        if (json.has("callSign")) {
            if (json.isNull("callSign")) {
                objProxy.realmSet$callSign(null);
            } else {
                objProxy.realmSet$callSign((String) json.getString("callSign"));
            }
        }
        if (json.has("callLetters")) {
            if (json.isNull("callLetters")) {
                objProxy.realmSet$callLetters(null);
            } else {
                objProxy.realmSet$callLetters((String) json.getString("callLetters"));
            }
        }
        if (json.has("legalName")) {
            if (json.isNull("legalName")) {
                objProxy.realmSet$legalName(null);
            } else {
                objProxy.realmSet$legalName((String) json.getString("legalName"));
            }
        }
        if (json.has("genre")) {
            if (json.isNull("genre")) {
                objProxy.realmSet$genre(null);
            } else {
                objProxy.realmSet$genre((String) json.getString("genre"));
            }
        }
        if (json.has("OracleCoreTag_state")) {
            if (json.isNull("OracleCoreTag_state")) {
                objProxy.realmSet$OracleCoreTag_state(null);
            } else {
                objProxy.realmSet$OracleCoreTag_state((String) json.getString("OracleCoreTag_state"));
            }
        }
        if (json.has("OracleCoreTag_sitetype")) {
            if (json.isNull("OracleCoreTag_sitetype")) {
                objProxy.realmSet$OracleCoreTag_sitetype(null);
            } else {
                objProxy.realmSet$OracleCoreTag_sitetype((String) json.getString("OracleCoreTag_sitetype"));
            }
        }
        if (json.has("zip")) {
            if (json.isNull("zip")) {
                objProxy.realmSet$zip(null);
            } else {
                objProxy.realmSet$zip((String) json.getString("zip"));
            }
        }
        if (json.has("gaId")) {
            if (json.isNull("gaId")) {
                objProxy.realmSet$gaId(null);
            } else {
                objProxy.realmSet$gaId((String) json.getString("gaId"));
            }
        }
        // A JSON boolean such as true is stored here as the text "true", since the column is a
        // string.
        if (json.has("parselyEnabled")) {
            if (json.isNull("parselyEnabled")) {
                objProxy.realmSet$parselyEnabled(null);
            } else {
                objProxy.realmSet$parselyEnabled((String) json.getString("parselyEnabled"));
            }
        }
        if (json.has("parselySiteIdOverride")) {
            if (json.isNull("parselySiteIdOverride")) {
                objProxy.realmSet$parselySiteIdOverride(null);
            } else {
                objProxy.realmSet$parselySiteIdOverride((String) json.getString("parselySiteIdOverride"));
            }
        }
        if (json.has("activeDomain")) {
            if (json.isNull("activeDomain")) {
                objProxy.realmSet$activeDomain(null);
            } else {
                objProxy.realmSet$activeDomain((String) json.getString("activeDomain"));
            }
        }
        // The object is already managed at this point; nothing further is copied.
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged SiteInfo and only then copies it
     * into the Realm, so a parse error thrown midway leaves nothing written.
     */
    @SuppressWarnings("cast")
    public static com.quarotor.branded.model.SiteInfo createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // A plain SiteInfo, not a proxy, so these setters act on the object's own fields rather
        // than on any row.
        final com.quarotor.branded.model.SiteInfo obj = new com.quarotor.branded.model.SiteInfo();
        final com_quarotor_branded_model_SiteInfoRealmProxyInterface objProxy = (com_quarotor_branded_model_SiteInfoRealmProxyInterface) obj;
        // The reader must be positioned at the start of an object; otherwise beginObject throws.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("siteType")) {
                // peek does not consume the token, so the null case must still consume it
                // explicitly.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$siteType((String) reader.nextString());
                } else {
                    // Consuming the null token before moving on keeps the reader aligned for the
                    // next name; without it nextName would find a value instead of a name.
                    reader.skipValue();
                    objProxy.realmSet$siteType(null);
                }
            } else if (name.equals("market")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$market((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$market(null);
                }
            } else if (name.equals("callSign")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$callSign((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$callSign(null);
                }
            } else if (name.equals("callLetters")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$callLetters((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$callLetters(null);
                }
            } else if (name.equals("legalName")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$legalName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$legalName(null);
                }
            } else if (name.equals("genre")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$genre((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$genre(null);
                }
            } else if (name.equals("OracleCoreTag_state")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$OracleCoreTag_state((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$OracleCoreTag_state(null);
                }
            } else if (name.equals("OracleCoreTag_sitetype")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$OracleCoreTag_sitetype((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$OracleCoreTag_sitetype(null);
                }
            } else if (name.equals("zip")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$zip((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$zip(null);
                }
            } else if (name.equals("gaId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$gaId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$gaId(null);
                }
            } else if (name.equals("parselyEnabled")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$parselyEnabled((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$parselyEnabled(null);
                }
            } else if (name.equals("parselySiteIdOverride")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$parselySiteIdOverride((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$parselySiteIdOverride(null);
                }
            } else if (name.equals("activeDomain")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$activeDomain((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$activeDomain(null);
                }
            } else {
                // Names outside the thirteen known ones have their whole value skipped, including
                // nested objects or arrays.
                reader.skipValue();
            }
        }
        // Closes the object, so the reader is left just after it for any caller reading further.
        reader.endObject();
        // Hands the filled object to copyToRealm, which returns the managed copy instead of the
        // unmanaged object built above.
        return realm.copyToRealm(obj);
    }

    /**
     * Builds a proxy bound to the given row; the context must be filled before the constructor
     * runs, because injection reads it from there.
     */
    static com_quarotor_branded_model_SiteInfoRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // false refuses default values, so construction-time setter calls cannot change the
        // existing row, and the empty list excludes no fields.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(SiteInfo.class), false, Collections.<String> emptyList());
        com_quarotor_branded_model_SiteInfoRealmProxy obj = new com_quarotor_branded_model_SiteInfoRealmProxy();
        // Clearing right after construction keeps this row and realm from leaking into the next
        // proxy created on the same thread.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns the object itself when it is already a live proxy in a Realm at the same path,
     * returns a previous copy if the cache has one, and otherwise makes a new row through copy.
     */
    public static com.quarotor.branded.model.SiteInfo copyOrUpdate(Realm realm, SiteInfoColumnInfo columnInfo, com.quarotor.branded.model.SiteInfo object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen proxies skip this check and are copied like unmanaged objects, giving a new live
        // row.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy)object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm();
                // A proxy from a Realm on another thread is refused with an exception instead of
                // being read across threads.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Matching paths mean the object is already stored here, so it is returned as is
                // and no duplicate row is made.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache is keyed by the source object; a hit means this call already copied it, so the
        // earlier copy is returned.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.quarotor.branded.model.SiteInfo) cachedRealmObject;
        }

        // Reached for unmanaged objects, frozen proxies and live proxies from a Realm at another
        // path.
        return copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Creates one new row holding the source's thirteen values and returns a proxy for it; each
     * call that misses the cache adds a row.
     */
    public static com.quarotor.branded.model.SiteInfo copy(Realm realm, SiteInfoColumnInfo columnInfo, com.quarotor.branded.model.SiteInfo newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Checked again here, so callers that use copy directly still get one copy per source
        // object.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.quarotor.branded.model.SiteInfo) cachedRealmObject;
        }

        com_quarotor_branded_model_SiteInfoRealmProxyInterface realmObjectSource = (com_quarotor_branded_model_SiteInfoRealmProxyInterface) newObject;
        Table table = realm.getTable(com.quarotor.branded.model.SiteInfo.class);
        // The builder collects every value first and creates the row in one step, so the new row
        // starts complete rather than being filled field by field.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.siteTypeColKey, realmObjectSource.realmGet$siteType());
        builder.addString(columnInfo.marketColKey, realmObjectSource.realmGet$market());
        builder.addString(columnInfo.callSignColKey, realmObjectSource.realmGet$callSign());
        builder.addString(columnInfo.callLettersColKey, realmObjectSource.realmGet$callLetters());
        builder.addString(columnInfo.legalNameColKey, realmObjectSource.realmGet$legalName());
        builder.addString(columnInfo.genreColKey, realmObjectSource.realmGet$genre());
        builder.addString(columnInfo.OracleCoreTag_stateColKey, realmObjectSource.realmGet$OracleCoreTag_state());
        builder.addString(columnInfo.OracleCoreTag_sitetypeColKey, realmObjectSource.realmGet$OracleCoreTag_sitetype());
        builder.addString(columnInfo.zipColKey, realmObjectSource.realmGet$zip());
        builder.addString(columnInfo.gaIdColKey, realmObjectSource.realmGet$gaId());
        builder.addString(columnInfo.parselyEnabledColKey, realmObjectSource.realmGet$parselyEnabled());
        builder.addString(columnInfo.parselySiteIdOverrideColKey, realmObjectSource.realmGet$parselySiteIdOverride());
        builder.addString(columnInfo.activeDomainColKey, realmObjectSource.realmGet$activeDomain());

        // Only at this point does the row exist.
        UncheckedRow row = builder.createNewObject();
        com_quarotor_branded_model_SiteInfoRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        // Recording the copy before returning makes later references to the same source within
        // this operation reuse this row.
        cache.put(newObject, realmObjectCopy);

        return realmObjectCopy;
    }

    /**
     * Writes one object straight through native table calls without building a proxy, and returns
     * its object key; a live proxy already stored in this Realm path only has its existing key
     * returned.
     */
    public static long insert(Realm realm, com.quarotor.branded.model.SiteInfo object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = ((RealmObjectProxy) object);
            // Unlike copyOrUpdate, there is no thread check here; only a matching path is tested.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.quarotor.branded.model.SiteInfo.class);
        // The native table pointer is read once and reused for every column write below.
        long tableNativePtr = table.getNativePtr();
        SiteInfoColumnInfo columnInfo = (SiteInfoColumnInfo) realm.getSchema().getColumnInfo(com.quarotor.branded.model.SiteInfo.class);
        // The row is created before any value is written, and its key is what this method returns.
        long objKey = OsObject.createRow(table);
        // The key is cached before the fields are written, so a lookup made during the writes
        // already finds this object.
        cache.put(object, objKey);
        String realmGet$siteType = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$siteType();
        // A null value is skipped rather than written, so that column keeps whatever the new row
        // was created with; for an object whose zip is null, no zip write happens.
        if (realmGet$siteType != null) {
            // The final false is passed for the native isDefault argument, so this is stored as a
            // regular value.
            Table.nativeSetString(tableNativePtr, columnInfo.siteTypeColKey, objKey, realmGet$siteType, false);
        }
        String realmGet$market = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$market();
        if (realmGet$market != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.marketColKey, objKey, realmGet$market, false);
        }
        String realmGet$callSign = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$callSign();
        if (realmGet$callSign != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.callSignColKey, objKey, realmGet$callSign, false);
        }
        String realmGet$callLetters = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$callLetters();
        if (realmGet$callLetters != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.callLettersColKey, objKey, realmGet$callLetters, false);
        }
        String realmGet$legalName = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$legalName();
        if (realmGet$legalName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.legalNameColKey, objKey, realmGet$legalName, false);
        }
        String realmGet$genre = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$genre();
        if (realmGet$genre != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.genreColKey, objKey, realmGet$genre, false);
        }
        String realmGet$OracleCoreTag_state = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$OracleCoreTag_state();
        if (realmGet$OracleCoreTag_state != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, realmGet$OracleCoreTag_state, false);
        }
        String realmGet$OracleCoreTag_sitetype = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$OracleCoreTag_sitetype();
        if (realmGet$OracleCoreTag_sitetype != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, realmGet$OracleCoreTag_sitetype, false);
        }
        String realmGet$zip = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$zip();
        if (realmGet$zip != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.zipColKey, objKey, realmGet$zip, false);
        }
        String realmGet$gaId = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$gaId();
        if (realmGet$gaId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.gaIdColKey, objKey, realmGet$gaId, false);
        }
        String realmGet$parselyEnabled = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$parselyEnabled();
        if (realmGet$parselyEnabled != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, realmGet$parselyEnabled, false);
        }
        String realmGet$parselySiteIdOverride = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$parselySiteIdOverride();
        if (realmGet$parselySiteIdOverride != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, realmGet$parselySiteIdOverride, false);
        }
        String realmGet$activeDomain = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$activeDomain();
        if (realmGet$activeDomain != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.activeDomainColKey, objKey, realmGet$activeDomain, false);
        }
        return objKey;
    }

    /**
     * Bulk form of insert: reads the table, pointer and column info once, then handles each object
     * from the iterator in turn, filling the cache instead of returning keys.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.quarotor.branded.model.SiteInfo.class);
        long tableNativePtr = table.getNativePtr();
        SiteInfoColumnInfo columnInfo = (SiteInfoColumnInfo) realm.getSchema().getColumnInfo(com.quarotor.branded.model.SiteInfo.class);
        com.quarotor.branded.model.SiteInfo object = null;
        while (objects.hasNext()) {
            // Every element must be a SiteInfo; any other model in the iterator throws
            // ClassCastException here.
            object = (com.quarotor.branded.model.SiteInfo) objects.next();
            // An object already in the cache is skipped, so an object that appears twice in the
            // iterator, or was handled earlier in the operation, gets one row.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = ((RealmObjectProxy) object);
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A live proxy already stored at this path is recorded with its existing
                        // key and not written again.
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                // Any other object gets a fresh row, and its key is cached before the fields are
                // set.
                long objKey = OsObject.createRow(table);
                cache.put(object, objKey);
                String realmGet$siteType = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$siteType();
                // As in single insert, null values are not written.
                if (realmGet$siteType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.siteTypeColKey, objKey, realmGet$siteType, false);
                }
                String realmGet$market = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$market();
                if (realmGet$market != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.marketColKey, objKey, realmGet$market, false);
                }
                String realmGet$callSign = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$callSign();
                if (realmGet$callSign != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.callSignColKey, objKey, realmGet$callSign, false);
                }
                String realmGet$callLetters = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$callLetters();
                if (realmGet$callLetters != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.callLettersColKey, objKey, realmGet$callLetters, false);
                }
                String realmGet$legalName = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$legalName();
                if (realmGet$legalName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.legalNameColKey, objKey, realmGet$legalName, false);
                }
                String realmGet$genre = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$genre();
                if (realmGet$genre != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.genreColKey, objKey, realmGet$genre, false);
                }
                String realmGet$OracleCoreTag_state = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$OracleCoreTag_state();
                if (realmGet$OracleCoreTag_state != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, realmGet$OracleCoreTag_state, false);
                }
                String realmGet$OracleCoreTag_sitetype = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$OracleCoreTag_sitetype();
                if (realmGet$OracleCoreTag_sitetype != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, realmGet$OracleCoreTag_sitetype, false);
                }
                String realmGet$zip = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$zip();
                if (realmGet$zip != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.zipColKey, objKey, realmGet$zip, false);
                }
                String realmGet$gaId = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$gaId();
                if (realmGet$gaId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.gaIdColKey, objKey, realmGet$gaId, false);
                }
                String realmGet$parselyEnabled = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$parselyEnabled();
                if (realmGet$parselyEnabled != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, realmGet$parselyEnabled, false);
                }
                String realmGet$parselySiteIdOverride = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$parselySiteIdOverride();
                if (realmGet$parselySiteIdOverride != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, realmGet$parselySiteIdOverride, false);
                }
                String realmGet$activeDomain = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$activeDomain();
                if (realmGet$activeDomain != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.activeDomainColKey, objKey, realmGet$activeDomain, false);
                }
            }
        }
    }

    /**
     * Same steps as insert, except that a null value is written to its column as an explicit null
     * instead of being skipped; unmanaged objects and frozen proxies each still get a new row from
     * createRow, with no search for a matching existing row.
     */
    public static long insertOrUpdate(Realm realm, com.quarotor.branded.model.SiteInfo object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = ((RealmObjectProxy) object);
            // A live proxy already stored at this path returns its key without any write.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(com.quarotor.branded.model.SiteInfo.class);
        long tableNativePtr = table.getNativePtr();
        SiteInfoColumnInfo columnInfo = (SiteInfoColumnInfo) realm.getSchema().getColumnInfo(com.quarotor.branded.model.SiteInfo.class);
        // The key of this new row is cached and returned.
        long objKey = OsObject.createRow(table);
        cache.put(object, objKey);
        String realmGet$siteType = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$siteType();
        if (realmGet$siteType != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.siteTypeColKey, objKey, realmGet$siteType, false);
        } else {
            // Every column is written in this method, null included; for an object with siteType
            // null this call sets the siteType column to null rather than leaving it as created.
            Table.nativeSetNull(tableNativePtr, columnInfo.siteTypeColKey, objKey, false);
        }
        String realmGet$market = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$market();
        if (realmGet$market != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.marketColKey, objKey, realmGet$market, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.marketColKey, objKey, false);
        }
        String realmGet$callSign = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$callSign();
        if (realmGet$callSign != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.callSignColKey, objKey, realmGet$callSign, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.callSignColKey, objKey, false);
        }
        String realmGet$callLetters = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$callLetters();
        if (realmGet$callLetters != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.callLettersColKey, objKey, realmGet$callLetters, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.callLettersColKey, objKey, false);
        }
        String realmGet$legalName = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$legalName();
        if (realmGet$legalName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.legalNameColKey, objKey, realmGet$legalName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.legalNameColKey, objKey, false);
        }
        String realmGet$genre = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$genre();
        if (realmGet$genre != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.genreColKey, objKey, realmGet$genre, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.genreColKey, objKey, false);
        }
        String realmGet$OracleCoreTag_state = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$OracleCoreTag_state();
        if (realmGet$OracleCoreTag_state != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, realmGet$OracleCoreTag_state, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, false);
        }
        String realmGet$OracleCoreTag_sitetype = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$OracleCoreTag_sitetype();
        if (realmGet$OracleCoreTag_sitetype != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, realmGet$OracleCoreTag_sitetype, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, false);
        }
        String realmGet$zip = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$zip();
        if (realmGet$zip != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.zipColKey, objKey, realmGet$zip, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.zipColKey, objKey, false);
        }
        String realmGet$gaId = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$gaId();
        if (realmGet$gaId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.gaIdColKey, objKey, realmGet$gaId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.gaIdColKey, objKey, false);
        }
        String realmGet$parselyEnabled = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$parselyEnabled();
        if (realmGet$parselyEnabled != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, realmGet$parselyEnabled, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, false);
        }
        String realmGet$parselySiteIdOverride = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$parselySiteIdOverride();
        if (realmGet$parselySiteIdOverride != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, realmGet$parselySiteIdOverride, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, false);
        }
        String realmGet$activeDomain = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface) object).realmGet$activeDomain();
        if (realmGet$activeDomain != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.activeDomainColKey, objKey, realmGet$activeDomain, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.activeDomainColKey, objKey, false);
        }
        return objKey;
    }

    /**
     * Bulk insertOrUpdate: the same per-object rules, with table state read once and keys left in
     * the cache for the caller.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.quarotor.branded.model.SiteInfo.class);
        long tableNativePtr = table.getNativePtr();
        SiteInfoColumnInfo columnInfo = (SiteInfoColumnInfo) realm.getSchema().getColumnInfo(com.quarotor.branded.model.SiteInfo.class);
        com.quarotor.branded.model.SiteInfo object = null;
        while (objects.hasNext()) {
            object = (com.quarotor.branded.model.SiteInfo) objects.next();
            // Objects already in the cache are skipped, so repeated entries write once.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy proxy = ((RealmObjectProxy) object);
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A live proxy at the same path keeps its row, and only its key is
                        // recorded.
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                // A new row is created for every other object, even one with the same values as an
                // existing row.
                long objKey = OsObject.createRow(table);
                cache.put(object, objKey);
                String realmGet$siteType = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$siteType();
                if (realmGet$siteType != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.siteTypeColKey, objKey, realmGet$siteType, false);
                } else {
                    // Writes an explicit null when the source value is null, matching the
                    // single-object version.
                    Table.nativeSetNull(tableNativePtr, columnInfo.siteTypeColKey, objKey, false);
                }
                String realmGet$market = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$market();
                if (realmGet$market != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.marketColKey, objKey, realmGet$market, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.marketColKey, objKey, false);
                }
                String realmGet$callSign = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$callSign();
                if (realmGet$callSign != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.callSignColKey, objKey, realmGet$callSign, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.callSignColKey, objKey, false);
                }
                String realmGet$callLetters = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$callLetters();
                if (realmGet$callLetters != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.callLettersColKey, objKey, realmGet$callLetters, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.callLettersColKey, objKey, false);
                }
                String realmGet$legalName = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$legalName();
                if (realmGet$legalName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.legalNameColKey, objKey, realmGet$legalName, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.legalNameColKey, objKey, false);
                }
                String realmGet$genre = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$genre();
                if (realmGet$genre != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.genreColKey, objKey, realmGet$genre, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.genreColKey, objKey, false);
                }
                String realmGet$OracleCoreTag_state = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$OracleCoreTag_state();
                if (realmGet$OracleCoreTag_state != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, realmGet$OracleCoreTag_state, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.OracleCoreTag_stateColKey, objKey, false);
                }
                String realmGet$OracleCoreTag_sitetype = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$OracleCoreTag_sitetype();
                if (realmGet$OracleCoreTag_sitetype != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, realmGet$OracleCoreTag_sitetype, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.OracleCoreTag_sitetypeColKey, objKey, false);
                }
                String realmGet$zip = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$zip();
                if (realmGet$zip != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.zipColKey, objKey, realmGet$zip, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.zipColKey, objKey, false);
                }
                String realmGet$gaId = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$gaId();
                if (realmGet$gaId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.gaIdColKey, objKey, realmGet$gaId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.gaIdColKey, objKey, false);
                }
                String realmGet$parselyEnabled = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$parselyEnabled();
                if (realmGet$parselyEnabled != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, realmGet$parselyEnabled, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.parselyEnabledColKey, objKey, false);
                }
                String realmGet$parselySiteIdOverride = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$parselySiteIdOverride();
                if (realmGet$parselySiteIdOverride != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, realmGet$parselySiteIdOverride, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.parselySiteIdOverrideColKey, objKey, false);
                }
                String realmGet$activeDomain = ((com_quarotor_branded_model_SiteInfoRealmProxyInterface)object).realmGet$activeDomain();
                if (realmGet$activeDomain != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.activeDomainColKey, objKey, realmGet$activeDomain, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.activeDomainColKey, objKey, false);
                }
            }
        }
    }

    /**
     * Returns an unmanaged SiteInfo holding the row's current values; currentDepth and maxDepth
     * limit how deep copying goes, and the cache makes repeated visits reuse one copy.
     */
    public static com.quarotor.branded.model.SiteInfo createDetachedCopy(com.quarotor.branded.model.SiteInfo realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Past the depth limit or for a null input the result is null; with maxDepth 0 a call at
        // depth 0 copies, and one at depth 1 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache maps each managed object to its copy and the smallest depth at which it was
        // copied.
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        SiteInfo unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new com.quarotor.branded.model.SiteInfo();
            // The new copy is cached before its fields are set, so any later visit to the same
            // object finds it.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // A cached copy made at this depth or shallower is returned unchanged; a copy cached
            // at depth 2 and reached again at depth 1 falls through, is refilled and has its
            // recorded depth lowered to 1.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.quarotor.branded.model.SiteInfo) cachedObject.object;
            }
            unmanagedObject = (com.quarotor.branded.model.SiteInfo) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_quarotor_branded_model_SiteInfoRealmProxyInterface unmanagedCopy = (com_quarotor_branded_model_SiteInfoRealmProxyInterface) unmanagedObject;
        Realm objectRealm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // Deep copy of siteType
        unmanagedCopy.realmSet$siteType(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$siteType());
        // Deep copy of market
        unmanagedCopy.realmSet$market(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$market());
        // Deep copy of callSign
        unmanagedCopy.realmSet$callSign(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$callSign());
        // Deep copy of callLetters
        unmanagedCopy.realmSet$callLetters(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$callLetters());
        // Deep copy of legalName
        unmanagedCopy.realmSet$legalName(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$legalName());
        // Deep copy of genre
        unmanagedCopy.realmSet$genre(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$genre());
        // Deep copy of OracleCoreTag_state
        unmanagedCopy.realmSet$OracleCoreTag_state(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$OracleCoreTag_state());
        // Deep copy of OracleCoreTag_sitetype
        unmanagedCopy.realmSet$OracleCoreTag_sitetype(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$OracleCoreTag_sitetype());
        // Deep copy of zip
        unmanagedCopy.realmSet$zip(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$zip());
        // Deep copy of gaId
        unmanagedCopy.realmSet$gaId(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$gaId());
        // Deep copy of parselyEnabled
        unmanagedCopy.realmSet$parselyEnabled(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$parselyEnabled());
        // Deep copy of parselySiteIdOverride
        unmanagedCopy.realmSet$parselySiteIdOverride(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$parselySiteIdOverride());
        // Deep copy of activeDomain
        unmanagedCopy.realmSet$activeDomain(((com_quarotor_branded_model_SiteInfoRealmProxyInterface) realmObject).realmGet$activeDomain());
        // The copy is a plain object, so later changes to the row do not reach it, and changes to
        // it do not reach the row.
        return unmanagedObject;
    }

    /**
     * Lists all thirteen properties in schema order, or returns "Invalid object" if the proxy's
     * row can no longer be used.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Checked first because every getter below calls checkIfValid, which would throw on an
        // invalid object instead of letting toString return text.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // For siteType "a" and market "b" the text begins SiteInfo =
        // proxy[{siteType:a},{market:b}, and continues with one brace pair per property, separated
        // by commas and closed with ].
        StringBuilder stringBuilder = new StringBuilder("SiteInfo = proxy[");
        stringBuilder.append("{siteType:");
        stringBuilder.append(realmGet$siteType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{market:");
        stringBuilder.append(realmGet$market());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{callSign:");
        stringBuilder.append(realmGet$callSign());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{callLetters:");
        stringBuilder.append(realmGet$callLetters());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{legalName:");
        stringBuilder.append(realmGet$legalName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{genre:");
        stringBuilder.append(realmGet$genre());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{OracleCoreTag_state:");
        stringBuilder.append(realmGet$OracleCoreTag_state());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{OracleCoreTag_sitetype:");
        stringBuilder.append(realmGet$OracleCoreTag_sitetype());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{zip:");
        stringBuilder.append(realmGet$zip());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{gaId:");
        stringBuilder.append(realmGet$gaId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{parselyEnabled:");
        stringBuilder.append(realmGet$parselyEnabled());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{parselySiteIdOverride:");
        stringBuilder.append(realmGet$parselySiteIdOverride());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{activeDomain:");
        stringBuilder.append(realmGet$activeDomain());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the binding state to code that sees the object only as a RealmObjectProxy, such as
     * the copy and insert methods here.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the Realm path, table name and object key, so two proxies for the same row in the
     * same file hash alike even if they are separate instances.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        // The usual 17 and 31 mixing; a null path or table name contributes 0 rather than
        // throwing.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int by XORing its high and low halves; a key of 5
        // contributes 5, while a key of 4294967296 also folds to 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they are of the same class and point at the same row of the
     * same table in the same file, at the same frozen state and the same version.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an unmanaged SiteInfo never equals a proxy, even
        // with identical values.
        if (o == null || getClass() != o.getClass()) return false;

        com_quarotor_branded_model_SiteInfoRealmProxy aSiteInfo = (com_quarotor_branded_model_SiteInfoRealmProxy)o;

        final BaseRealm realm = proxyState.getRealm$realm();
        final BaseRealm otherRealm = aSiteInfo.proxyState.getRealm$realm();
        String path = realm.getPath();
        String otherPath = otherRealm.getPath();
        // Paths are compared null-aware; two null paths count as matching.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // A frozen and a live proxy for the same row are not equal.
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Proxies read at different versions differ even for the same row; these checks sit
        // outside hashCode, which only narrows equality and keeps equal objects hashing alike.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aSiteInfo.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The object key is compared last, after the cheaper checks that rule out other files and
        // tables.
        if (proxyState.getRow$realm().getObjectKey() != aSiteInfo.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

}
