/*
 * Keeps push alerts in the local Realm database and fills it from the Parse backend. Each Alert
 * row holds an alert's text, links and channel, plus local seen and deleted flags that the import
 * does not touch. downloadAndImportAlerts reads the enabled AlertChannel rows and fetches matching
 * active server alerts. It then adds the ones not already stored, matched on title and message, in
 * a single write transaction. The listener fires once the fetch callback ends, whether the fetch
 * succeeded or failed.
 */
package com.quarotor.branded.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class for alerts.
 */
@RealmClass
public class Alert extends RealmObject
{
    private String title;
    private String message;
    private String channel;
    private String url;
    @Required
    private String mediaUrl;
    private boolean deleted;
    private boolean seen;
    /**
     * Milliseconds since the epoch, taken from the server object's updatedAt during import.
     */
    private long date;
    @Required
    private String pushStatusId;


    /**
     * A new alert starts unseen and not deleted; Realm also needs this public no-argument
     * constructor.
     */
    public Alert()
    {
        setDeleted(false);
        setSeen(false);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getMediaUrl()
    {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl)
    {
        this.mediaUrl = mediaUrl;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public boolean isSeen()
    {
        return seen;
    }

    public void setSeen(boolean seen)
    {
        this.seen = seen;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public String getPushStatusId()
    {
        return pushStatusId;
    }

    public void setPushStatusId(String pushStatusId)
    {
        this.pushStatusId = pushStatusId;
    }

    public static void downloadAndImportAlerts(final OnAlertsDownloadCompleteListener listener)
    {
        ParseQuery<ParseObject> alertQuery = ParseQuery.getQuery("Alert");
        alertQuery.whereEqualTo("active", true);
        // Collects the names of locally enabled channels; a server alert qualifies when its
        // channelArray holds at least one of these names.
        ArrayList<String> selectedChannels = new ArrayList<>();
        RealmResults<AlertChannel> channels = Realm.getDefaultInstance().where(AlertChannel.class).equalTo("enabled", true).findAll();
        for(int i=0; i< channels.size(); i++)
        {
            selectedChannels.add(channels.get(i).getName());
        }
        alertQuery.whereContainedIn("channelArray", selectedChannels);
        // Newest updates come first, capped at 50, so older matching alerts beyond the cap are not
        // imported by this call.
        alertQuery.orderByDescending("updatedAt");
        alertQuery.setLimit(50);
        alertQuery.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> objects, ParseException e)
            {
                // If the query fails, nothing is written, but the listener below still fires.
                if(e == null)
                {
                    Realm realm = Realm.getDefaultInstance();
                    // All inserts share one transaction and are committed together; queries inside
                    // the loop also see alerts created earlier in the same batch.
                    realm.beginTransaction();
                    for(ParseObject object : objects)
                    {
                        // Server objects that lack a message or a title are skipped.
                        if(object.get("message") != null)
                        {
                            String message = object.getString("message");
                            if(object.get("title") != null)
                            {
                                String title = object.getString("title");
                                // Title plus message is the duplicate key, so a matching stored
                                // alert causes the server object to be ignored even if its url,
                                // channel or date changed. For example, two server alerts both
                                // titled Sale with message 50% off produce one row.
                                RealmResults<Alert> alerts = realm.where(Alert.class).equalTo("title", title).equalTo("message", message).findAll();
                                if(alerts.size() == 0)
                                {
                                    Alert alert = realm.createObject(Alert.class);
                                    alert.setTitle(title);
                                    alert.setMessage(message);
                                    // Optional fields are copied only when present on the server
                                    // object.
                                    if(object.get("channel") != null)
                                    {
                                        alert.setChannel(object.getString("channel"));
                                    }
                                    if(object.get("url") != null)
                                    {
                                        alert.setUrl(object.getString("url"));
                                    }
                                    if(object.get("mediaUrl") != null)
                                    {
                                        alert.setMediaUrl(object.getString("mediaUrl"));
                                    }
                                    if(object.get("pushStatusId") != null)
                                    {
                                        alert.setPushStatusId(object.getString("pushStatusId"));
                                    }
                                    alert.setDate(object.getUpdatedAt().getTime());
                                }
                            }
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }
                // Runs after both success and failure, so the callback alone does not tell the
                // caller which one happened.
                listener.onAlertsDownloadComplete();
            }
        });
    }
}
