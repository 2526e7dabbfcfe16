// Stand-in for appcompat-v7's AlertDialog, which no registry serves: its Builder is the
// platform's AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    /**
     * create() here gives the platform dialog, not appcompat's own AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
