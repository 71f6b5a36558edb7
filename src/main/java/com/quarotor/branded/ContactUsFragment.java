/*
 * Shows a contact screen whose phone, address and link buttons are filled from the first site,
 * contact and social records in the default Realm, reloaded on every resume. A Realm opened in
 * onAttach and closed in onDestroy serves these queries and the call-us deep link. loadData stores
 * the phone, email and link strings in fields, and the click handlers read them later. A call goes
 * through a confirmation dialog with the number reduced to digits. Email opens a compose fragment
 * in the host activity, and tapping the address starts a map search for its text.
 */
package com.quarotor.branded;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Social;

import io.realm.Realm;
import io.realm.RealmResults;

public class ContactUsFragment extends BrandedFragment {
    private View parentView;
    private Button callUsButton;
    private Button facebookButton;
    private Button twitterButton;
    private Button phoneButton;
    private Button emailButton;
    private TextView phoneHeaderTextView;
    private TextView addressHeaderTextView;
    private TextView addressTextView;
    /**
     * Live results, re-queried in each loadData; only the first element of each is read.
     */
    private RealmResults<SiteInfo> siteInfo;
    private RealmResults<Contact> contactInfo;
    private RealmResults<Social> socialInfo;

    /**
     * Shared by the queries and by the call-us deep link for the whole attached lifetime of the
     * fragment.
     */
    private Realm realm;

    /**
     * These four strings are filled by loadData and read by the click handlers; they keep their
     * previous values, empty on first load, when any of the three result sets is empty.
     */
    private String phoneNum="";
    private String email="";
    private String facebook="";
    private String twitter="";

    /**
     * One name is used for both analytics screen events sent in onResume.
     */
    private final static String analyticsScreenClass = "Contact Us Screen";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opening the Realm here means it is ready before onCreateView wires the buttons and
        // before onResume queries; onDestroy closes it.
        realm = Realm.getDefaultInstance();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // listenLiveView is an inherited field, assigned here so it exists before onResume runs
        // loadData and setupListenLive.
        listenLiveView = (FrameLayout) parentView.findViewById(R.id.listenLiveView);

        callUsButton = parentView.findViewById(R.id.callUsButton);
        callUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the social links, this deep link is given the fragment's Realm.
                Utility.deepLink("app://call","",(MainActivity) getActivity(), realm);
            }
        });

        facebookButton = parentView.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goFacebook();
            }
        });

        twitterButton = parentView.findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTwitter();
            }
        });

        emailButton = parentView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email();
            }
        });

        phoneButton = parentView.findViewById(R.id.phoneButton);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callUs();
            }
        });

        phoneHeaderTextView = parentView.findViewById(R.id.phoneHeaderTextView);
        addressHeaderTextView = parentView.findViewById(R.id.addressHeaderTextView);
        addressTextView = parentView.findViewById(R.id.addressTextView);
        // The address text is itself the tap target, and openMaps searches for exactly what it
        // displays.
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMaps();
            }
        });

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle("Contact Us");

        // Querying on every resume lets changes to the stored records show when the user comes
        // back to this screen.
        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(ContactUsFragment.analyticsScreenClass,null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.COMMUNICATION, ContactUsFragment.analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    private void loadData() {
        // onAirInfo is an inherited field; it is filled here, before setupListenLive runs and
        // before the call-us check below.
        siteInfo = realm.where(SiteInfo.class).findAll();
        contactInfo = realm.where(Contact.class).findAll();
        socialInfo = realm.where(Social.class).findAll();
        onAirInfo = realm.where(OnAir.class).findAll();

        setupListenLive();

        // All three result sets must be non-empty; otherwise no view is changed and every section
        // keeps its layout state.
        if(siteInfo!=null && siteInfo.size() > 0) {
            if (contactInfo != null && contactInfo.size() > 0) {
                if (socialInfo != null && socialInfo.size() > 0) {
                    Contact contactObj = contactInfo.first();
                    SiteInfo siteObj = siteInfo.first();
                    Social socialObj = socialInfo.first();

                    phoneNum = contactObj.getPhone();
                    email = contactObj.getEmail();
                    facebook = socialObj.getFacebook();
                    twitter = "https://twitter.com/" + socialObj.getTwitterHandle();

                    // The address is shown only when it is at least 10 characters long, with the
                    // legal name on the line above; a 9-character address hides both header and
                    // text.
                    if(!contactObj.getAddress().isEmpty() && contactObj.getAddress().length() >= 10) {
                        addressTextView.setText(siteObj.getLegalName() + "\n" + contactObj.getAddress());
                    } else {
                        addressHeaderTextView.setVisibility(View.GONE);
                        addressTextView.setVisibility(View.GONE);
                    }

                    // An empty phone hides its header and button; otherwise the button label is
                    // the number as stored, with its formatting.
                    if(phoneNum.isEmpty()) {
                        phoneHeaderTextView.setVisibility(View.GONE);
                        phoneButton.setVisibility(View.GONE);
                    } else {
                        phoneButton.setText(phoneNum);
                    }

                    // The call-us button is hidden only when there is no phone and no on-air
                    // record; either one keeps it visible.
                    if(phoneNum.isEmpty() && onAirInfo.size() == 0) {
                        callUsButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void callUs() {
        // The request is asynchronous; the dialog below is shown at once, and the permission is
        // checked again when the user confirms.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 5);
        }

        String actualPhoneNumber;

        // On a device without telephony an information dialog is the only result.
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Call")
                    .setMessage("Your device does not support calling functionality")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            // Every non-digit character is removed, so "(555) 123-4567" becomes "5551234567" for
            // both the message and the tel: URI.
            actualPhoneNumber = phoneNum.replaceAll("[^0-9]", "");

            new AlertDialog.Builder(getActivity())
                    .setTitle("Call")
                    .setMessage("Are you sure you want to call " + actualPhoneNumber + "?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Before Android 6.0 the permission is granted at install, so the
                            // check matters only from M onward; if it is still denied, tapping yes
                            // does nothing.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + actualPhoneNumber));

                                // Make the call.
                                startActivity(callIntent);
                            }
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    private void goFacebook() {
        String url = facebook + "?external=yes";
        Utility.deepLink(url, "", (MainActivity)getActivity(),null);
    }

    private void goTwitter() {
        // Same marker and null Realm as the Facebook link, applied to the URL built in loadData.
        String url = twitter + "?external=yes";
        Utility.deepLink(url, "", (MainActivity)getActivity(),null);
    }

    private void email() {
        SendEmailFragment sendEmailFragment = new SendEmailFragment();
        Bundle args = new Bundle();
        // The recipient comes from the contact record, and the subject is the app name followed by
        // ": Android Contact".
        args.putString("to", email);
        args.putString("subject", getResources().getString(R.string.app_name) + ": Android Contact");
        args.putString("title", "Contact Us");
        // The host activity's changeFragment shows the configured compose screen in place of this
        // one.
        sendEmailFragment.setArguments(args);

        ((MainActivity)getActivity()).changeFragment(sendEmailFragment);
    }

    private void openMaps() {
        // With "geo:0,0?q=" the map app searches for the encoded text instead of coordinates; that
        // text includes the legal-name line when an address is shown.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(addressTextView.getText().toString()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pinning the package makes resolveActivity return null when Google Maps is absent, so a
        // toast is shown instead of starting an activity nothing can handle.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            Toast.makeText(getActivity(), "Google Maps is not installed", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view, which is rebuilt in the next onCreateView.
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onAttach; the RealmResults fields taken from it can't be read
        // afterwards.
        realm.close();
    }
}
