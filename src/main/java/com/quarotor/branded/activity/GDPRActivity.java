/*
 * Builds its whole layout in code: a title, the consent text naming the app, and Accept and
 * Decline buttons in a scrolling vertical list. Both buttons go to saveChoice, which writes the
 * answer and closes the screen. Leaving with the back key writes nothing.
 */
package com.quarotor.branded.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarotor.branded.R;

/**
 * Privacy consent screen (GDPR / CCPA). Records the answer in the prefs CarbonHelper reads:
 * "GDPR"/"CCPA" (answered) and "IABUSPrivacy_String" (US privacy string sent with the stream).
 */
public class GDPRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 24 dp to pixels; on a density-3 screen that is 72 px. It is used for the outer
        // padding and for the message's top and bottom gap.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView titleTextView = new TextView(this);
        titleTextView.setText("Your Privacy");
        // The size is in sp, the unit setTextSize uses by default.
        titleTextView.setTextSize(22);
        layout.addView(titleTextView);

        TextView messageTextView = new TextView(this);
        messageTextView.setText(getString(R.string.app_name) + " and its partners use cookies and device identifiers to"
                + " personalize content and ads and to measure traffic. Accept to allow this use of your data, or decline"
                + " to opt out of the sale of your personal information.");
        messageTextView.setPadding(0, pad, 0, pad);
        layout.addView(messageTextView);

        Button acceptButton = new Button(this);
        acceptButton.setText("Accept");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(true);
            }
        });
        layout.addView(acceptButton);

        Button declineButton = new Button(this);
        declineButton.setText("Decline");
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(false);
            }
        });
        layout.addView(declineButton);

        ScrollView scrollView = new ScrollView(this);
        // Wrapped in a ScrollView so the buttons stay reachable on short or landscape screens.
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void saveChoice(boolean accepted) {
        SharedPreferences.Editor editor = getSharedPreferences("com.quarotor.branded", MODE_PRIVATE).edit();
        // Both flags are set whichever button is tapped; they record that a choice was made, not
        // which one.
        editor.putBoolean("GDPR", true);
        editor.putBoolean("CCPA", true);
        // US privacy string: version 1, notice given, opted out of sale (Y/N), not LSPA covered
        editor.putString("IABUSPrivacy_String", accepted ? "1YNN" : "1YYN");
        // apply writes to disk asynchronously, but the new values are already in memory for
        // readers of this preferences file when finish runs.
        editor.apply();
        finish();
    }
}
