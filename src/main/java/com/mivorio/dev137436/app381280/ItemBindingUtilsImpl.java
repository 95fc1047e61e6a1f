/*
 * Fills row views: text is shown or hidden depending on whether it is empty, dates become times
 * relative to now through DateParser, and images load through Glide.
 */
package com.mivorio.dev137436.app381280;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void bindText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bindDate(TextView view, String date) {
        Date itemDate = TextUtils.isEmpty(date) ? null : DateParser.parse(date);
        // Text that does not parse gives null, which bindText hides.
        bindText(view, itemDate == null ? null : DateParser.formatRelative(itemDate, new Date()));
    }

    @Override
    public void bindImage(ImageView view, String url, int widthRatio, int heightRatio) {
        if (TextUtils.isEmpty(url)) {
            // Clearing cancels any load started for a recycled view, so an old image cannot arrive
            // later.
            Glide.clear(view);
            view.setVisibility(View.GONE);
        } else {
            // Example: a 16:9 ratio requests 640 by 360. The height is 640 times heightRatio
            // divided by widthRatio, rounded down.
            view.setVisibility(View.VISIBLE);
            // A drawable of the given ratio makes the AspectRatioImageView take that ratio.
            Glide.with(view.getContext()).load(url).override(640, 640 * heightRatio / widthRatio).centerCrop().into(view);
        }
    }
}
