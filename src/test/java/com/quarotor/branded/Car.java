package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.service.StreamService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// A car's head unit (Android Auto), which is not here: it connects to the app's media browser service as a
// MediaBrowserCompat, browses its items and plays or pauses them through the service's media session.
final class Car {

    static MediaBrowserCompat connect() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(application, StreamService.class);
        // Robolectric does no real binding, so binding this component returns the binder from the
        // in-process service's onBind. The action must be SERVICE_INTERFACE because
        // MediaBrowserServiceCompat only hands out its binder for that action.
        shadowOf(application).setComponentNameAndServiceForBindService(component,
                Screen.service(StreamService.class).onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // One-element array because the anonymous callback can only capture effectively final
        // locals.
        final boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(application, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        // onConnected arrives asynchronously. If it never comes, fail here rather than hand back a
        // browser that cannot subscribe.
        if (!Screen.waitFor(() -> connected[0])) {
            throw new IllegalStateException("the media browser service did not connect");
        }
        return browser;
    }

    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        final boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        // The result of the wait is ignored, so if the children never load the returned list is
        // empty.
        Screen.waitFor(() -> loaded[0]);
        // Unsubscribing stops later child changes from appending to the list already returned.
        browser.unsubscribe(parentId);
        return items;
    }

    // The car's play and pause reach the app's media session the way the system hands a controller's commands to it:
    // Robolectric has no system media session service, so they are handed to the session's own callback.
    static MediaSessionCompat.Callback controls(MediaBrowserCompat browser) throws Exception {
        MediaSessionCompat session = BrandedApplication.getContext().getmSession();
        // mImpl is private, and its runtime type is what exposes getCallback. Renaming either in
        // the support library breaks this lookup.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method callback = impl.getType().getMethod("getCallback");
        // The implementation class need not be public, so the method is made accessible before
        // invoking it.
        callback.setAccessible(true);
        return (MediaSessionCompat.Callback) callback.invoke(impl.get(session));
    }
}
