/*
 * Builds the rows of a navigation menu list: the stored menu items come first, then fixed rows for
 * saved articles, settings, feedback and closing the app, plus a debugger row when the debugMode
 * preference is set. setData must be called before any rows appear. It stores the Realm results,
 * keeps the Realm that getView queries for alert counts, and uses a timestamp in shared
 * preferences to decide whether cached icons should be evicted and downloaded again. getCount
 * reports the item count plus four or five fixed rows, and getView maps each position to a menu
 * item or to a fixed row by its offset past the item count. Icons load through Universal Image
 * Loader with a generic placeholder, and resource flags set once at construction decide whether
 * icons show and whether row text is uppercased.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Alert;
import com.quarotor.branded.model.MenuItem;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

public class MenuAdapter extends BaseAdapter {
    
    private Context mContext;
    private LayoutInflater mInflater = null;
    private RealmResults<MenuItem> menuItems;
    private Realm realm;
    /**
     * Shared by every icon load: the generic menu drawable covers loading, an empty URI and
     * failure, and images are cached in memory and on disk, decoded as RGB_565 and scaled exactly
     * to the view.
     */
    private DisplayImageOptions options;
    
    private boolean usesIcons = false;
    private boolean uppercaseFonts = false;
    /**
     * Set by setData. While it is true, every bind of an icon row, not just the first, evicts that
     * icon's URL from both caches before displaying it, so the image is fetched again.
     */
    private boolean refreshIcons = false;
    /**
     * 43200 seconds is 12 hours, the age the stored refresh timestamp must exceed before icons are
     * refreshed again.
     */
    private int contentCacheTimeInSeconds = 43200;

    /**
     * Reassigned on every getView call, so it only ever refers to the holder of the row currently
     * being bound.
     */
    private ViewHolder mHolder = null;
    /**
     * Shared-preferences key holding the epoch milliseconds of the last icon refresh.
     */
    private static final String lastModifiedMenuDateString = "lastModifiedMenuDate";
    
    public MenuAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_generic)
                .showImageForEmptyUri(R.drawable.menu_generic)
                .showImageOnFail(R.drawable.menu_generic)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
        // Both flags are read once here, so a resource change only takes effect in a newly built
        // adapter.
        this.usesIcons = context.getResources().getBoolean(R.bool.menu_icons);
        this.uppercaseFonts = context.getResources().getBoolean(R.bool.uppercase_fonts);
    }

    /**
     * The realm must stay usable for as long as rows are bound, because getView runs the alert
     * query against it.
     */
    public void setData(RealmResults<MenuItem> menus, Realm realm) {
        this.menuItems = menus;
        this.realm = realm;
        SharedPreferences prefs = mContext.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Example: a timestamp stored 13 hours ago gives a diff of 46800, which is over 43200, so
        // the refresh flag is set and the timestamp is reset to now. One stored 11 hours ago gives
        // 39600, so nothing refreshes and the stored time is left alone. The window is therefore
        // measured from the last refresh, not from the last call.
        if(prefs.contains(lastModifiedMenuDateString)) {
            Date lastModifiedDate = new Date(prefs.getLong(lastModifiedMenuDateString, 0));
            Date currentDate = new Date();
            // The subtraction is divided down to whole seconds, and abs makes a timestamp lying in
            // the future count by its distance as well.
            long diff = Math.abs((lastModifiedDate.getTime()-currentDate.getTime())/1000);
            if(diff > contentCacheTimeInSeconds) {
                refreshIcons = true;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(lastModifiedMenuDateString, new Date().getTime());
                editor.commit();
            } else {
                refreshIcons = false;
            }
        } else {
            // On first use there is no timestamp yet, so the current time is recorded and icons
            // are refreshed straight away.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(lastModifiedMenuDateString, new Date().getTime());
            editor.commit();
            refreshIcons = true;
        }
    }
    
    @Override
    public int getCount() {
        // With no items, the fixed rows are hidden too, so the list is completely empty.
        if(menuItems == null || menuItems.size() == 0) {
            return 0;
        }
        SharedPreferences prefs = mContext.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Example: 6 menu items with debugMode off gives 10 rows, at positions 0 to 9. With
        // debugMode on there are 11 rows, and position 10 is the Debugger row.
        int extras = 4;
        if(prefs.contains("debugMode") && prefs.getBoolean("debugMode", false)) {
            extras = 5;
        }
        return menuItems.size()+extras;
    }

    @Override
    public Object getItem(int position) {
        if(menuItems != null && menuItems.get(position) != null) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets a fresh holder stored as its tag, while a recycled row hands back its own
        // holder. The views are still looked up again on every bind.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_row_menu, parent, false);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.menuTextView  = (TextView) convertView.findViewById(R.id.menuTextView);
        mHolder.menuImageView = (ImageView) convertView.findViewById(R.id.menuImageView);
        mHolder.menuLine = (ImageView) convertView.findViewById(R.id.menuLine);

        // Make sure there are menu items:
        if(menuItems != null && menuItems.size() > 0) {
            // The separator line is hidden by default and shown only on the Saved Articles row.
            // Because rows are recycled, it has to be reset on every bind.
            if (mHolder.menuLine != null) {
                mHolder.menuLine.setVisibility(View.GONE);
            }
            if(position < menuItems.size() ) {
                if(menuItems.get(position) != null) {
                    MenuItem menuItem = menuItems.get(position);

                    // Use the item title as the row text:
                    if (mHolder.menuTextView != null && menuItem != null && menuItem.getTitle() != null) {
                        String title = menuItem.getTitle();
                        // The title must equal "Alerts" exactly. The query counts alerts that are
                        // neither deleted nor seen and whose date, compared in milliseconds, falls
                        // after the moment 14 days ago. Example: 3 matches gives "Alerts (3)",
                        // while 0 keeps the plain title.
                        if(title.equals("Alerts")) {
                            // Show the count of unseen alerts from the last two weeks...
                            Calendar twoWeeksBefore = Calendar.getInstance();
                            twoWeeksBefore.add(Calendar.DATE, -14);
                            RealmResults<Alert> allAlerts = realm.where(Alert.class)
                                    .equalTo("deleted",false)
                                    .equalTo("seen", false)
                                    .greaterThan("date", twoWeeksBefore.getTimeInMillis())
                                    .findAll();

                            if(allAlerts.size() > 0) {
                                title = "Alerts ("+allAlerts.size()+")";
                            }
                        }
                        mHolder.menuTextView.setText(title);
                    }
                    if(mHolder.menuImageView != null) {
                        // An item with a non-empty icon URL loads that URL. An item with no icon
                        // gets the generic drawable when icons are on, and the image is hidden
                        // when icons are off.
                        if(menuItem != null && menuItem.getIcon() != null && !menuItem.getIcon().isEmpty() && usesIcons) {
                            if(refreshIcons) {
                                MemoryCacheUtils.removeFromCache(menuItem.getIcon(), ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(menuItem.getIcon(), ImageLoader.getInstance().getDiskCache());
                            }
                            ImageLoader.getInstance().displayImage(menuItem.getIcon(), mHolder.menuImageView, options);
                        } else if (usesIcons) {
                            mHolder.menuImageView.setImageResource(R.drawable.menu_generic);
                        } else {
                            mHolder.menuImageView.setVisibility(View.GONE);
                        }
                    }
                }
            } else if(position == menuItems.size()) {
                if(mHolder.menuTextView != null) {
                    mHolder.menuTextView.setText("Saved Articles");
                }
                // Every fixed row follows the same pattern: evict the fixed icon URL when
                // refreshing, display it, or hide the image when icons are off.
                if(mHolder.menuImageView != null && usesIcons) {
                    if(refreshIcons) {
                        MemoryCacheUtils.removeFromCache("https://cdn.example/global/icons/SavedArticlesMenuIcon@3x.png", ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache("https://cdn.example/global/icons/SavedArticlesMenuIcon@3x.png", ImageLoader.getInstance().getDiskCache());
                    }
                    ImageLoader.getInstance().displayImage("https://cdn.example/global/icons/SavedArticlesMenuIcon@3x.png", mHolder.menuImageView, options);
                } else {
                    mHolder.menuImageView.setVisibility(View.GONE);
                }
                // This is the only row that makes the separator visible.
                if(mHolder.menuLine != null) {
                    mHolder.menuLine.setVisibility(View.VISIBLE);
                }
            } else if(position == menuItems.size()+1) {
                if(mHolder.menuTextView != null) {
                    mHolder.menuTextView.setText("Settings");
                }
                if(mHolder.menuImageView != null && usesIcons) {
                    if(refreshIcons) {
                        MemoryCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", ImageLoader.getInstance().getDiskCache());
                    }
                    ImageLoader.getInstance().displayImage("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", mHolder.menuImageView, options);
                } else {
                    mHolder.menuImageView.setVisibility(View.GONE);
                }
            } else if(position == menuItems.size()+2) {
                if(mHolder.menuTextView != null) {
                    mHolder.menuTextView.setText("Send App Feedback");
                }
                if(mHolder.menuImageView != null && usesIcons) {
                    if(refreshIcons) {
                        MemoryCacheUtils.removeFromCache("https://cdn.example/global/icons/menu-sendFeedback@3x.png", ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache("https://cdn.example/global/icons/menu-sendFeedback@3x.png", ImageLoader.getInstance().getDiskCache());
                    }
                    ImageLoader.getInstance().displayImage("https://cdn.example/global/icons/menu-sendFeedback@3x.png", mHolder.menuImageView, options);
                } else {
                    mHolder.menuImageView.setVisibility(View.GONE);
                }
            } else if(position == menuItems.size()+3) {
                if(mHolder.menuTextView != null) {
                    mHolder.menuTextView.setText("Close App");
                }
                if(mHolder.menuImageView != null && usesIcons) {
                    if(refreshIcons) {
                        MemoryCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsCloseIcon@3x.png", ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsCloseIcon@3x.png", ImageLoader.getInstance().getDiskCache());
                    }
                    ImageLoader.getInstance().displayImage("https://cdn.example/global/icons/SettingsCloseIcon@3x.png", mHolder.menuImageView, options);
                } else {
                    mHolder.menuImageView.setVisibility(View.GONE);
                }
            } else if(position == menuItems.size()+4) {
                if(mHolder.menuTextView != null) {
                    mHolder.menuTextView.setText("Debugger");
                }
                // The Debugger row reuses the same icon URL as Settings.
                if(mHolder.menuImageView != null && usesIcons) {
                    if(refreshIcons) {
                        MemoryCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", ImageLoader.getInstance().getDiskCache());
                    }
                    ImageLoader.getInstance().displayImage("https://cdn.example/global/icons/SettingsMenuIcon@3x.png", mHolder.menuImageView, options);
                } else {
                    mHolder.menuImageView.setVisibility(View.GONE);
                }
            }
            // This runs after the text is set, so it also uppercases the alert count title and the
            // fixed row labels, using the default locale.
            if(uppercaseFonts) {
                // Apply the uppercase fonts string:
                mHolder.menuTextView.setText(mHolder.menuTextView.getText().toString().toUpperCase());
            }
        }
        return convertView;
    }

    // Hold this stuff in one place:
    private final class ViewHolder {
        /**
         * These are filled by findViewById on each bind, so a missing view id leaves the field
         * null and the null checks above skip it.
         */
        TextView menuTextView;
        ImageView menuImageView;
        ImageView menuLine;
    }

}
