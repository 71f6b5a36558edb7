// Stand-in for ChatKit: loads an image (a message's picture or a user's avatar) into a view; the app supplies it.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
