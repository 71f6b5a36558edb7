/*
 * Provides a debug screen that switches a stored debug flag on each time its view is created and
 * shows the log.txt file from the app's external files directory. Buttons copy the shown text to
 * the clipboard, email device details with the log file attached, clear the log, or exit. Exit
 * switches the flag off, deletes the log and navigates back. Shared state is the "debugMode"
 * boolean in the "com.quarotor.branded" preferences plus the log file; display, delete and email
 * all build the same file path.
 */
package com.quarotor.branded;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebuggerFragment extends Fragment {
    private View parentView;
    private EditText debugEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_debugger, container, false);

        Button exitButton = parentView.findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        Button emailButton = parentView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email();
            }
        });

        Button clearButton = parentView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLog();
            }
        });

        Button copyButton = parentView.findViewById(R.id.copyButton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyClipboard();
            }
        });

        debugEditText = parentView.findViewById(R.id.debugEditText);

        // Writing true on every view creation keeps debug mode on while the screen is open; exit
        // is the only path here that writes false.
        setDebugMode(true);
        displayLog();

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    private void setDebugMode(Boolean mode) {
        if(getActivity() != null) {
            // apply stores the value asynchronously, so the change takes effect in memory at once
            // but reaches disk later.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("debugMode", mode);
            editor.apply();
        }
    }

    private void displayLog() {
        if(getActivity() != null) {
            File directory = getActivity().getExternalFilesDir(null);
            File file = new File(directory, "log.txt");
            String text = "";

            StringBuilder stringBuilder = new StringBuilder();
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line;

                // Each line is followed by a blank line, so the lines "a" and "b" show as
                // "a\n\nb\n\n".
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n\n");
                }
                bufferedReader.close();
            } catch (IOException e) {
            }

            text = stringBuilder.toString();

            debugEditText.setText(text);
            // Placing the cursor after the last character keeps the end of the log in view.
            debugEditText.setSelection(debugEditText.getText().length());
        }
    }

    private void deleteLog() {
        if(getActivity() != null) {
            File directory = getActivity().getExternalFilesDir(null);
            File file = new File(directory, "log.txt");

            // The delete result isn't checked; the shown text is cleared either way.
            if (file.exists())
                file.delete();

            debugEditText.setText("");
        }
    }

    private void exit() {
        // The flag is switched off before the log is deleted and the screen is left.
        setDebugMode(false);
        deleteLog();

        if(getActivity() != null)
            getActivity().onBackPressed();
    }

    private void email() {
        if(getActivity() != null) {
            try {
                // SENDTO with the mailto data set below restricts the chooser to email apps; the
                // body carries the app version name and code plus the SDK level.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "App Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n" +
                        "Android Version: " + Build.VERSION.SDK_INT);

                File directory = getActivity().getExternalFilesDir(null);
                File file = new File(directory, "log.txt");
                Uri uri = Uri.fromFile(file);

                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // The recipient is the current Parse user's "emailAddress" field when both the
                // user and the field exist; otherwise a bare "mailto:" leaves the address blank.
                emailIntent.setData(Uri.parse((ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().get("emailAddress") != null)?"mailto:"+ParseUser.getCurrentUser().get("emailAddress"):"mailto:"));

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void copyClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy takes the edit text's current contents, including any edits made by hand.
        ClipData clip = ClipData.newPlainText("log", debugEditText.getText());

        if(clipboard != null)
            clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle("Debugger");
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
