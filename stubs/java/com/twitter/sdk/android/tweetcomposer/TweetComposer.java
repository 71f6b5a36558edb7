// Stand-in for Twitter Kit's tweet composer: builds the intent that shares the text (and picture) with the Twitter app
// (its package, com.twitter.android); the caller looks for an app that answers it.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    public static class Builder {
        private String text = "";
        private Uri image;

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android").putExtra(Intent.EXTRA_TEXT, text);
            if (image == null) {
                return intent.setType("text/plain");
            }
            return intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
