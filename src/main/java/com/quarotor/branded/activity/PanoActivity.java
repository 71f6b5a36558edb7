/*
 * Loads the "imageURL" extra with Glide into an ImageView inside a horizontal scroller on a black
 * background. The image fills the scroller's height and leaves its width open. adjustViewBounds
 * with FIT_START lets the width follow the picture's aspect ratio, so a wide panorama scrolls
 * starting from its left edge.
 */
package com.quarotor.branded.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

// A panorama picture (its "imageURL") at the screen's full height, panned sideways.
public class PanoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setBackgroundColor(0xff000000);
        scrollView.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(scrollView);
        // Glide ties the load to this activity, so the request stops when the activity is
        // destroyed.
        Glide.with(this).load(getIntent().getStringExtra("imageURL")).into(imageView);
    }
}
