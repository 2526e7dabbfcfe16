/*
 * Pager adapter that turns a list of news image file names into one page per name. For each page
 * it looks for the file under the current news images folder. Names ending in .gif are shown in a
 * transparent WebView inside a small centred HTML page; other names are decoded into an ImageView.
 * When the file is absent, the GIF page resolves the image against the app assets, and a still
 * image falls back to a drawable of the same base name. The page view itself is the key object
 * handed back to the pager.
 */
package com.peldadex.performv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.peldadex.performvk.R;

import java.io.File;
import java.util.ArrayList;

public final class NewsPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> items;
    LayoutInflater inflater;

    // This backing store only contains the image file names to be viewed
    public NewsPagerAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;

        // The inflater is fetched once here and reused for every page.
        this.inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String fileName = this.items.get(position);

        View itemView;

        // Splits at the last dot only, e.g. "promo.v2.gif" gives "promo.v2" and "gif". A name with
        // no dot yields one token and takes the ImageView path.
        String token[] = fileName.split("\\.(?=[^\\.]+$)");

        // The extension test is case-sensitive, so "banner.GIF" goes to the ImageView branch.
        if (token.length > 1 && token[1].equals("gif")) {
            itemView = inflater.inflate(R.layout.news_gif, container, false);
            WebView webView = (WebView) itemView.findViewById(R.id.gifView);
            // Long presses and clicks are switched off so the page acts as a static picture.
            webView.setLongClickable(false);
            webView.setClickable(false);
            webView.setBackgroundColor(0x00000000);  // Transparent
            // Overview mode with a wide viewport scales the page to fit the WebView width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // Prevent WebView from scrolling
            webView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for move events consumes them, so the WebView never scrolls;
                    // other actions return false and reach the WebView.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            String url = ((AppController)this.context.getApplicationContext()).getCurrentNewsImagesPath() + "/NewsImages/" + fileName;
            File file = new File(url);

            if (file.exists()) {
                // So that other relative files can be directly fetched
                String baseUrl = "file:///" + file.getParentFile() + "/";
                // The name is HTML-encoded so quotes or angle brackets in it cannot end the src
                // attribute. The relative src resolves against the base URL.
                String unencodedHTML = "<html>\n" +
                        "<body bgcolor=\"black\">\n" +
                        "    <table width=\"100%\" height=\"100%\">\n" +
                        "        <tr>\n" +
                        "            <td align=\"center\" valign=\"center\">\n" +
                        "                <img src=\"" + TextUtils.htmlEncode(fileName) + "\">\n" +
                        "            </td>\n" +
                        "        </tr>\n" +
                        "    </table>\n" +
                        "</body>";

                webView.loadDataWithBaseURL(baseUrl, unencodedHTML, "text/html", "utf-8", "");
            }
            else {
                // With no downloaded file, the same relative name is looked up among the app's
                // bundled assets.
                String baseUrl = "file:///android_asset/";

                String unencodedHTML = "<html>\n" +
                        "<body bgcolor=\"black\">\n" +
                        "    <table width=\"100%\" height=\"100%\">\n" +
                        "        <tr>\n" +
                        "            <td align=\"center\" valign=\"center\">\n" +
                        "                <img src=\"" + TextUtils.htmlEncode(fileName) + "\">\n" +
                        "            </td>\n" +
                        "        </tr>\n" +
                        "    </table>\n" +
                        "</body>";

                webView.loadDataWithBaseURL(baseUrl, unencodedHTML, "text/html", "utf-8", "");
            }

            // The page is added to the container here, and destroyItem removes it again.
            container.addView(itemView);
        }
        else {
            itemView = inflater.inflate(R.layout.news_image, container, false);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.imageView);

            String url = ((AppController)this.context.getApplicationContext()).getCurrentNewsImagesPath() +
                    "/NewsImages/" +
                    fileName;

            File file = new File(url);

            if (file.exists()) {
                // decodeFile returns null for an image it cannot decode, which leaves the view
                // empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageView.setImageBitmap(myBitmap);
            }
            else {
                // Same last-dot split as above; for "welcome.png" the drawable looked up is
                // "welcome".
                String pngName[] = fileName.split("\\.(?=[^\\.]+$)");

                Resources resources = this.context.getResources();
                // The lookup uses the base name without extension under the fixed
                // "com.peldadex.performvk" package; 0 means no such drawable and the view stays
                // blank.
                final int resourceId = resources.getIdentifier("com.peldadex.performvk:drawable/" + pngName[0], null, null);
                Integer.toString(resourceId);
                if (resourceId != 0) {
                    imageView.setImageResource(resourceId);
                }
            }

            container.addView(itemView);
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, since that view is the key object.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view as its key.
        return view == object;
    }
}
