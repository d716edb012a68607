/*
 * Sets a drawable resource, looked up in the given resources, as the image view's picture.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.res.Resources;
import android.widget.ImageView;

public class ImageLoader {

    public static void loadBackground(ImageView view, Resources res, int drawableId) {
        view.setImageDrawable(res.getDrawable(drawableId));
    }
}
