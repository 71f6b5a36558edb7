// Stand-in for PhotoView: called on a tap on the photo, with the tap as a fraction of the photo's size.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
