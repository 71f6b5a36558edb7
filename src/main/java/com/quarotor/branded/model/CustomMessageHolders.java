/*
 * Holds the MainActivity for the chat's view holders and offers linkify, which the text message
 * holders call after binding. linkify turns each match of ChatFragment.linkRegex into a clickable
 * span. The activity used on a tap comes from the CustomMessageHolders stored in
 * ChatFragment.holdersConfig, not from the holder, so that static must be set before messages
 * bind.
 */
package com.quarotor.branded.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quarotor.branded.ChatFragment;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The chat's view holders; a link in a message's text (ChatFragment.linkRegex) opens in the app.
public class CustomMessageHolders extends MessageHolders {

    private final MainActivity activity;

    public CustomMessageHolders(MainActivity activity) {
        this.activity = activity;
    }

    // Makes each link of the text a tap that follows it.
    static void linkify(TextView textView) {
        CharSequence text = textView.getText();
        // Leaves the text as it is when there is no text or holdersConfig is still null; a message
        // bound before the chat sets it shows as plain text.
        if (text == null || ChatFragment.holdersConfig == null) {
            return;
        }
        final MainActivity activity = ChatFragment.holdersConfig.activity;
        SpannableString linked = new SpannableString(text);
        // The pattern is compiled again on each call. Each match gets its own span, so a message
        // with two links yields two spans, each deep-linking its own matched text.
        Matcher matcher = Pattern.compile(ChatFragment.linkRegex).matcher(text);
        boolean found = false;
        while (matcher.find()) {
            final String link = matcher.group();
            linked.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Utility.deepLink(link, "", activity, null);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        // The text and movement method are replaced only when at least one match was found, so
        // messages without links keep their plain text view.
        if (found) {
            textView.setText(linked);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
