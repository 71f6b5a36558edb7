/*
 * Shows the scavenger hunt's terms text, taken from the stored ScavengerHuntSettings row, with a
 * close button that returns to the previous back-stack entry. A Realm instance is opened only for
 * the single lookup in onCreateView and closed right after, so no database handle outlives view
 * creation. Each resume reports the screen to analytics.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.ScavengerHuntSettings;

import io.realm.Realm;

public class ScavengerHuntTermsFragment extends Fragment {

    private TextView titleTextView;
    private TextView termsTextView;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    private View parentView;
    MainActivity parentActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.scavenger_hunt_terms, container, false);
        parentActivity = (MainActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");
        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        termsTextView = (TextView) parentView.findViewById(R.id.termsTextView);
        closeButton = (ImageButton) parentView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // popBackStackImmediate runs the pop synchronously, removing this screen before
                // the click handler returns.
                getFragmentManager().popBackStackImmediate();
            }
        });
        // Thin weight is used for the heading and light weight for the longer terms body.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
        titleTextView.setTypeface(type);
        termsTextView.setTypeface(light);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        Realm realm = Realm.getDefaultInstance();
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();
        // Without a settings row the layout's default text stays.
        if(settings != null){
            termsTextView.setText(settings.getTerms());
        }
        realm.close();
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Terms Screen", null);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view and activity references so they are not held after the view is torn
        // down.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
