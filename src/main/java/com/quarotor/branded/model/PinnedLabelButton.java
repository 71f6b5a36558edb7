/*
 * setPinnedLabel sets the button's text and an optional icon on its left in one call. It sizes the
 * icon and the gap from the button's current text size, so a text size set afterwards leaves them
 * unscaled.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

/**
 * The label pinned on a row's image: the pinned text (e.g. "FEATURED") and, for galleries, a gallery badge icon.
 */
public class PinnedLabelButton extends AppCompatButton {

    public PinnedLabelButton(Context context) {
        super(context);
    }

    public PinnedLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedLabelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPinnedLabel(String pinnedLabel, boolean galleryBadge, Context context) {
        Drawable badge = null;
        if (galleryBadge) {
            // Uses the platform's stock gallery icon; if it cannot be loaded, badge stays null and
            // only the text shows.
            badge = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_gallery);
            if (badge != null) {
                // Square icon 1.2 times the text size: at 20px text, Math.round(24.0) gives 24 by
                // 24.
                int size = Math.round(getTextSize() * 1.2f);
                badge.setBounds(0, 0, size, size);
            }
        }
        // Setting null when there is no badge clears an icon left over from an earlier call.
        setCompoundDrawables(badge, null, null, null);
        // The gap is a third of the text size, so 20px text gives round(6.67) = 7, and an empty
        // label gets 0. pinnedLabel must not be null, because isEmpty is called on it.
        setCompoundDrawablePadding(pinnedLabel.isEmpty() ? 0 : Math.round(getTextSize() / 3));
        setText(pinnedLabel);
    }
}
