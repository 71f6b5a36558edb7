/*
 * Keeps a local Realm copy of the alert channels stored in the Parse "AlertChannel" class and
 * subscribes the device to their push channels. downloadAndImportAlertChannels runs a background
 * query. On success it inserts or updates local rows, subscribes to every enabled channel plus
 * "AllDevices", deletes local rows whose name no remote object has, and refetches the current
 * installation. On a query error it only passes the exception to
 * Utility.handleInvalidParseSession.
 */
package com.quarotor.branded.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.quarotor.branded.helper.Utility;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class for alert channel
 */
@RealmClass
public class AlertChannel extends RealmObject
{
    /**
     * Realm rejects a null objectId, so rows that have no remote id yet hold an empty string, and
     * the download query looks for that to match them by name.
     */
    @Required
    private String objectId;
    private String name;
    private boolean defaultChannel;
    private boolean enabled;
    /**
     * Comes from the remote "order" value; a new row keeps 0 when the remote object has none.
     */
    private int order;


    /**
     * A new channel starts disabled and non-default; the download enables only inserted rows
     * flagged as default.
     */
    public AlertChannel()
    {
        setDefaultChannel(false);
        setEnabled(false);
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isDefaultChannel()
    {
        return defaultChannel;
    }

    public void setDefaultChannel(boolean defaultChannel)
    {
        this.defaultChannel = defaultChannel;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public static void downloadAndImportAlertChannels()
    {
        ParseQuery<ParseObject> channelQuery = ParseQuery.getQuery("AlertChannel");
        channelQuery.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> objects, ParseException e)
            {
                if(e == null)
                {
                    // Opened only on the success path and closed at the end of it.
                    Realm realm = Realm.getDefaultInstance();
                    ArrayList<String> defaultChannels = new ArrayList<>();
                    for(ParseObject object : objects)
                    {
                        // Remote objects without an id or a name are skipped entirely.
                        if(object.getObjectId() != null && object.get("name") != null)
                        {
                            String objectId = object.getObjectId();
                            String name = object.getString("name");
                            // Matches by remote id, or by name among rows with an empty objectId.
                            // For example, a local row named "Sports" with objectId "" is adopted
                            // by the remote "Sports" object instead of being duplicated.
                            RealmResults<AlertChannel> channels = realm.where(AlertChannel.class).equalTo("objectId", objectId).or().beginGroup().equalTo("name", name).equalTo("objectId", "").endGroup().findAll();
                            if(channels.size() == 0)
                            {
                                realm.beginTransaction();
                                AlertChannel channel = realm.createObject(AlertChannel.class);
                                channel.setObjectId(objectId);
                                channel.setName(name);
                                if(object.get("order") != null)
                                {
                                    channel.setOrder(object.getInt("order"));
                                }
                                if(object.get("default") != null)
                                {
                                    channel.setDefaultChannel(object.getBoolean("default"));
                                }
                                // Only newly inserted default channels are switched on; existing
                                // rows keep the user's enabled choice.
                                if(channel.isDefaultChannel())
                                {
                                    channel.setEnabled(true);
                                    name = name.replaceAll("[^A-Za-z0-9]", "");
                                    defaultChannels.add(name);
                                }
                                realm.commitTransaction();
                            }
                            else
                            {
                                // An existing row is updated only when both "order" and "default"
                                // are present; otherwise it stays as it is. The update also copies
                                // the remote id onto a row that was matched by name. It never
                                // touches enabled.
                                if(object.get("order") != null && object.get("default") != null)
                                {
                                    AlertChannel channel = channels.first();
                                    realm.beginTransaction();
                                    channel.setObjectId(objectId);
                                    channel.setName(name);
                                    channel.setOrder(object.getInt("order"));
                                    channel.setDefaultChannel(object.getBoolean("default"));
                                    realm.commitTransaction();
                                }
                            }
                        }
                    }
                    RealmResults<AlertChannel> allChannels = realm.where(AlertChannel.class).findAll();
                    ArrayList<String> subscribedChannels = new ArrayList<>();
                    for(int i = 0; i< allChannels.size(); i++)
                    {
                        AlertChannel channel = allChannels.get(i);
                        // Push channel names keep only ASCII letters and digits, so "Breaking
                        // News!" subscribes as "BreakingNews".
                        if(channel.isEnabled() && !channel.getName().isEmpty())
                        {
                            subscribedChannels.add(channel.getName().replaceAll("[^A-Za-z0-9]", ""));
                        }
                    }
                    // "AllDevices" is subscribed in every successful run, whatever channels are
                    // enabled.
                    subscribedChannels.add("AllDevices");
                    if(subscribedChannels.size() > 0)
                    {
                        System.out.println("subscribing to " + subscribedChannels);
                        for (int i = 0; i < subscribedChannels.size(); i++)
                        {
                            // Each subscription starts in the background and is not awaited.
                            ParsePush.subscribeInBackground(subscribedChannels.get(i));
                        }
                    }
                    // Subscriptions were made above, so a channel deleted below may already have
                    // been subscribed in this run.
                    RealmResults<AlertChannel> channels = realm.where(AlertChannel.class).findAll();
                    // Iterates backwards so that deleting the current row does not shift the rows
                    // still to be visited in the live results.
                    for(int i = channels.size() - 1; i >= 0; i-- )
                    {
                        AlertChannel channel = channels.get(i);
                        boolean found = false;
                        // Matches by name, not by id. A local row survives only if some remote
                        // object carries exactly its name.
                        for(ParseObject object : objects)
                        {
                            if(object.get("name") != null)
                            {
                                String name = object.getString("name");
                                if(channel.getName().equals(name))
                                {
                                    found = true;
                                }
                            }
                        }
                        if(!found)
                        {
                            realm.beginTransaction();
                            channel.deleteFromRealm();
                            realm.commitTransaction();
                        }
                    }
                    // Refetches the installation after the subscription calls have started.
                    if(ParseInstallation.getCurrentInstallation() != null)
                    {
                        ParseInstallation.getCurrentInstallation().fetchInBackground();
                    }
                    System.out.println(realm.where(AlertChannel.class).findAll());
                    realm.close();
                }
                else
                {
                    // On a query error no local rows are changed and no subscriptions are made.
                    Utility.handleInvalidParseSession(e);
                }
            }
        });

    }
}
