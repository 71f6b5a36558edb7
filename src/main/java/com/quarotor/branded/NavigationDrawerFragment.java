/*
 * Builds the drawer list in onCreateView from the MenuItem rows in the default Realm, sorted by
 * order, and reloads them into MenuAdapter on every Realm change. The host activity must call
 * setUp with its DrawerLayout before a row is tapped, because selectItem closes that drawer. A
 * tapped position below the item count opens a sub-menu or a deep link. The positions just past it
 * map, in order, to saved articles, settings, the feedback mail, exit and the debugger. The Realm
 * is opened with the view and closed in onDestroyView.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.MenuAdapter;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.MenuItem;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

// The side menu: the station's menu items, then the app's fixed rows (see MenuAdapter).
public class NavigationDrawerFragment extends Fragment {

    /**
     * Null until setUp runs.
     */
    public DrawerLayout mDrawerLayout;
    private MenuAdapter mAdapter;
    private RealmResults<MenuItem> menuItems;
    private Realm realm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Opened with the view, matching the close in onDestroyView.
        realm = Realm.getDefaultInstance();
        mAdapter = new MenuAdapter(getActivity());
        loadMenu();
        // The home page replaces the menu items: show them as they change.
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                loadMenu();
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    public void setUp(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        // The toggle ties the drawer to the action bar's home button; both accessibility strings
        // reuse the app name.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(drawerToggle);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Syncs the indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void loadMenu() {
        menuItems = realm.where(MenuItem.class).sort("order", Sort.ASCENDING).findAll();
        // The adapter receives the live results and the Realm; list positions past the results are
        // the fixed rows that selectItem handles below.
        mAdapter.setData(menuItems, realm);
        mAdapter.notifyDataSetChanged();
    }

    private void selectItem(int position) {
        MainActivity activity = (MainActivity) getActivity();
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // For example, with 5 menu items, positions 0 to 4 are items, 5 is saved articles, 6
        // settings, 7 feedback, 8 exit and 9 the debugger; any other position does nothing.
        if (position < menuItems.size()) {
            MenuItem menuItem = menuItems.get(position);
            // An item with sub-menu rows opens them as a list; the others follow their link.
            if (menuItem.getSubNav() != null && !menuItem.getSubNav().equals("[]")) {
                SubNavFragment subNavFragment = new SubNavFragment();
                Bundle arguments = new Bundle();
                // The sub-menu JSON is passed on as a string; the "[]" check above counts an empty
                // array as no sub-menu.
                arguments.putString("menuJSON", menuItem.getSubNav());
                arguments.putString("title", menuItem.getTitle());
                subNavFragment.setArguments(arguments);
                activity.changeFragment(subNavFragment);
            } else {
                Utility.deepLink(menuItem.getHref(), menuItem.getTitle(), activity, realm);
            }
        } else if (position == menuItems.size()) {
            activity.changeFragment(new SavedArticlesFragment());
        } else if (position == menuItems.size() + 1) {
            activity.changeFragment(new SettingsFragment());
        } else if (position == menuItems.size() + 2) {
            // With no Contact row stored yet, the mail opens with an empty recipient.
            Contact contact = realm.where(Contact.class).findFirst();
            Utility.openSendEmail(activity, contact == null ? "" : contact.getFeedbackEmail(), "Feedback", "Send App Feedback", false);
        } else if (position == menuItems.size() + 3) {
            activity.finish();
        } else if (position == menuItems.size() + 4) {
            activity.changeFragment(new DebuggerFragment());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }
}
