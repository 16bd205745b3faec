package org.me.options.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.Active;
import org.alvivel.detector.Engine;
import org.alvivel.detector.R;

/**
 * Preference row that shows live detection progress as a determinate bar, an indeterminate spinner
 * and an event count. Values given to setPercent and setThreshold are kept in fields and pushed
 * into the views whenever onBindView runs, so they survive rebinding. A click opens a
 * TresholdSelector, and its onOk result is written to shared preferences and, while the engine
 * runs, forwarded to the service. Without persistence, the three values cross configuration
 * changes in SavedState.
 */
public class DetectionPreference extends Preference implements Constant, TresholdSelector.TresholdSelectorCallback
{
    /**
     * Used twice: as the default maximum of the bar and as the percent value that switches the row
     * to the spinner.
     */
    public final static int INDETERMIN = 100;
    
    private int mValue = 0, mCount = 0, mMax = INDETERMIN;
    
    private ProgressBar mPercent;
    private ProgressBar mWait;
    private TextView mEvents;

    public DetectionPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setLayoutResource(R.layout.detector_view);
    }
    
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        mPercent = (ProgressBar)view.findViewById(R.id.detector_percent);
        mWait = (ProgressBar)view.findViewById(R.id.detector_wait);
        mEvents = (TextView)view.findViewById(R.id.count);

        // The views are null until the first bind, so the stored values are applied here;
        // setPercent and setThreshold only touch views after this point.
        setPercent(mValue, mCount);
        setThreshold(mMax);
    }
    
    @Override
    protected void onClick()
    {
        // The dialog starts from the saved values, with defaults of threshold 20, filter off and 2
        // sectors; use_hardware only goes to the constructor.
        final TresholdSelector treshold = new TresholdSelector(getContext(), this, getSharedPreferences().getBoolean("use_hardware", false));
        treshold.setTreshold(getSharedPreferences().getInt("threshold_value", 20));
        treshold.setFilter(getSharedPreferences().getBoolean("filter_mode", false));
        treshold.setSectors(getSharedPreferences().getInt("detector_setcor_count", 2));
        treshold.show();
    }

    public void setThreshold(int max)
    {
        mMax = max;

        if(mPercent != null)
        {
            mPercent.setMax(mMax);
        }
    }

    public void setPercent(int percent, int count)
    {
        mValue = percent;
        mCount = count;

        if(mPercent != null)
        {
            // A value of exactly INDETERMIN, 100, hides the bar and shows the spinner. Any other
            // value, e.g. 40, swaps back and sets progress 40 against mMax. The count text updates
            // in both cases.
            if(mValue == INDETERMIN)
            {
                if(mPercent.getVisibility() == View.VISIBLE)
                {
                    mPercent.setVisibility(View.GONE);
                    mWait.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(mWait.getVisibility() == View.VISIBLE)
                {
                    mWait.setVisibility(View.GONE);
                    mPercent.setVisibility(View.VISIBLE);
                }
                
                mPercent.setProgress(mValue);
            }

            mEvents.setText(String.valueOf(mCount));
        }
    }

    public void onCancel(TresholdSelector dialog)
    {}

    public void onOk(TresholdSelector dialog, int treshold, boolean filter, int sectors)
    {
        Log.d(MOTION_DETECTOR, "Treshold Changed " + treshold + ", " + filter + ", " + sectors);
        // The bar maximum updates first, then the three values are committed to the default shared
        // preferences under the same keys onClick reads.
        setThreshold(treshold);

        final SharedPreferences.Editor thresholdEdit = PreferenceLoader.getDefaultSharedPreferences(getContext()).edit();
        thresholdEdit.putInt("threshold_value", treshold);
        thresholdEdit.putBoolean("filter_mode", filter);
        thresholdEdit.putInt("detector_setcor_count", sectors);
        thresholdEdit.commit();
        
        // Only a running engine gets the new threshold and filter, sent as a service intent;
        // sectors are saved but are not put into that intent.
        if(Engine.isWorking())
        {
            getContext().startService(Active.getTresholdIntent(getContext(), treshold, filter));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        // When the preference persists itself, only the superclass state is saved, and mValue,
        // mCount and mMax are not carried over.
        if(isPersistent())
        {
            return superState;
        }
        else
        {
            SavedState myState = new SavedState(superState);
            myState.mValue = mValue;
            myState.mCount = mCount;
            myState.mMax = mMax;
            return myState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Anything other than exactly SavedState goes to the superclass. For SavedState the fields
        // are restored, and notifyChanged triggers a rebind so onBindView shows them.
        if(!state.getClass().equals(SavedState.class))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState myState = (SavedState)state;
            super.onRestoreInstanceState(myState.getSuperState());
            mValue = myState.mValue;
            mCount = myState.mCount;
            mMax = myState.mMax;
            notifyChanged();
        }
    }

    private static class SavedState extends BaseSavedState
    {
        private int mValue;
        private int mCount;
        private int mMax;

        public SavedState(Parcel source)
        {
            super(source);
            // The read order of value, count and max must match the write order in writeToParcel.
            mValue = source.readInt();
            mCount = source.readInt();
            mMax = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(mValue);
            dest.writeInt(mCount);
            dest.writeInt(mMax);
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * The framework uses this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR	= new Parcelable.Creator<SavedState>() {
                                                                        public SavedState createFromParcel(Parcel in)
                                                                        {
                                                                            return new SavedState(in);
                                                                        }

                                                                        public SavedState[] newArray(int size)
                                                                        {
                                                                            return new SavedState[size];
                                                                        }
                                                                    };
    }
}
