// Stand-in for com.google.android.gms.plus.PlusShare of Google Play services. A plain stand-in: the
// Google+ share host can't be had here, so the Builder makes a plain ACTION_SEND text intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

public class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        public Builder(Activity activity) {
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
