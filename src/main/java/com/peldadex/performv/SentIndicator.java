/*
 * Animates the sent mark on a preset row and keeps, in presetName, the last preset sent so
 * fragments can find its row. Callers share one instance through getInstance.
 */
package com.peldadex.performv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class SentIndicator {
    private static SentIndicator instance = new SentIndicator();
    String presetName = "";
    private long duration = 800;
    private float targetAlpha = 1.0f;
    private float startAlpha = 0.f;

    public static SentIndicator getInstance() {
        return instance;
    }

    /**
     * Starts the mark fully transparent and fades it to opaque over 800 ms; the name turns bold
     * only when the fade ends.
     */
    public void fadeIn(final ImageView imageView, final TextView textView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(startAlpha);
        imageView.animate()
                .alpha(targetAlpha)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        imageView.setVisibility(View.VISIBLE);
                        textView.setTypeface(null, Typeface.BOLD);
                    }
                });
    }

    /**
     * Sets the name back to normal weight at once, fades the mark out, then makes it invisible so
     * it keeps its space in the row.
     */
    public void fadeOut(final ImageView imageView, final TextView textView) {
        if (imageView.equals(null)) {
            return;
        }

        textView.setTypeface(null, Typeface.NORMAL);

        imageView.animate()
                .alpha(startAlpha)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                });
    }
}
