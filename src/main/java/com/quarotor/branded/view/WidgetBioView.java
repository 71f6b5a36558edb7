/*
 * Fills a bio card from a Widget: initView inflates the layout and caches the child views and the
 * Context, then setBioData loads the thumbnail through Glide, renders the title and two HTML
 * bodies, hides each part whose source string is empty, and sends tapped links to
 * Utility.deepLink. Description links accept "http" URLs and paths starting with "/", while
 * enhanced content links accept only "http" URLs. Every constructor calls initView, so the cached
 * views exist before setBioData runs. hideWidgetBio collapses the whole container.
 */
package com.quarotor.branded.view;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.CustomFontTextViewCondensed;
import com.quarotor.branded.model.Widget;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class WidgetBioView extends RelativeLayout
{
    ConstraintLayout bioContainer;
    ImageView bioImageView;
    CustomFontTextViewCondensed bioTitleTextView;
    TextView bioDescriptionTextView;
    TextView bioEnhancedContentTextView;
    Context context;

    public WidgetBioView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public WidgetBioView(final Context context)
    {
        super(context);
        initView(context);
    }

    public WidgetBioView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates widget_bio_view with this view as parent and looks up the children once so
     * setBioData can reuse them; the constructor's Context is kept for string lookups and as the
     * MainActivity passed to deep links.
     */
    private void initView(final Context context)
    {
        final View convertView = inflate(getContext(), R.layout.widget_bio_view, this);

        this.context = context;
        bioContainer = convertView.findViewById(R.id.bioContainer);
        bioImageView = convertView.findViewById(R.id.bioImageView);
        bioTitleTextView = convertView.findViewById(R.id.bioTitleTextView);
        bioDescriptionTextView = convertView.findViewById(R.id.bioDescriptionTextView);
        bioEnhancedContentTextView = convertView.findViewById(R.id.bioEnhancedContentTextView);
    }

    /**
     * The thumbnail, description and enhanced content getters must not return null, since isEmpty
     * is called on them directly; an empty string hides the matching view instead of leaving blank
     * space.
     */
    public void setBioData(final Widget widget)
    {
        if (!widget.getBioThumbnail().isEmpty())
        {
            final float density = getResources().getDisplayMetrics().density; // Getting screen denity
            // Converts the image view width from pixels to dp for the w query parameter: 360 px at
            // density 3.0 gives 120.0, so the request ends in "?w=120.0&q=75". Before layout the
            // width is 0, giving w=0.0.
            final float imageSize = bioImageView.getWidth() / density; // Size of image view in dp

            Glide
               .with(this)
               .setDefaultRequestOptions(new RequestOptions().timeout(Integer.parseInt(context.getString(R.string.default_image_cache))))
               .load(widget.getBioThumbnail() + "?w=" + imageSize + "&q=75").into(bioImageView);

            bioImageView.setVisibility(VISIBLE);
        }
        else
        {
            bioImageView.setVisibility(GONE);
        }

        bioTitleTextView.setText(Html.fromHtml(widget.getBioTitle()));

        if (!widget.getBioDescription().isEmpty())
        {
            // The cast depends on Html.fromHtml returning a mutable Spannable, so that extra spans
            // can be attached.
            final Spannable spannable = (Spannable) Html.fromHtml(widget.getBioDescription());

            // Covers each link range with an UnderlineSpan whose draw state turns underlining off,
            // so the links keep their URLSpan for clicks but draw without an underline.
            for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
            spannable.setSpan(new UnderlineSpan() {
                                    @Override
                                    public void updateDrawState(TextPaint textPaint) {
                                        textPaint.setUnderlineText(false);
                                    }
                                },
                                spannable.getSpanStart(span), spannable.getSpanEnd(span),
                                0);

            bioDescriptionTextView.setText(spannable);
            bioDescriptionTextView.setVisibility(VISIBLE);
        }
        else
        {
            bioDescriptionTextView.setVisibility(GONE);
        }

        final BetterLinkMovementMethod linkMethod = BetterLinkMovementMethod.linkify(0, bioDescriptionTextView);

        // Returning true marks the tap as consumed; a URL that starts with neither "http" nor "/"
        // returns false and is left to the movement method.
        linkMethod.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
            @Override
            public boolean onClick(final TextView textview, final String url) {
                // Any URL starting with "http", including "https", goes straight to
                // Utility.deepLink; the cast of context to MainActivity throws ClassCastException
                // if the view was built with another Context.
                if (url.startsWith("http"))
                {
                    System.out.println(url);

                    Utility.deepLink(url, "", (MainActivity) context, null);

                    return true;
                }
                else
                if (url.startsWith("/"))
                {
                    // Paths starting with "/" pass through CarbonHelper.parseCarbonURL, and its
                    // result is what gets deep linked.
                    final String carbonUrl = CarbonHelper.parseCarbonURL(url, context);
                    System.out.println(carbonUrl);

                    Utility.deepLink(carbonUrl, "", (MainActivity) context, null);

                    return true;
                }
                else
                    return false;
            }
        });

        if (widget.getBioEnhancedContent().isEmpty())
        {
            bioEnhancedContentTextView.setVisibility(GONE);
        }
        else
        {
            bioEnhancedContentTextView.setVisibility(VISIBLE);

            final Spannable spannable = (Spannable) Html.fromHtml(widget.getBioEnhancedContent());

            // Applies the same underline removal as the description, this time to the enhanced
            // content links.
            for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
                spannable.setSpan(new UnderlineSpan() {
                                            @Override
                                            public void updateDrawState(TextPaint textPaint) {
                                                textPaint.setUnderlineText(false);
                                            }
                                        },
                                  spannable.getSpanStart(span), spannable.getSpanEnd(span),
                                  0);

            bioEnhancedContentTextView.setText(spannable);

            // A separate movement method for this view; unlike the description, a path starting
            // with "/" is not handled here and returns false.
            final BetterLinkMovementMethod linkMethod2 = BetterLinkMovementMethod.linkify(0, bioEnhancedContentTextView);

            linkMethod2.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener()
            {
                @Override
                public boolean onClick(final TextView textview, final String url)
                {
                    if (url.startsWith("http"))
                    {
                        System.out.println(url);

                        Utility.deepLink(url, "", (MainActivity) context, null);

                        return true;
                    }
                    else
                        return false;
                }
            });
        }
    }

    /**
     * Only the container is hidden; setBioData never sets bioContainer visible, so calling it
     * later does not bring the card back.
     */
    public void hideWidgetBio()
    {
        bioContainer.setVisibility(View.GONE);
    }
}
