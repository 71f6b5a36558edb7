/*
 * Runs a chat screen where the user swaps text and photo messages with a show's DJ, keeping a
 * local Realm copy of the conversation and sending through Parse. The current show comes from
 * getShowName, which every load, save and send consults: a saved choice in shared preferences
 * wins, then a chat-enabled on-air show, then a general channel. An outgoing message goes to the
 * adapter, then Realm, then a Parse "ChatMessage" object. Incoming DJ messages are pulled from
 * Parse when the view is created, when the show changes and whenever a message broadcast arrives.
 * Photos are picked or shot, uploaded as a full file plus a rotated thumbnail, then sent like
 * text, while a shows dialog lists chat-enabled schedule entries that are refreshed from the
 * server when a timed cache runs out.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Author;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.ChatMessageInput;
import com.quarotor.branded.model.CustomIncomingImageMessageViewHolder;
import com.quarotor.branded.model.CustomIncomingTextMessageViewHolder;
import com.quarotor.branded.model.CustomMessageHolders;
import com.quarotor.branded.model.CustomOutcomingImageMessageViewHolder;
import com.quarotor.branded.model.CustomOutcomingTextMessageViewHolder;
import com.quarotor.branded.model.Message;
import com.quarotor.branded.model.MessageHistory;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnAirSchedule;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Realm instance, opened in onAttach and closed in onDestroy. Every Realm query and
 * transaction in the class uses it, including those inside network callbacks, which mostly check
 * isAdded before touching the view.
 */
public class ChatFragment extends Fragment {

    private View parentView;
    /**
     * Which picker selectMedia opens. It is kept in selectedSource so that a permission grant can
     * rerun selectMedia for the same choice.
     */
    private enum Source {
        LIBRARY,
        CAMERA
    }
    private SharedPreferences prefs;
    /**
     * Set once the deep-link show name from the arguments has been applied. Later view recreations
     * of the same fragment instance then ignore those arguments and clear the saved show instead.
     */
    private boolean argumentsRead = false;

    /**
     * Uri of the image being uploaded. For the camera it is set before the capture activity starts
     * and read after it returns; for the library it comes from the result intent.
     */
    private Uri mMediaUri;
    /**
     * Channel used when no show is saved and no chat-enabled show is on air; it is also the first
     * row in the shows dialog.
     */
    private static final String defaultShowName = "General Message";
    /**
     * Preference key for the user's chosen show. When it is absent, getShowName falls back to the
     * on-air show or the default.
     */
    private static final String showNameKey = "chatShowName";
    /**
     * Preference key holding the epoch-millisecond time of the last shows download attempt,
     * compared with contentCacheTimeInSeconds in loadShowData.
     */
    private static final String showNameCacheKey = "chatShowNameCacheTime";

    private MessagesListAdapter<Message> adapter;
    /**
     * Adapter sender id. ChatKit draws messages whose author id equals it as outgoing, so the
     * user's messages use it and DJ messages use djSenderId to appear as incoming.
     */
    private static final String senderId = "me";
    private static final String djSenderId = "dj";

    private TextView showNameTextView;
    /**
     * Chat-enabled schedule rows sorted by name, queried again in loadShowData and displayShows.
     */
    private RealmResults<OnAirSchedule> onAirSchedule;
    /**
     * Maximum age, in seconds, of downloaded show data before the shows button triggers another
     * download.
     */
    private int contentCacheTimeInSeconds = 150;
    /**
     * Dialog rows, rebuilt by loadShowData with the default channel first; displayShows then
     * appends schedule names, so indexes here match the dialog's item indexes.
     */
    private List<String> shows = new ArrayList<>();
    private String selectedShow;

    private static final String analyticsScreenClass = "Chat Screen";
    /**
     * Request codes for the picker and capture activities, matched in onActivityResult.
     */
    private static final int CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE = 1889;
    private static final int TAKE_IMAGE_ACTIVITY_REQUEST_CODE = 1890;
    /**
     * Permission request codes, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 6;
    private static final int REQUEST_EXTERNAL_STORAGE = 7;
    public static final String linkRegex = "([a-zA-Z0-9]+)://([a-zA-Z0-9./]+)";
    /**
     * Upper bound, in megabytes, on the size of the original image, checked in uploadMedia.
     */
    private static final double FILE_SIZE_LIMIT = 20; //mb
    private Source selectedSource;
    /**
     * Loading dialog shown during a shows download; it is created at the end of onCreateView.
     */
    private Dialog progress_spinner;

    private Realm realm;

    private MessagesList messagesList;
    private ChatMessageInput messageInput;
    private MessageNotificationReceiver messageReceiver;
    /**
     * Static, so it can be reached without the fragment instance; it is replaced each time the
     * view is created.
     */
    public static CustomMessageHolders holdersConfig;

    /**
     * Number of newest stored messages displayed. It doubles on each load-more while more stored
     * messages exist.
     */
    private int messageCountDisplayLimit = 10;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Opened here and closed in onDestroy; onCreateView and every helper rely on it already
        // being open.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_chat, container, false);

        // Same preferences file that loadShowData opens again, so both see the same show and cache
        // keys.
        prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

        messagesList = parentView.findViewById(R.id.messagesList);
        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                // A null URL, such as the avatar of the user's own Author, loads nothing.
                if(url != null) {

                    // Remote thumbnails load through Glide, sized to a 240dp square and
                    // center-cropped. The timeout is parsed as an integer from a string resource,
                    // so that resource must hold digits.
                    if(url.startsWith("http")) {
                        //node thumbs, rendered images
                        Glide.with(getActivity())
                                .setDefaultRequestOptions(new RequestOptions().timeout(Integer.parseInt(getString(R.string.default_image_cache))))
                                .load(url)
                                .apply(new RequestOptions().override(Utility.pixelsFromDP(getActivity(), 240), Utility.pixelsFromDP(getActivity(), 240)).centerCrop())
                                .into(imageView);

                    } else {
                        // Any other non-null value, such as the "logo" avatar given to DJ authors,
                        // shows the launcher icon.
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher_adaptive));
                    }
                }
            }
        };

        // Custom holders replace ChatKit's defaults for both directions and for both text and
        // image messages. The cast requires the hosting activity to be a MainActivity.
        holdersConfig = new CustomMessageHolders((MainActivity) getActivity());
        holdersConfig.setOutcomingTextHolder(CustomOutcomingTextMessageViewHolder.class);
        holdersConfig.setOutcomingImageHolder(CustomOutcomingImageMessageViewHolder.class);
        holdersConfig.setIncomingTextHolder(CustomIncomingTextMessageViewHolder.class);
        holdersConfig.setIncomingImageHolder(CustomIncomingImageMessageViewHolder.class);

        adapter = new MessagesListAdapter<>(senderId, holdersConfig, imageLoader);
        adapter.setLoadMoreListener(new MessagesListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Counts every stored message for the current show; only when that count exceeds
                // the limit is the limit doubled and the list rebuilt. With 25 stored, 10 becomes
                // 20 and 20 are shown, then 20 becomes 40 and all 25 are shown, and after that
                // load-more does nothing.
                int messageCount = realm.where(MessageHistory.class).equalTo("showName", getShowName()).sort("date", Sort.DESCENDING).findAll().size();
                if(messageCount > messageCountDisplayLimit) {
                    messageCountDisplayLimit += messageCountDisplayLimit;
                    displayMessageHistory();
                }
            }
        });
        messagesList.setAdapter(adapter);

        //chat input
        messageInput = parentView.findViewById(R.id.input);
        messageInput.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                ParseUser user = ParseUser.getCurrentUser();
                // The author name is the Parse user's nickname when present, otherwise empty.
                String authorName = "";
                if (user != null && user.has("nickname")) {
                    authorName = user.getString("nickname");
                }
                Author author = new Author(senderId, authorName, null);
                Message message = new Message(input.toString(), author, new Date(), null);
                // The message is shown first, then stored in Realm under the current show, then
                // sent to Parse. The local copy stays even if sending later fails or is refused
                // for a missing installation.
                adapter.addToStart(message, true);
                saveMessage(input.toString(), true, new Date(), null, null);
                sendMessage(input.toString(), null, null);
                // Returning true tells ChatKit the input was accepted, which clears the field.
                return true;
            }
        });
        messageInput.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                chooseMediaSource();
            }
        });

        // The send button is hidden by full transparency, and the input gets 10dp of padding on
        // every side.
        messageInput.getButton().setAlpha(0.0f);
        messageInput.getInputEditText().setPadding(
                Utility.pixelsFromDP(getActivity(), 10),
                Utility.pixelsFromDP(getActivity(), 10),
                Utility.pixelsFromDP(getActivity(), 10),
                Utility.pixelsFromDP(getActivity(), 10));


        int attachmentButtonColor = ContextCompat.getColor(getActivity(), R.color.navbar_text_color);

        messageInput.getAttachmentButton().setColorFilter(attachmentButtonColor);

        // Deep-link arguments apply only on the first view creation of this fragment instance; in
        // every other case the saved show is removed, so the screen opens on the on-air or default
        // channel. This must run before displayMessageHistory and checkForNewMessages, which both
        // read the show through getShowName.
        Bundle args = getArguments();
        if(args != null && args.containsKey("deepLinkShowName") && !argumentsRead) {
            argumentsRead = true;
            String deepLinkShowName = args.getString("deepLinkShowName");
            System.out.println("DEEP LINK TO SHOW NAME: " + deepLinkShowName);
            if(deepLinkShowName != null) {
                // saveShow also logs a channel-selection analytics event.
                saveShow(deepLinkShowName);
            }
        } else {
            //reset to default
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(showNameKey);
            editor.apply();
        }

        displayMessageHistory();
        checkForNewMessages();

        // Broadcasts with this action trigger a fetch of unseen DJ messages. The receiver is
        // registered as not exported, so only this app's own broadcasts reach it, and it is
        // unregistered in onDestroyView.
        IntentFilter messageFilter = new IntentFilter("com.quarotor.intent.action.MESSAGE_RECEIVED");
        messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        messageReceiver = new MessageNotificationReceiver();
        ContextCompat.registerReceiver(getActivity(), messageReceiver, messageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // When the app's notifications are turned off, a dialog offers to open the app's settings
        // page.
        if(!NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
            showPushError();
        }

        // Assigned before displayShowName runs below, which writes into it.
        showNameTextView = parentView.findViewById(R.id.showNameTextView);

        final Button showsButton = parentView.findViewById(R.id.showsButton);
        showsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadShowData();
            }
        });

        displayShowName();

        // Created last; downloadShows, which is reached only from the shows button, depends on it.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Application-wide flag, set true while this screen is resumed and cleared in onPause.
        BrandedApplication.getContext().setOnChatScreen(true);
        ((MainActivity) getActivity()).changeTitle("Send Message");
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.COMMUNICATION, analyticsScreenClass, null, null, null, getActivity());

        // Refreshed on each resume so the label follows the current preference.
        displayShowName();
        ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        BrandedApplication.getContext().setOnChatScreen(false);
    }

    private void displayShowName() {
        // The label gets the destination prefix and is upper-cased; a show named "Drive Time"
        // reads "SEND TO: DRIVE TIME".
        String showName = "SEND TO: " + getShowName();
        showNameTextView.setText(showName.toUpperCase());
    }

    /**
     * Resolves the current show in three steps. A saved choice in preferences wins, checked by key
     * presence only. Otherwise the first OnAir row's name is used if that row allows app chat, and
     * otherwise the default channel. Message history, sends, queries and analytics all key on this
     * value, so changing the preference switches the whole conversation.
     */
    private String getShowName() {
        String showName;
        if(prefs.contains(showNameKey)) {
            showName = prefs.getString(showNameKey, "");
        } else {
            RealmResults<OnAir> onAir = realm.where(OnAir.class).findAll();
            if(onAir != null && onAir.size() > 0 && onAir.first().isEnableAppChat()) {
                showName = onAir.first().getName();
            } else {
                showName = defaultShowName;
            }
        }
        return showName;
    }

    /**
     * apply updates the in-memory preferences at once, so the getShowName call below already
     * returns the new name. The name is cut to 97 characters for the analytics parameter.
     */
    private void saveShow(String showName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(showNameKey, showName);
        editor.apply();

        Bundle bundle = new Bundle();
        bundle.putString("action", "channel selection");
        bundle.putString("chat_channel", Utility.truncate(getShowName(), 97));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("live_chat", bundle);
    }

    /**
     * Prepares the shows dialog. It picks the row to pre-check, resets the rows to the default
     * channel, then either shows stored schedule rows or downloads fresh ones. When offline, the
     * dialog opens straight away from whatever Realm holds.
     */
    private void loadShowData() {
        //check cache time otherwise pull data

        onAirSchedule = realm.where(OnAirSchedule.class).equalTo("enableAppChat", true).sort("name").findAll();

        if(prefs.contains(showNameKey)) {
            selectedShow = prefs.getString(showNameKey, "");
        } else {
            //set selection to onair if there is one
            RealmResults<OnAir> onAir = realm.where(OnAir.class).findAll();
            if(onAir != null && onAir.size() > 0) {
                selectedShow = onAir.first().getName();
            } else {
                selectedShow = defaultShowName;
            }
        }

        shows = new ArrayList<>();
        shows.add(defaultShowName);

        if(!Utility.isOnline(getActivity())) {
            displayShows();
            return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if(prefs.contains(showNameCacheKey)) {

            Date cachedTime = new Date(prefs.getLong(showNameCacheKey, 0));
            Date now = new Date();
            // Absolute age in whole seconds. If the last attempt was 200 seconds ago, 200 exceeds
            // 150 and shows are downloaded again. At 100 seconds the stored rows are shown, unless
            // there are no chat-enabled rows, which also forces a download.
            long difference = Math.abs(cachedTime.getTime() - now.getTime()) / 1000;

            if(difference > contentCacheTimeInSeconds || onAirSchedule.size() == 0) {
                //cached time has expired, so redownload data

                //Update the cache time so that  cache is updated
                SharedPreferences.Editor editor = prefs.edit();
                // The time is written before the request, so it marks the attempt rather than a
                // success; commit writes synchronously.
                editor.putLong(showNameCacheKey, new Date().getTime());
                editor.commit();

                //delete on air schedule shows and reload network resources for them
                downloadShows();

            } else {
                //not expired
                displayShows();
            }
        } else {
            //its not in cache at all

            //Update the cache time so that  cache is updated
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(showNameCacheKey, new Date().getTime());
            editor.commit();

            downloadShows();
        }
    }

    /**
     * Fetches the day's shows and replaces every OnAirSchedule row with the response's entries.
     * CarbonHelper then updates on-air data from the same response, and the dialog opens. The
     * spinner stays up until a response or error arrives.
     */
    private void downloadShows() {
        progress_spinner.show();

        String url = Utility.buildBaseUrl(getActivity()) + "/shows/";
        BrandedJsonObjectRequest carbonOnAirRequest = new BrandedJsonObjectRequest(getActivity(),
                Request.Method.GET,
                url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // A response that arrives after the fragment is detached is dropped before it
                // touches Realm or the dialog.
                if (!isAdded()) {
                    return;
                }

                progress_spinner.dismiss();

                try {

                    // Expected shape: widgets, then "carbonwidget/showsForTheDay-1", then data, an
                    // array of keys each looked up in dataDetails. A missing level skips the
                    // rebuild but still reaches parseOnAirInfo and displayShows.
                    if(response.has("widgets")) {
                        JSONObject widgets = response.getJSONObject("widgets");

                        if(widgets.has("carbonwidget/showsForTheDay-1")) {
                            JSONObject widget = widgets.getJSONObject("carbonwidget/showsForTheDay-1");

                            if(widget.has("data")) {
                                JSONArray data = widget.getJSONArray("data");

                                // All schedule rows are deleted in their own transaction as soon
                                // as a data array exists, so keys without details leave the
                                // schedule shorter rather than stale.
                                realm.beginTransaction();
                                RealmResults<OnAirSchedule> results = realm.where(OnAirSchedule.class).findAll();
                                results.deleteAllFromRealm();
                                realm.commitTransaction();

                            for(int i = 0; i < data.length(); i++) {
                                String key = data.getString(i);

                                if(widget.has("dataDetails")) {
                                    JSONObject dataDetails = widget.getJSONObject("dataDetails");

                                        if(dataDetails.has(key)) {
                                            JSONObject show = dataDetails.getJSONObject(key);

                                            // One transaction per show; fields absent from the
                                            // JSON stay at the new object's defaults.
                                            realm.beginTransaction();
                                            OnAirSchedule newOnAir = realm.createObject(OnAirSchedule.class);

                                            if(show.has("title")) {
                                                newOnAir.setName(show.getString("title"));
                                            }

                                            if(show.has("startTime")) {
                                                newOnAir.setTime(show.getString("startTime"));
                                            }

                                            if(show.has("thumbnail")) {
                                                String thumbnail = CarbonHelper.parseCarbonURL(show.getString("thumbnail"), getActivity());
                                                newOnAir.setThumbnail(thumbnail);
                                            }

                                            if(show.has("url")) {
                                                newOnAir.setUrl(show.getString("url"));
                                            }

                                            // Only the string "1" turns these flags on; any other
                                            // value leaves them as created.
                                            if(show.has("enableAppChat")) {
                                                if(show.getString("enableAppChat").equals("1")) {
                                                    newOnAir.setEnableAppChat(true);
                                                }
                                            }

                                            if(show.has("disableAppChatAutoreply")) {
                                                if(show.getString("disableAppChatAutoreply").equals("1")) {
                                                    newOnAir.setDisableAppChatAutoreply(true);
                                                }
                                            }

                                            realm.commitTransaction();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Runs whether or not the shows block was found. A JSONException anywhere is
                    // only printed, and the dialog is not shown then.
                    CarbonHelper.parseOnAirInfo(response, realm);
                    displayShows();

                } catch (JSONException e) {
                    System.out.println(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is not shown. The cache time was already stamped, so
                // another press within 150 seconds shows stored rows unless none are chat-enabled.
                VolleyLog.e("Error: ", error.getMessage());

                if(isAdded()) {
                    progress_spinner.dismiss();
                }
            }
        });
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(carbonOnAirRequest);
    }

    /**
     * Appends chat-enabled schedule names after the default channel, labels the on-air entry and
     * opens a single-choice dialog. shows must first have been reset by loadShowData, or names
     * would be appended twice.
     */
    private void displayShows() {
        onAirSchedule = realm.where(OnAirSchedule.class).equalTo("enableAppChat", true).sort("name").findAll();

        for(int i = 0; i < onAirSchedule.size(); i++) {
            OnAirSchedule show = onAirSchedule.get(i);
            shows.add(show.getName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String titleText = getString(R.string.select_show);
        // A boolean resource chooses between the two title strings.
        boolean isNationApp = getResources().getBoolean(R.bool.national_app);
        if(isNationApp) {
            titleText = getString(R.string.select_chat);
        }
        builder.setTitle(titleText);

        final String[] selectionItems = new String[shows.size()];
        String[] finalStrings = shows.toArray(selectionItems);

        // Only the first matching row gets " (ON AIR)", so "Drive Time" becomes "Drive Time (ON
        // AIR)". This changes the displayed array only, not shows.
        RealmResults<OnAir> onAir = realm.where(OnAir.class).findAll();
        if(onAir != null && onAir.size() > 0) {
            OnAir show = onAir.first();
            for (int i = 0; i < finalStrings.length; i++) {
                if (finalStrings[i].equals(show.getName())) {
                    finalStrings[i] = finalStrings[i] + " (ON AIR)";
                    break;
                }
            }
        }

        int checkedItem[] = new int[1];
        // indexOf returns -1 when the selected show is not among the rows, and a checked item of
        // -1 leaves nothing pre-checked.
        checkedItem[0] = shows.indexOf(selectedShow); // selected item

        builder.setSingleChoiceItems(finalStrings, checkedItem[0], new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println(finalStrings[which]);
                checkedItem[0] = which;

                // Names are rebuilt from shows so the saved show has no " (ON AIR)" suffix. The
                // dialog index maps directly because both arrays come from the same list.
                String[] selectionItems = new String[shows.size()];
                String[] finalStrings = shows.toArray(selectionItems);
                saveShow(finalStrings[checkedItem[0]]);

                // History and pending DJ messages are reloaded for the newly saved show before the
                // label changes.
                displayMessageHistory();
                checkForNewMessages();

                displayShowName();

                dialog.cancel();
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes every stored message across all shows and empties the list.
     */
    private void clearMessageHistory() {
        RealmResults<MessageHistory> results = realm.where(MessageHistory.class).findAll();
        realm.beginTransaction();
        results.deleteAllFromRealm();
        realm.commitTransaction();
        adapter.clear();
    }

    /**
     * Rebuilds the list from Realm: it clears the adapter, takes the newest messages for the
     * current show up to messageCountDisplayLimit and appends them. A non-empty thumbnail URL
     * marks an image, which is shown without text. With 3 stored messages and a limit of 10, the
     * limit drops to 3.
     */
    private void displayMessageHistory() {

        System.out.println("loading a max of " + messageCountDisplayLimit + " messages");

        adapter.clear();

        RealmResults<MessageHistory> results = realm.where(MessageHistory.class).equalTo("showName", getShowName()).sort("date", Sort.DESCENDING).findAll();

        System.out.println("total messages: " + results.size());

        int limit = messageCountDisplayLimit;
        if(results.size() < messageCountDisplayLimit) {
            limit = results.size();
        }

        List<Message> messages = new ArrayList<>();

        for(int i = 0; i < limit; i++) {
            MessageHistory history = results.get(i);

            ParseUser user = ParseUser.getCurrentUser();
            String authorName = "";
            if (user != null && user.has("nickname")) {
                authorName = user.getString("nickname");
            }

            // Stored messages are credited to the current Parse user's nickname, or to a "DJ"
            // author whose "logo" avatar makes the image loader show the launcher icon.
            Author author = new Author(senderId, authorName, null);
            if (!history.isFromMe()) {
                author = new Author(djSenderId, "DJ", "logo");
            }

            if(history.getMediaThumbnailURL() != null && !history.getMediaThumbnailURL().isEmpty()) {
                Message.Image image = new Message.Image(history.getMediaThumbnailURL());
                Message message = new Message(null, author, history.getDate(), image);

                messages.add(message);
            } else {
                Message message = new Message(history.getMessage(), author, history.getDate(), null);
                messages.add(message);
            }
        }

        // The list is already newest-first, so it is passed with reverse set to false.
        adapter.addToEnd(messages, false);
    }

    /**
     * Fetches unseen DJ messages for the current show, oldest first, then marks each seen on the
     * server, stores it in Realm and shows it. Without a signed-in user that has an object id, the
     * query is not narrowed by user.
     */
    private void checkForNewMessages() {
        //refresh all
        System.out.println("checking for new messages...");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessage");
        query.whereEqualTo("fromDJ", true);

        ParseUser user = ParseUser.getCurrentUser();
        if(user != null && user.getObjectId() != null) {
            query.whereEqualTo("userObjectId", user.getObjectId());
        }

        query.whereEqualTo("seen", false);
        query.whereEqualTo("showName", getShowName());
        query.orderByAscending("createdAt");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> messages, com.parse.ParseException e) {

                // Errors and results that arrive after detaching are ignored, and nothing is
                // retried.
                if (e == null && isAdded()) {
                    for(ParseObject message : messages) {
                        // Marked seen before conversion, so a message that matches neither branch
                        // below is still marked and will not be fetched again.
                        message.put("seen", true);
                        message.saveInBackground();

                        Author author = new Author(djSenderId, "DJ", "logo");

                        // A message counts as an image when both mediaURL and mediaThumbnailURL
                        // are non-empty and it has a creation time; otherwise it counts as text
                        // when a message string and a creation time exist.
                        if(message.getString("mediaURL") != null && !message.getString("mediaURL").isEmpty() && message.getString("mediaThumbnailURL") != null && !message.getString("mediaThumbnailURL").isEmpty() && message.getCreatedAt() != null) {
                            //convert to chat message
                            String mediaURL = message.getString("mediaURL");
                            String mediaThumbnailURL = message.getString("mediaThumbnailURL");
                            saveMessage(null, false, message.getCreatedAt(), mediaURL, mediaThumbnailURL);
                            Message.Image image = new Message.Image(mediaThumbnailURL);
                            Message chatMessage = new Message(null, author, message.getCreatedAt(), image);

                            // Iterating oldest first with addToStart leaves the newest message at
                            // the start of the list.
                            adapter.addToStart(chatMessage, true);
                        } else if(message.getString("message") != null && message.getCreatedAt() != null) {

                            //convert to chat message
                            String msg = message.getString("message");
                            saveMessage(msg, false, message.getCreatedAt(), null, null);
                            Message chatMessage = new Message(msg, author, message.getCreatedAt(), null);

                            adapter.addToStart(chatMessage, true);
                        }

                        // One analytics event is logged per fetched message.
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "message seen");
                        bundle.putString("chat_channel", Utility.truncate(getShowName(), 97));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("live_chat", bundle);
                    }
                }
            }
        });
    }

    /**
     * Stores one message in its own transaction, tagged with the current show so
     * displayMessageHistory can filter by it. Null content or URLs leave those fields unset, which
     * is how image and text messages are told apart later.
     */
    private void saveMessage(String content, boolean fromMe, Date date, String mediaURL, String mediaThumbnailURL) {
        realm.beginTransaction();
        MessageHistory newMessage = realm.createObject(MessageHistory.class);
        if(content != null) {
            newMessage.setMessage(content);
        }
        newMessage.setFromMe(fromMe);
        newMessage.setDate(date);

        if(mediaURL != null) {
            newMessage.setMediaURL(mediaURL);
        }

        if(mediaThumbnailURL != null) {
            newMessage.setMediaThumbnailURL(mediaThumbnailURL);
        }

        newMessage.setShowName(getShowName());
        realm.commitTransaction();
        System.out.println(realm.where(MessageHistory.class).findAll());
    }

    /**
     * Requires a saved Parse installation. Without its object id, a save of the installation is
     * started, an error dialog is shown and nothing is sent. Otherwise a ChatMessage is built with
     * the user, installation, media URLs and show, given on-air and auto-reply flags, and saved in
     * the background.
     */
    private void sendMessage(String content, String mediaURL, String mediaThumbnailURL) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        if(installation == null || installation.getObjectId() == null) {

            if (ParseInstallation.getCurrentInstallation() != null) {
                ParseInstallation.getCurrentInstallation().saveInBackground();
            }

            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(getString(R.string.chat_message_error));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK", (dialog, which) -> {
                dialog.dismiss();
            });

            alertDialog.show();
            return;
        }

        ParseObject message = new ParseObject("ChatMessage");

        if(content != null) {
            message.put("message", content);
        }

        message.put("fromDJ", false);

        ParseUser user = ParseUser.getCurrentUser();
        if(user != null) {
            message.put("user", user);

            if(user.getObjectId() != null) {
                message.put("userObjectId", user.getObjectId());
            }
        }

        message.put("installationObjectId", installation.getObjectId());
        message.put("seen", false);

        if(mediaURL != null) {
            message.put("mediaURL", mediaURL);
        }

        if(mediaThumbnailURL != null) {
            message.put("mediaThumbnailURL", mediaThumbnailURL);
        }

        message.put("showName", getShowName());

        RealmResults<OnAir> onAir = realm.where(OnAir.class).findAll();
        boolean autoReplyDisabled = false;
        boolean isOnAir = false;

        // isOnAir holds only when the first OnAir row's name equals the current show, and that
        // row's auto-reply flag is then used. Otherwise the flag comes from the schedule row of
        // the same name, and stays false when there is none.
        if(onAir != null && onAir.size() > 0) {
            OnAir show = onAir.first();

            if(show.getName().equals(getShowName())) {
                isOnAir = true;
                autoReplyDisabled = show.isDisableAppChatAutoreply();
            }
        }

        message.put("isOnAir", isOnAir);

        if(!isOnAir) {
            OnAirSchedule schedule = realm.where(OnAirSchedule.class).equalTo("name", getShowName()).findFirst();
            if(schedule != null) {
                autoReplyDisabled = schedule.isDisableAppChatAutoreply();
            }
        }

        message.put("disableAutoReply", autoReplyDisabled);

        // Saving is asynchronous. A failure shows an alert only if the fragment is still attached,
        // and the analytics event below is logged before the outcome is known.
        message.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null && isAdded()) {
                    showAlert("Unable to send message");
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("action", "message sent");
        bundle.putString("chat_channel", Utility.truncate(getShowName(), 97));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("live_chat", bundle);
    }

    /**
     * Index 0 opens the library and index 1 the camera. selectedSource is set before selectMedia,
     * which reads it.
     */
    private void chooseMediaSource() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setItems(new CharSequence[]
                        {getResources().getString(R.string.submit_media_library), getResources().getString(R.string.submit_media_camera_photo), "Cancel"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                selectedSource = ChatFragment.Source.LIBRARY;
                                selectMedia();
                                break;

                            case 1:
                                dialog.dismiss();
                                selectedSource = ChatFragment.Source.CAMERA;
                                selectMedia();
                                break;

                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Library: a chooser over GET_CONTENT for images, with an ACTION_PICK on the media store
     * offered as an extra option. Camera: needs the camera permission, a camera feature and an
     * activity for image capture. Without the permission it requests it, and
     * onRequestPermissionsResult calls back here.
     */
    private void selectMedia() {
        if(selectedSource == Source.LIBRARY) {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            Intent pick_photo = Intent.createChooser(galleryIntent, "Select Photo");
            pick_photo.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});

            startActivityForResult(pick_photo, CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE);
        } else if(selectedSource == Source.CAMERA) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                PackageManager packageManager = getActivity().getPackageManager();
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                        File photo = null;
                        try {
                            if(isAdded()) {
                                // Only the temporary file's path is kept: the file is deleted
                                // right after creation, and its location goes to the camera as a
                                // FileProvider content Uri.
                                photo = Utility.createTemporaryFile(getActivity(), "photo", ".jpg");
                                photo.delete();
                            }
                        } catch(Exception e) {
                            Toast.makeText(getActivity(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                        }

                        if (photo == null) {
                            return;
                        }

                        // The authority is the app package name plus a fixed suffix; FileProvider
                        // only resolves it if a provider with that authority is declared for the
                        // app.
                        mMediaUri = FileProvider.getUriForFile(getActivity(),
                                getActivity().getApplicationContext().getPackageName() +
                                        ".my.package.name.provider", photo);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri);

                        // Grants the capture activity read access to the Uri.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(takePictureIntent, TAKE_IMAGE_ACTIVITY_REQUEST_CODE);

                    } else {
                        Toast.makeText(getActivity(), "Unable to access the camera", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "No camera available", Toast.LENGTH_LONG).show();
                }

            } else {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Reads the chosen image fully into memory and builds a 360-sized JPEG thumbnail, rotated
     * according to the EXIF orientation. It then checks the original's size and uploads the
     * original, then the thumbnail. Only when both have URLs is the message stored, sent and
     * shown. mMediaUri must already be set.
     */
    private void uploadMedia() { // image
        ParseUser user = ParseUser.getCurrentUser();
        String authorString = "";
        if(user != null && user.getObjectId() != null) {
            authorString = user.getObjectId();
        }

        try {
            InputStream stream = getActivity().getContentResolver().openInputStream(mMediaUri);
            if(stream != null) {

                byte[] imageData = getBytes(stream);

                // Only the three rotation tags map to angles; normal, flipped and unknown
                // orientations stay at 0.
                int rotate = 0;
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(imageData));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }

                // Orientation is read from the original bytes because a decoded Bitmap carries no
                // EXIF data. The rotation is applied to the thumbnail only, and the original bytes
                // upload unchanged.
                Bitmap image = Utility.getBitmapFromReturnedImage(mMediaUri, 360, 360, getActivity());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                image = rotateBitmap(image, rotate);

                // The thumbnail is encoded as JPEG at quality 80.
                image.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                byte[] imageDataThumb = baos.toByteArray();
                // Recycled once compressed, since only the bytes are needed from here on.
                image.recycle();

                final String finalName = authorString;

                final ParseFile finalFile = new ParseFile(authorString + ".png", imageData);
                final ParseFile finalThumbnailFile = new ParseFile(authorString + ".jpg", imageDataThumb);

                // Bytes are divided by 1048576 per megabyte: a 25,165,824-byte image is 24.0 MB,
                // over the 20 MB limit, so an alert is shown and nothing uploads. The thumbnail
                // has already been built by this point.
                double fileSizeInMB = imageData.length / 1048576.0;

                if(fileSizeInMB > FILE_SIZE_LIMIT) {
                    showAlert(getString(R.string.submit_media_size_limit_exceeded));
                    return;
                }

                // The thumbnail upload starts only after the original has a URL. A failed original
                // shows an alert; a thumbnail without a URL stops the flow without one.
                finalFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (!isAdded()) {
                            return;
                        }

                        if(finalFile.getUrl() != null) {
                            finalThumbnailFile.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e2) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    if(finalThumbnailFile.getUrl() != null) {

                                        String mediaURL = finalFile.getUrl();
                                        String mediaThumbnailURL = finalThumbnailFile.getUrl();

                                        saveMessage(null, true, new Date(), mediaURL, mediaThumbnailURL);
                                        sendMessage(null, mediaURL, mediaThumbnailURL);

                                        // The displayed author name is the user's object id, or
                                        // empty when there is no user.
                                        Author author = new Author(senderId, finalName, null);
                                        Message.Image image = new Message.Image(mediaThumbnailURL);
                                        Message message = new Message(null, author, new Date(), image);
                                        adapter.addToStart(message, true);
                                    }
                                }
                            });
                        } else {
                            showAlert("Unable to upload media");
                        }
                    }
                });
            }

        } catch (Exception ex) {
            // Any exception while reading or decoding shows a generic alert, and running out of
            // memory shows the size-limit message instead.
            showAlert("Unable to upload media");
            ex.printStackTrace();
        } catch (OutOfMemoryError error) {
            showAlert(getString(R.string.submit_media_size_limit_exceeded));
        }
    }

    //Rotate an image if required.
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        // Rotates about the origin by the given degrees and copies the bitmap with filtering. A
        // rotation of 90 or 270 swaps width and height.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // START MEDIA REQUEST PERMISSION
        switch (requestCode) {
            // On a grant, selectMedia reruns with the still-set selectedSource. A denial, or an
            // empty result array such as after a cancelled request, shows a toast.
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("REQUEST EXTERNAL STORAGE RESULT");
                    selectMedia();
                } else {
                    Toast.makeText(getActivity(), "You need to allow external storage access", Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("REQUEST CAMERA RESULT");
                    selectMedia();
                } else {
                    Toast.makeText(getActivity(), "You need to allow camera access", Toast.LENGTH_LONG).show();
                }
                break;
        }

        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Library picks carry their Uri in the result intent; a cancelled or empty result does
        // nothing.
        if(requestCode == CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (returnedIntent != null) {
                    mMediaUri = returnedIntent.getData();
                    uploadMedia();
                }
            }
        } else if(requestCode == TAKE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The capture wrote to the mMediaUri set before launch, so the result intent is not
            // read; notifyChange tells observers of that Uri that its content changed.
            getActivity().getContentResolver().notifyChange(mMediaUri, null);
            uploadMedia();
        }
    }

    //Get the bytes of the file
    private byte[] getBytes(InputStream inputStream) throws Exception, OutOfMemoryError {
        // Copies the stream into memory in reads of up to 1024 bytes until read returns -1. The
        // whole image is held at once, which is why uploadMedia also catches OutOfMemoryError.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    private void showAlert(String message) {
        // Modal error dialog with a single OK button that only dismisses it.
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void showPushError() {
        // Offers to open the system details page for this app, where notifications can be turned
        // on; if starting that page fails, the error is only printed.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Push Notifications");

        String diableNotificationsError = getActivity().getString(R.string.chat_push_disabled);
        alertDialog.setMessage(diableNotificationsError);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", (dialog, which) -> {
            dialog.dismiss();
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                // unable to handle
                e.printStackTrace();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Not Now", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Registered in onCreateView. A deepLinkShowName extra that is non-empty and differs from the
     * current show switches the conversation to it, and in every case unseen DJ messages are then
     * fetched for the resulting show.
     */
    public class MessageNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println("MESSAGE NOTIFICATION RECEIVED IN CHAT");

            if(intent.hasExtra("deepLinkShowName")) {
                String showName = intent.getStringExtra("deepLinkShowName");

                if(!showName.isEmpty() && !showName.equals(getShowName())) {
                    saveShow(showName);
                    displayMessageHistory();
                    displayShowName();
                }
            }

            checkForNewMessages();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;

        // The receiver was registered on the activity, which can outlive this view, so it is
        // removed here along with its reference.
        if(messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the Realm opened in onAttach; nothing may use realm after this.
        realm.close();
    }
}
