/*
 * Shows one item with an image, a title and an optional play button, each driven by an optional
 * key in the arguments Bundle. The image is requested only after layout, with the view's width in
 * dp passed as a query parameter. The title is parsed as HTML and upper-cased unless a boolean
 * resource asks for mixed case. The "url" and "youtubeId" keys make the whole layout and the play
 * button open deep links through Utility, passing the title along. A missing key leaves its view
 * as the layout defines it.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.CustomFontTextViewBold;

public class DLFragment extends Fragment {
    public static final String ARG_OBJECT = "object";
    private View parentView;
    private ImageView dlImageView;
    private ImageButton playVideoButton;
    private CustomFontTextViewBold dlTitleTextView;
    private ConstraintLayout dlLayout;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        parentView = inflater.inflate(R.layout.fragment_dl, container, false);

        dlImageView = parentView.findViewById(R.id.dl_image);
        dlTitleTextView = parentView.findViewById(R.id.title_textview);
        playVideoButton = parentView.findViewById(R.id.playVideoButton);
        dlLayout = parentView.findViewById(R.id.dl_layout);

        String title = "";
        String youtubeId;
        final Bundle args = getArguments();
        if(args!=null) {
            if(args.containsKey("imageUrl")) {
                final String imageUrl = args.getString("imageUrl", null);
                // Density converts the laid-out pixel width into dp for the request.
                final float scale = getResources().getDisplayMetrics().density;
                if(imageUrl!=null) {
                    // the view's width is known once it is laid out
                    dlImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The width is a float in dp, so 1080 px at density 3.0 gives 360.0
                            // and the request ends with "?w=360.0&q=75".
                            final float width = ((dlImageView.getWidth())/scale);
                            Glide.with(dlImageView).setDefaultRequestOptions(new RequestOptions()
                                    .timeout(Integer.parseInt(dlImageView.getContext().getString(R.string.default_image_cache)))
                            ).load(imageUrl+"?w=" + width + "&q=75").into(dlImageView);
                        }
                    });
                }
            }

            if(args.containsKey("title")) {
                // The title is also handed to both deep links; without a "title" key they receive
                // an empty string.
                title = args.getString("title", null);
                Spanned titleSpan = Html.fromHtml(title);
                // The resource chooses between the HTML-styled text and Utility.csToUpperCase
                // applied to the same Spanned.
                if(getResources().getBoolean(R.bool.dl_font_mixed_case)) {
                    dlTitleTextView.setText(titleSpan);
                } else {
                    dlTitleTextView.setText(Utility.csToUpperCase(titleSpan));
                }
            }

            if(args.containsKey("url")) {
                final String url = args.getString("url", null);
                // A final copy is needed because the anonymous listener can capture only
                // effectively final locals; it holds the title as set above.
                final String finalTitle = title;
                dlLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        System.out.println("URL: "+url);
                        Utility.deepLink(url, finalTitle, (MainActivity) getActivity(), null);
                    }
                });
            }

            if(args.containsKey("youtubeId")) {
                youtubeId = args.getString("youtubeId");
                if(!youtubeId.isEmpty()) {
                    playVideoButton.setVisibility(View.VISIBLE);
                    final String finalTitle = title;
                    playVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utility.deepLink("app://youtube/"+ youtubeId, finalTitle, (MainActivity) getActivity(), null);
                        }
                    });
                }
            }
        }

        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

}
