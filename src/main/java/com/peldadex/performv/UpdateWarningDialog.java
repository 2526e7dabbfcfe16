/*
 * Shows a titleless warning dialog built from the update_warning layout. Its close button opens a
 * set-up web page through the owning activity and then dismisses the dialog.
 */
package com.peldadex.performv;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.peldadex.performvk.R;

public final class UpdateWarningDialog extends Dialog implements View.OnClickListener {
    public ImageButton closeButton;
    public FragmentActivity activity;

    public UpdateWarningDialog(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_warning);
        closeButton = (ImageButton) findViewById(R.id.CloseButton);
        closeButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        Uri uri = Uri.parse("http://www.maker.example/en/products/perform-vk/set-up/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started from the stored activity rather than the dialog's own context, so the viewer
        // opens as an ordinary activity of the caller.
        activity.startActivity(intent);
        dismiss();
    }
}
