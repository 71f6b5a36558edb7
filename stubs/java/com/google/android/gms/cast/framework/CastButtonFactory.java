// Stand-in for Google Cast: the cast button looks for cast devices through the media router; none are found here,
// so the button stays as the app's code sets it.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build());
    }
}
