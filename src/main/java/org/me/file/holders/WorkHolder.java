/*
 * A WorkerDrawable bound to an IconMatcher. When it is set on an ImageView, IconMatcher.get reads
 * the owning task back through getTask().
 */
package org.me.file.holders;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import org.me.file.icons.IconMatcher;
import org.me.file.templates.WorkerDrawable;

public final class WorkHolder extends WorkerDrawable<IconMatcher> {

    public WorkHolder( IconMatcher bitmapFetchTask ) {
        super( bitmapFetchTask );
    }

    public WorkHolder( IconMatcher bitmapFetchTask, Resources res, BitmapDrawable bitmap ) {
        super( bitmapFetchTask, res, bitmap );
    }
}
