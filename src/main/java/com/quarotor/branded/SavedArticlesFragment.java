/*
 * Lists the articles saved in the local Realm, newest first, and lets the user open one or delete
 * it with a right-to-left swipe. The Realm instance opened in onAttach backs every query and is
 * closed in onDestroy. loadData refreshes the inherited on-air data and the sorted SavedArticle
 * results for the adapter; it runs in onResume and whenever the static handler receives message 1.
 * A tap opens an ArticleFragment for the article's URL through MainActivity. A confirmed swipe
 * deletes the matching UserSavedArticle rows for the current Parse user, then downloads the saved
 * list again and notifies the adapter.
 */
package com.quarotor.branded;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.SavedArticlesAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.SwipeDetector;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class SavedArticlesFragment extends BrandedFragment {
    private static final String analyticsScreenClass = "Saved Articles Screen";

    private View parentView;
    private Realm realm;
    private ListView listView;
    private SavedArticlesAdapter mAdapter;
    private RealmResults<SavedArticle> savedArticles;
    /**
     * Installed as the list's touch listener; the item click handler asks it whether the touch was
     * a swipe and in which direction.
     */
    private SwipeDetector swipeDetector = new SwipeDetector();
    /**
     * Static and replaced on every onCreateView, so code outside this class can post what == 1 to
     * reload the list.
     */
    public static Handler handler;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Opened per fragment and closed in onDestroy; the RealmResults held in savedArticles read
        // through this instance.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        parentView = layoutInflater.inflate(R.layout.fragment_saved_articles, container, false);

        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                //Message 1 requests a data refresh
                if (message.what == 1) {
                    loadData();
                }
            }
        };

        // listenLiveView and onAirInfo are inherited fields used by setupListenLive in loadData.
        listenLiveView = parentView.findViewById(R.id.listenLiveView);

        listView = parentView.findViewById(R.id.listView);
        listView.setOnTouchListener(swipeDetector);

        AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, View v, final int position, long arg3) {
                // The same click event is treated as a swipe or a tap depending on what the
                // detector saw during the touch.
                if(swipeDetector.swipeDetected()) //If the item was swiped
                {
                    // Swipes in other directions do nothing.
                    if(swipeDetector.getAction() == SwipeDetector.Action.RL) //If the item was swiped right to left
                    {
                        //Ask the user if they really want to delete this saved article
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure you want to delete this saved article?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteSavedArticle(position);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                }
                else
                {
                    // Skips the tap when results have not been loaded yet.
                    if (savedArticles != null && savedArticles.get(position) != null) {
                        SavedArticle savedArticle = savedArticles.get(position);
                        //If the saved article is still valid
                        if(savedArticle.isValid()) {
                            Fragment newFragment = new ArticleFragment();
                            Bundle extras = new Bundle();
                            extras.putString("requestURLString", savedArticle.getUrl());
                            // The value 1 marks to ArticleFragment that the URL comes from a saved
                            // article.
                            extras.putInt("loadingSavedArticle", 1);
                            newFragment.setArguments(extras);

                            ((MainActivity)getActivity()).changeFragment(newFragment);
                        }
                    }
                }
            }
        };
        listView.setOnItemClickListener(listViewListener);

        mAdapter = new SavedArticlesAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setEmptyView(parentView.findViewById(R.id.emptyElement));

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle("Saved Articles");

        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.USER, analyticsScreenClass, null, null, null, getActivity());
    }

    private void loadData() {
        // The on-air results are refreshed together with the list so the listen-live view matches
        // the current data.
        onAirInfo = realm.where(OnAir.class).findAll();

        setupListenLive();

        savedArticles = realm.where(SavedArticle.class).findAll();
        String fields[] = new String[] {"dateGMT"};
        Sort sort[] = new Sort[] {Sort.DESCENDING};
        // Sorted by dateGMT descending, so the newest saved article is at position 0, which
        // matches the list positions used by the click and delete handlers.
        savedArticles = savedArticles.sort(fields, sort);

        mAdapter.setData(savedArticles);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes only the server-side rows; the local Realm list changes when
     * downloadAndImportSavedArticles imports the new server state. Without a logged-in user,
     * nothing happens.
     */
    private void deleteSavedArticle(int position) {
        if(savedArticles != null && savedArticles.get(position) != null) {
            SavedArticle savedArticle = savedArticles.get(position);

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                ParseQuery<ParseObject> userSavedArticleQuery = ParseQuery.getQuery("UserSavedArticle");
                userSavedArticleQuery.whereEqualTo("user", user);
                userSavedArticleQuery.whereEqualTo("url", savedArticle.getUrl());
                // Matches on user and URL, so every duplicate row for that URL is removed, and
                // each deletion starts its own re-download.
                userSavedArticleQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> savedArticleList, ParseException e) {
                        if (e == null) {
                            for (ParseObject savedArticle : savedArticleList) {
                                // The delete error is not checked, so the re-download runs even
                                // when the deletion failed.
                                savedArticle.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        //Update the saved articles on the local storage
                                        SavedArticle.downloadAndImportSavedArticles(
                                                new OnSavedArticlesDownloadCompleteListener() {
                                                    @Override
                                                    public void onSavedArticlesDownloadComplete() {
                                                        //Refresh the UI if it is still shown
                                                        if (mAdapter != null) {
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        //Unbind any views you're holding here
        Utility.unbindDrawables(listView);
        listView.setOnItemClickListener(null);
        parentView = null;
        listView = null;
        mAdapter = null;

        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here matches the getDefaultInstance call in onAttach; savedArticles cannot be
        // read after this.
        realm.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
