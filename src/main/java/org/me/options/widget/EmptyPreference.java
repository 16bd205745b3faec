/*
 * Non-selectable preference row that only inflates the empty_preference layout, leaving a visual
 * gap between other preference entries. onBindView adds nothing to the default binding.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import org.me.constant.Constant;
import org.alvivel.detector.R;

/**
 * Custom preference (preference category - layout). Usefull for separate preference controllers
 * */
public final class EmptyPreference extends Preference implements Constant
{
    public EmptyPreference(final Context context)
    {
        super(context);
        
        setLayoutResource(R.layout.empty_preference);
        setSelectable(false);
    }

    protected void onBindView(View view)
    {
        super.onBindView(view);
    }
}
