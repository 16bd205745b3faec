/*
 * Binds an ImageMatcher task to a bitmap by wrapping the bitmap in a BitmapDrawable built with the
 * given resources.
 */
package org.me.image.holders;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.me.image.icons.ImageMatcher;
import org.me.file.templates.WorkerDrawable;

public class WorkHolder extends WorkerDrawable<ImageMatcher> {

    public WorkHolder(ImageMatcher task, Resources res, Bitmap bitmap) {
        super(task, res, new BitmapDrawable(res, bitmap));
    }
}
