package com.mivorio.dev137436.app381280;

import android.widget.ImageView;
import android.widget.TextView;

/** Fills the views of a list row from the item's column values. */
public interface ItemBindingUtils {

    /** Shows text, or hides the view when text is null or empty. */
    void bindText(TextView view, CharSequence text);

    /** Shows an item date relative to now, or hides the view when it is empty or does not parse. */
    void bindDate(TextView view, String date);

    /** Loads the image at url, cropped to widthRatio:heightRatio, or hides the view without one. */
    void bindImage(ImageView view, String url, int widthRatio, int heightRatio);
}
