/*
 * Shows one level of a menu as a list and lets the user drill down through nested levels. The menu
 * arrives as a JSON array string plus a title in the fragment arguments, and setUpViews parses it,
 * sets the activity title and binds a SubNavAdapter. A tapped row that carries a "nav" array opens
 * a new SubNavFragment for that array through MainActivity.changeFragment, so each level is its
 * own fragment. Any other row is handed to Utility.deepLink with its href and title. A Realm
 * instance is opened in onAttach, passed to deepLink on taps, and closed in onDestroy.
 */
package com.quarotor.branded;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.SubNavAdapter;
import com.quarotor.branded.helper.Utility;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubNavFragment extends Fragment
{
    private View parentView;
    private ListView listView;
    private SubNavAdapter mAdapter;
    /**
     * Rows of this menu level; it stays null when the argument is missing or fails to parse, and
     * the click handler then ignores taps.
     */
    private JSONArray menuJSON;
    /**
     * Opened in onAttach and closed in onDestroy, so it outlives view recreation and is open for
     * every tap handled while the view exists.
     */
    private Realm realm;
    MainActivity parentActivity = null;

    private RealmChangeListener realmListener = new RealmChangeListener()
    {
        @Override
        public void onChange(Object o)
        {
            loadData();
        }
    };

    public SubNavFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Lets this screen rotate with the sensor to any orientation, whatever the previous screen
        // requested.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView              = inflater.inflate(R.layout.sub_nav, container, false);

        setUpViews();

        return parentView;
    }

    private void loadData()
    {
        // Guards calls made before setUpViews creates the adapter or after onDestroyView clears
        // it.
        if(mAdapter != null){
            mAdapter.setData(menuJSON);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setUpViews()
    {
        // The cast requires the host to be MainActivity, since changeTitle and changeFragment are
        // called on it.
        parentActivity = (MainActivity)getActivity();

        String title            = "";
        Bundle bundle = getArguments();
        if(bundle != null){
            // These are the same keys the click handler below writes when it opens a nested level.
            String menuJSONString = bundle.getString("menuJSON", null);
            title = bundle.getString("title", null);

            if(menuJSONString != null){
                try
                {
                    menuJSON = new JSONArray(menuJSONString);
                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // An absent or empty title falls back to the fixed default label.
        if(title != null && !title.equals("")){
            parentActivity.changeTitle(title);
        }else{
            parentActivity.changeTitle("Festival Info");
        }

        listView = (ListView) parentView.findViewById(R.id.listView);

        mAdapter = new SubNavAdapter(getActivity());
        listView.setAdapter(mAdapter);
        loadData();

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list position is used directly as the index into menuJSON, so rows must
                // appear in array order.
                if(menuJSON != null && menuJSON.length() > 0)
                {
                    try
                    {
                        JSONObject rowJSON = menuJSON.getJSONObject(position);

                        String title = "";
                        String href = "";

                        // A missing title or href key leaves that value as an empty string, and
                        // that string is what deepLink receives.
                        if(rowJSON.optString("title", null) != null)
                        {
                            title = rowJSON.getString("title");
                        }

                        if(rowJSON.optString("href", null) != null)
                        {
                            href = rowJSON.getString("href");
                        }

                        try
                        {
                            // getJSONArray throws when "nav" is absent or is not an array, so leaf
                            // rows reach the catch below.
                            if(rowJSON.getJSONArray("nav") != null)
                            {
                                JSONArray subMenuJSON = rowJSON.getJSONArray("nav");

                                // The child level receives only its own sub-array, serialized back
                                // to a string, under the same argument keys that setUpViews reads,
                                // and its row title becomes the new screen title.
                                SubNavFragment vFragment = new SubNavFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("menuJSON", subMenuJSON.toString());
                                bundle.putString("title", title);
                                vFragment.setArguments(bundle);

                                parentActivity.changeFragment(vFragment);
                            }
                            else
                            {
                                Utility.deepLink(href, title, parentActivity, realm);
                            }
                        }
                        catch(JSONException ex1)
                        {
                            // No sub menu: open the row's link instead
                            Utility.deepLink(href, title, parentActivity, realm);
                        }

                    }
                    catch(JSONException ex)
                    {
                    }
                }
            }
        };

        listView.setOnItemClickListener(listener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Views and listeners are released here, while the Realm stays open until onDestroy.
        Utility.unbindDrawables(listView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        parentView              = null;
        parentActivity = null;
        listView                = null;
        mAdapter                = null;

        System.gc();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with getDefaultInstance in onAttach; each opened instance needs exactly one close.
        realm.close();
    }
}
