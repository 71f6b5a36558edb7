/*
 * Drives the contact, feedback, media, chat, push and debugger screens end to end under
 * Robolectric. Most tests start MainActivity through the Screen helpers and tap rows and buttons
 * by their text. They then check what the app handed to the system, such as the intents it
 * started, the notifications it posted and the receivers it registered, or what reached the Parse
 * server, read back over its REST API. The private helpers read the fragment in the main
 * container, the open dialog's text and the intents the app started. openChat walks a signed-out
 * user through account creation into a chat.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLEncoder;

// Contact us, app feedback, media submission with a recorded clip, chat with the studio, pushes, the debugger.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ContactTest {

    @Before
    public void signedOut() {
        // Every test starts with no current Parse user, so flows that need an account, such as
        // openChat, always go through account creation.
        ParseUser.logOut();
    }

    /**
     * The fragment in the main container is the screen the user sees; it is null while nothing has
     * been added there.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // The intent the app started last, the one a chooser offers for a chooser.
    private static Intent started() {
        // getNextStartedActivity removes the intent from Robolectric's list, so each call consumes
        // one: a second call returns the one started before it, or null. A chooser is unwrapped so
        // callers can check the action, data and extras of the intent it offers.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static String dialogText() {
        // Gives empty text when no dialog is showing, so a contains check simply fails instead of
        // throwing; otherwise every text in the dialog's window is collected.
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    private static MainActivity openMenuRow(String row) throws Exception {
        // Opens the app with no link; the row's tap is retried inside waitFor until the row can be
        // found, and the assertion fails if it never is.
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, row)));
        Screen.waitFor(() -> true);
        return activity;
    }

    @Test
    public void contactButtonsOpenTheStationsAddresses() throws Exception {
        MainActivity activity = openMenuRow("Contact Us");
        // The address block is matched as a single text, with a line break between the name and
        // the street line.
        assertTrue(Screen.texts(shown(activity).getView()).contains("Sample Station Broadcasting\n1 Sample Street, El Paso, TX 79912"));
        // Each social button starts a view intent for the station's page; started() consumes it,
        // so the second check sees only the second button's intent.
        assertTrue(Screen.tap(activity, "Facebook"));
        assertEquals(Uri.parse("https://facebook.com/samplestation"), started().getData());
        assertTrue(Screen.tap(activity, "Twitter"));
        assertEquals(Uri.parse("https://twitter.com/samplestation"), started().getData());
        // Calling needs both the CALL_PHONE grant and a device with telephony. With both set, the
        // number's tap asks for confirmation, and OK starts the dial intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(Screen.tap(activity, "555-0100"));
        assertTrue(Screen.tap(activity, "OK"));
        Screen.waitFor(() -> true);
        // The shown number 555-0100 becomes tel:5550100, with the dash dropped.
        assertEquals(Uri.parse("tel:5550100"), started().getData());
        assertTrue(Screen.tap(activity, "Email Us"));
        // Email Us opens the in-app mail form rather than an outside app; its recipient and
        // subject arrive as the fragment's arguments.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SendEmailFragment));
        assertEquals("studio@station.example", shown(activity).getArguments().getString("to"));
        assertEquals("KLAQ: Android Contact", shown(activity).getArguments().getString("subject"));
    }

    @Test
    public void feedbackNeedsAMessageThenGoesToTheFeedbackAddress() throws Exception {
        MainActivity activity = openMenuRow("Send App Feedback");
        // Sending with the message empty shows a dialog instead of starting any intent.
        assertTrue(Screen.tap(activity, "Send"));
        Screen.waitFor(() -> true);
        assertTrue(dialogText().contains("Please enter a message"));
        assertTrue(Screen.tap(activity, "OK"));
        // Waits for the dialog to close so the typing and the next tap act on the feedback form
        // itself.
        Screen.waitFor(() -> Screen.dialog() == null);
        Screen.type(activity, "messageEditText", "Love the app");
        assertTrue(Screen.tap(activity, "Send"));
        // A filled message starts an ACTION_SEND whose recipients are an array; the first
        // recipient is the feedback address.
        Intent email = started();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@station.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("KLAQ: Android Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Love the app", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recordedClipGoesWithTheMediaSubmission() throws Exception {
        // Recording audio is granted up front, so no permission request has to be answered during
        // the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openMenuRow("Submit Media");
        assertTrue(Screen.tap(activity, "Record Audio"));
        Screen.waitFor(() -> dialogText().contains("TIME LIMIT: 30 SECONDS"));
        assertTrue(Screen.tap(activity, "Record"));
        // A real one-second pause, so the recorder has time to write audio before Stop.
        Thread.sleep(1000);
        assertTrue(Screen.tap(activity, "Stop"));
        assertTrue(Screen.tap(activity, "Submit"));
        Screen.waitFor(() -> true);
        // After Submit the recording dialog is gone and the form lists the clip as its attachment.
        assertTrue(Screen.texts(shown(activity).getView()).contains("Attached: Audio clip"));
        Screen.type(activity, "messageEditText", "A clip for the show");
        assertTrue(Screen.tap(activity, "Send"));
        Intent email = started();
        assertEquals("media@station.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment travels as a content URI for the cached recording.wav under the app's
        // file provider authority, not as a file path.
        assertEquals("content://com.quarotor.branded.my.package.name.provider/cache/recording.wav", email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void recordingStopsAtItsTimeLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openMenuRow("Submit Media");
        // The recorder is built directly with a one-second limit and shown in the submission
        // screen's child manager, instead of the 30-second one that the Record Audio button opens.
        RecordAudioFragment recorder = new RecordAudioFragment();
        Bundle args = new Bundle();
        args.putDouble("timeLimit", 1);
        recorder.setArguments(args);
        recorder.show(shown(activity).getChildFragmentManager(), "recordAudio");
        Screen.waitFor(() -> dialogText().contains("TIME LIMIT: 1 SECONDS"));
        assertTrue(Screen.tap(activity, "Record"));
        View recordingAnimation = recorder.getView().findViewById(R.id.waveFormAnimationImageView);
        // The waveform animation hides once recording stops; here only the time limit can stop it,
        // because Stop is never tapped.
        assertTrue(Screen.waitFor(() -> recordingAnimation.getVisibility() == View.GONE));
        File wav = new File(activity.getExternalCacheDir(), "recording.wav");
        // The file's length must not grow over the next half second, which shows that the recorder
        // really stopped writing.
        long stoppedAt = wav.length();
        Thread.sleep(500);
        assertEquals(stoppedAt, wav.length());
        // The bound is a 44-byte WAV header plus two seconds of 2-byte samples at 44,100 per
        // second: 44 + 2 × 44100 × 2 = 176,444 bytes. A file at least that large would mean
        // recording ran well past its one-second limit.
        assertTrue(stoppedAt < 44 + 2 * 44100 * 2);
    }

    // Chat from its link: a new user creates an account first, then logs in to the chat with a nickname and city.
    private static MainActivity openChat(String nickname, String city) throws Exception {
        MainActivity activity = Screen.start(null);
        Screen.waitFor(Screen::loaded);
        // With no user signed in, the chat link leads to account creation before the chat's login.
        Utility.deepLink("app://chat", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof AccountCreateFragment));
        Screen.type(activity, "userEditText", "listener@example.com");
        assertTrue(Screen.tap(activity, "Create Account"));
        // Waits not only for the chat login screen but also for the new user and the installation
        // to have server object ids, since every sent message carries both ids.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ChatLoginFragment && ParseUser.getCurrentUser() != null
                && ParseUser.getCurrentUser().getObjectId() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null));
        Screen.type(activity, "nicknameEditText", nickname);
        Screen.type(activity, "cityEditText", city);
        assertTrue(Screen.tap(activity, "Start Chatting"));
        Screen.waitFor(() -> true);
        return activity;
    }

    private static JSONArray chatMessages(boolean fromDJ) throws Exception {
        // The where clause matches messages by the current user's object id; fromDJ false selects
        // the user's own messages, true the DJ's replies.
        String where = new JSONObject().put("userObjectId", ParseUser.getCurrentUser().getObjectId()).put("fromDJ", fromDJ).toString();
        // The JSON where clause is URL-encoded into the REST query, and the matching rows come
        // back under results.
        return Screen.parse("GET", "classes/ChatMessage?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    @Test
    public void chatLoginNeedsNicknameAndCity() throws Exception {
        // An empty nickname with the city filled in: the login stays on its screen and a dialog
        // asks for the missing field.
        MainActivity activity = openChat("", "El Paso");
        assertTrue(shown(activity) instanceof ChatLoginFragment);
        assertTrue(dialogText().contains("Please fill out all required fields"));
    }

    @Test
    public void chatMessageReachesTheStudioAndTheDjReplyShowsInTheOpenChat() throws Exception {
        MainActivity activity = openChat("Sam", "El Paso");
        assertTrue(shown(activity) instanceof ChatFragment);
        assertTrue(Screen.texts(shown(activity).getView()).contains("SEND TO: SAMPLE MORNING SHOW"));
        assertTrue(Screen.type(activity, "Enter a message", "Hello DJ"));
        assertTrue(Screen.tap(activity, "Send"));
        // Polls the server until exactly one user message exists. A failed query counts as not
        // yet, so waitFor keeps trying instead of the test failing on that error.
        assertTrue(Screen.waitFor(() -> {
            try {
                return chatMessages(false).length() == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // The saved message names the show on air and carries the installation's object id, which
        // ties it back to this device.
        JSONObject sent = chatMessages(false).getJSONObject(0);
        assertEquals("Hello DJ", sent.getString("message"));
        assertEquals("Sample Morning Show", sent.getString("showName"));
        assertTrue(sent.getBoolean("isOnAir"));
        assertEquals(ParseInstallation.getCurrentInstallation().getObjectId(), sent.getString("installationObjectId"));

        Start.reply("Thanks, Sam!");
        // A Parse push whose link is the chat arrives while the chat is open.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"The DJ replied\",\"url\":\"app://chat\"}"));
        // The reply appears in the open chat, labelled DJ with the current time in the device's
        // time format.
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).contains("Thanks, Sam!")));
        assertTrue(Screen.texts(shown(activity).getView()).contains("DJ · " + android.text.format.DateFormat.getTimeFormat(activity).format(new java.util.Date())));
        // A push that the open chat shows itself posts no notification.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The first DJ message is polled until the server marks it seen, which happens once the
        // reply has been shown.
        assertTrue(Screen.waitFor(() -> {
            try {
                return chatMessages(true).getJSONObject(0).getBoolean("seen");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void chatWithoutAnInstallationIdShowsTheError() throws Exception {
        MainActivity activity = openChat("Sam", "El Paso");
        // The installation id is dropped after login, so the message cannot carry it: the error
        // dialog shows and no message reaches the server.
        com.parse.NewInstall.forget();
        Screen.type(activity, "Enter a message", "Hello DJ");
        assertTrue(Screen.tap(activity, "Send"));
        Screen.waitFor(() -> true);
        assertTrue(dialogText().contains(activity.getString(R.string.chat_message_error)));
        assertEquals(0, chatMessages(false).length());
    }

    @Test
    public void chatPhotoNeedsOnlyTheCamera() throws Exception {
        // Registers a camera app for ACTION_IMAGE_CAPTURE. Only the camera permission is granted,
        // yet the camera intent must still start.
        Device.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity activity = openChat("Sam", "El Paso");
        assertTrue(Screen.tap(activity, "Attach"));
        // The photo option appears only after Attach; waitFor retries the tap until it can be
        // found.
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Take a Photo")));
        Intent camera = started();
        // A missing intent is compared as null against the action, so the test fails on the
        // assertion rather than on a NullPointerException.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera == null ? null : camera.getAction());
    }

    @Test
    public void chatBackFromAnotherScreenListensOnce() throws Exception {
        MainActivity activity = openChat("Sam", "El Paso");
        // Leaves the chat for another screen and then goes back to it, which builds the chat's
        // view again.
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Send App Feedback")));
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ChatFragment && shown(activity).getView() != null));
        // Exactly one message receiver must stay registered; a second registration made on coming
        // back would be counted here.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.broadcastReceiver instanceof ChatFragment.MessageNotificationReceiver).count());
    }

    @Test
    public void chatMessageTheServerRefusesShowsTheError() throws Exception {
        MainActivity activity = openChat("Sam", "El Paso");
        // the session ends on the server (signed out elsewhere), so the message's save fails
        String user = new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", ParseUser.getCurrentUser().getObjectId()).toString();
        // Parse's sessions are queried by a user pointer; deleting the first one ends the user's
        // session on the server while the app is still in the chat.
        JSONArray sessions = Screen.parse("GET", "sessions?where=" + URLEncoder.encode("{\"user\":" + user + "}", "UTF-8"), null).getJSONArray("results");
        Screen.parse("DELETE", "sessions/" + sessions.getJSONObject(0).getString("objectId"), null);
        Screen.type(activity, "Enter a message", "Hello DJ");
        assertTrue(Screen.tap(activity, "Send"));
        // The failed save shows its error, and the server holds no message from the user.
        assertTrue(Screen.waitFor(() -> dialogText().contains("Unable to send message")));
        assertEquals(0, chatMessages(false).length());
    }

    @Test
    public void pushWithALinkOpensItsScreenFromTheNotification() throws Exception {
        // The controller is kept so the notification's intent can later be delivered to this same
        // activity with newIntent.
        ActivityController<MainActivity> controller = Screen.launch(null);
        MainActivity activity = controller.get();
        Screen.waitFor(Screen::loaded);
        // A push whose link is the weather screen, sent to the app's own package as a Parse push
        // broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Storm warning\",\"url\":\"app://weather\"}"));
        Screen.waitFor(() -> true);
        // The first posted notification shows the push's alert as its text.
        android.app.Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Storm warning", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Sending the content intent acts as the user's tap; it starts MainActivity, which
        // started() then picks up.
        notification.contentIntent.send();
        Screen.waitFor(() -> true);
        Intent opened = started();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records a started activity, so the intent is handed to the running
        // activity with newIntent; its link then opens the weather settings.
        controller.newIntent(opened);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
    }

    @Test
    public void debuggerShowsTheLogAndClearsIt() throws Exception {
        // Debug mode is switched on in the app's preferences before the app starts; commit writes
        // it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("debugMode", true).commit();
        MainActivity activity = openMenuRow("Debugger");
        TextView log = activity.findViewById(R.id.debugEditText);
        // The debugger shows the log the app has written, which must include the failed
        // interstitial ad entry.
        assertTrue(log.getText().toString().contains("INTERSTITIAL AD FAILED"));
        assertTrue(Screen.tap(activity, "Clear"));
        assertEquals("", log.getText().toString());
        // Clear empties both the view and the log file in the external files directory.
        assertFalse(new File(activity.getExternalFilesDir(null), "log.txt").exists());
        assertTrue(Screen.tap(activity, "Exit"));
        // Reading with true as the default makes this check fail if Exit removed the flag instead
        // of setting it to false.
        assertFalse(activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getBoolean("debugMode", true));
    }
}
