package org.me.options.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.me.constant.Constant;
import org.alvivel.detector.R;

/**
 * Non-selectable preference that shows HTML text with clickable links and an optional divider. The
 * text comes from the textRes attribute or later from setContent. Each setter calls notifyChanged
 * so the row is rebound and onBindView applies the new text.
 */
public class InfoPreference extends Preference implements Constant
{
    private String mContent = null;
    private boolean mDivider = false;
    
    public InfoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // -1 marks that no text resource was given; mContent then stays null and the text view
        // keeps what the layout defines.
        int idText = -1;
        
        // The text resource and the divider flag are read by their R.styleable.contentText indices.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.contentText, 0, 0);
        
        try
        {
            idText = styledAttributes.getResourceId(R.styleable.contentText_textRes, -1);
            mDivider = styledAttributes.getBoolean(R.styleable.contentText_showDivider, false);
        }
        finally
        {
            // Recycling in finally releases the attribute array even if reading throws.
            styledAttributes.recycle();
        }

        setLayoutResource(R.layout.info_preference);
        setSelectable(false);

        if(idText != -1)
        {
            mContent = context.getString(idText);
        }
    }
    
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        TextView infoText = (TextView)view.findViewById(R.id.info_preference);
        
        if(infoText != null && mContent != null)
        {
            // Html.fromHtml turns the markup into spans, and LinkMovementMethod lets the link
            // spans respond to taps.
            infoText.setText(Html.fromHtml(mContent), TextView.BufferType.SPANNABLE);
            infoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        View divider = view.findViewById(R.id.divider);
        
        if(divider != null)
        {
            // The divider view is optional in the layout; when present it shows only if
            // showDivider was true.
            divider.setVisibility(mDivider == true ? View.VISIBLE : View.GONE);
        }
    }

    public void setContent(String content)
    {
        mContent = content;
        
        notifyChanged();
    }

    public void setContent(int content)
    {
        mContent = getContext().getString(content);
        
        notifyChanged();
    }
}
