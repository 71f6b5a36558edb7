/*
 * Reads its arguments when each is needed: "media" at view creation decides whether the record and
 * photo buttons show, "title" on resume, and "to" and "subject" when sending. Recording goes
 * through a RecordAudioFragment dialog that calls back with a file, which is wrapped as a
 * FileProvider URI. A photo comes either from a content picker or from the camera writing into a
 * temporary file. Both paths end in attach, and the single attachment field keeps only the latest
 * one. Send refuses a blank message and otherwise builds an ACTION_SEND intent with the attachment
 * as its stream.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;

import java.io.File;

// A message to the station (arguments "to", "subject", "title"): Send hands it to the device's mail app, addressed to
// "to". A media submission ("media") can record an audio clip or add a photo, which goes with the e-mail.
public class SendEmailFragment extends Fragment implements RecordAudioFragment.RecordAudioCallback {
    private static final String analyticsScreenClass = "Send Email Screen";
    /**
     * Passed to the recorder as the "timeLimit" argument, a double.
     */
    private static final double audioTimeLimit = 30; // seconds
    /**
     * These request codes tell the two photo results apart in onActivityResult; the camera
     * permission request has its own code.
     */
    private static final int CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE = 1889;
    private static final int TAKE_IMAGE_ACTIVITY_REQUEST_CODE = 1890;
    private static final int REQUEST_CAMERA = 6;

    private View parentView;
    private EditText messageEditText;
    private TextView attachmentTextView;
    /**
     * Holds one attachment only: recording or picking again replaces it.
     */
    private Uri attachment;
    /**
     * The camera app returns no URI, so the target file's URI is kept here between takePhoto and
     * onActivityResult.
     */
    private Uri photoUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_send_email, container, false);
        messageEditText = parentView.findViewById(R.id.messageEditText);
        attachmentTextView = parentView.findViewById(R.id.attachmentTextView);
        // GONE rather than INVISIBLE, so a plain message form leaves no gap; a missing "media"
        // argument reads as false.
        parentView.findViewById(R.id.mediaView).setVisibility(getArguments().getBoolean("media") ? View.VISIBLE : View.GONE);
        parentView.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        parentView.findViewById(R.id.recordAudioButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAudio();
            }
        });
        parentView.findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(getArguments().getString("title"));
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.COMMUNICATION, analyticsScreenClass, null, null, null, getActivity());
    }

    private void send() {
        // Trimmed, so a message made only of spaces counts as empty.
        String message = messageEditText.getText().toString().trim();
        if (message.isEmpty()) {
            new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage("Please enter a message")
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        Intent email = new Intent(Intent.ACTION_SEND);
        // The rfc822 MIME type narrows the chooser to mail apps.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{getArguments().getString("to")});
        email.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString("subject"));
        email.putExtra(Intent.EXTRA_TEXT, message);
        if (attachment != null) {
            email.putExtra(Intent.EXTRA_STREAM, attachment);
            // Grants the receiving mail app read access to the attached URI.
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(Intent.createChooser(email, "Send Email"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No e-mail app is installed", Toast.LENGTH_LONG).show();
        }
    }

    private void recordAudio() {
        RecordAudioFragment recordAudioFragment = new RecordAudioFragment();
        Bundle args = new Bundle();
        args.putDouble("timeLimit", audioTimeLimit);
        recordAudioFragment.setArguments(args);
        // Shown on the child fragment manager, so the dialog is tied to this fragment's lifecycle.
        recordAudioFragment.show(getChildFragmentManager(), "recordAudio");
    }

    @Override
    public void audioRecorded(String fileName) {
        // The recorder's file path becomes a FileProvider URI so another app can read it when the
        // mail is sent.
        attach(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".my.package.name.provider", new File(fileName)), "Audio clip");
    }

    @Override
    public void audioCanceled() {
        // nothing was recorded: the attachment stays as it was
    }

    private void choosePhoto() {
        new AlertDialog.Builder(getActivity()).setItems(new CharSequence[]{getString(R.string.submit_media_library), getString(R.string.submit_media_camera_photo), "Cancel"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index: 0 is the library and 1 the camera, while 2,
                        // Cancel, just closes the dialog.
                        if (which == 0) {
                            Intent library = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            startActivityForResult(Intent.createChooser(library, "Select Photo"), CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
                        } else if (which == 1) {
                            takePhoto();
                        }
                    }
                }).show();
    }

    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns; onRequestPermissionsResult calls takePhoto
            // again once it is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            // A failure to create the file, build its URI or start the camera all land in the
            // catch below.
            File photo = Utility.createTemporaryFile(getActivity(), "photo", ".jpg");
            photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".my.package.name.provider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera app needs write access to fill the file behind photoUri.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, TAKE_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to access the camera", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result when the request is interrupted, does nothing.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // A cancelled picker or camera leaves the attachment unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The picker's URI comes in the returned intent, and a null intent is ignored.
        if (requestCode == CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE && returnedIntent != null) {
            attach(returnedIntent.getData(), "Photo");
        } else if (requestCode == TAKE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The camera's result intent is not read; the photo is already in the file at
            // photoUri.
            attach(photoUri, "Photo");
        }
    }

    private void attach(Uri uri, String what) {
        attachment = uri;
        // what is the label shown to the user, either "Audio clip" or "Photo".
        attachmentTextView.setText("Attached: " + what);
        attachmentTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the root view reference once the view is torn down.
        parentView = null;
    }
}
