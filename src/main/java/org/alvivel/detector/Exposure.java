/*
 * Lets the user tune exposure compensation and exposure lock on a camera preview Window, and
 * stores both in shared preferences when back is pressed. The Window reports the camera's
 * capabilities through onCreate(lockSupport, ...). That call sets up the two seek bars and hides
 * the wait view; until it arrives, the controls keep their layout defaults. Seek bar moves by the
 * user are sent straight to the Window, and a double tap resets compensation to 0 and unlocks.
 * Leaving the activity in any way other than back finishes it without saving.
 */
package org.alvivel.detector;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.window.Window;

public class Exposure extends Activity implements Constant, Window.RendewrInterface, SeekBar.OnSeekBarChangeListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{

    /**
     * mLockSwitch is a two-position seek bar used as a switch: progress 1 means locked, 0 means
     * unlocked.
     */
    private SeekBar mCompensationSeek, mLockSwitch;
    private SharedPreferences mPreferences;
    private GestureDetector mGestureDetector;
    private Window mWindow;
    /**
     * Compensation range and current value as reported by the Window; min and max both at 0 mean
     * compensation is unavailable.
     */
    private int mMin = 0, mMax = 0, mCompensationValue = 0;
    private boolean mLockSupport = false, mLockValue = false;
    private LinearLayout mWait;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.exposure_layout);
        mPreferences = PreferenceLoader.getDefaultSharedPreferences(this);
        mWait = (LinearLayout) findViewById(R.id.preview_wait);
        mWindow = (Window) findViewById(R.id.exposure_window);
        mWindow.setCallback(this);
        mWindow.setActivity(this);
        mLockSwitch = (SeekBar) findViewById(R.id.lock);
        mLockSwitch.setThumbOffset(-3);
        mLockSwitch.setOnSeekBarChangeListener(this);
        mCompensationSeek = (SeekBar) findViewById(R.id.threshold);
        mCompensationSeek.setThumbOffset(-3);
        mCompensationSeek.setOnSeekBarChangeListener(this);
        mGestureDetector = new GestureDetector(this, this);
        mGestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing always finishes the activity, so it never resumes, and settings are saved only
        // through onBackPressed.
        if (!isFinishing())
            finish();
    }

    @Override
    public void onBackPressed()
    {
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // The gesture detector gets the touch first; of its callbacks, only onDoubleTap consumes
        // an event.
        return mGestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }

    @Override
    public void onCreate(boolean lockSupport, boolean currentLock, int compensation, float step, int min, int max)
    {
        mMin = min;
        mMax = max;
        mCompensationValue = compensation;
        mLockSupport = lockSupport;
        mLockValue = currentLock;
        if (mLockSupport)
            setLockOn();
        else
            setLockOff();
        if (isCompensation())
            setCompensationOn();
        else
            setCompensationOff();
        mWait.setVisibility(View.GONE);
    }

    private boolean isCompensation()
    {
        // Compensation counts as available only when both ends are nonzero. For example, -2..2 is
        // available, while 0..4 is not.
        return (mMin != 0 && mMax != 0);
    }

    private void setCompensationOn()
    {
        mCompensationSeek.setEnabled(true);
        // Maps min..max onto seek bar positions 0..|min|+|max|. For example, with min -3 and max
        // 3, MAX is 6, and a value of 1 gives progress |1-(-3)| = 4, kept within 0..6.
        final int MAX = Math.abs(mMin) + Math.abs(mMax);
        final int PROGRESS = Math.min(Math.max(Math.abs(mCompensationValue - mMin), 0), MAX);
        mCompensationSeek.setMax(MAX);
        mCompensationSeek.setProgress(PROGRESS);
    }

    private void setCompensationOff()
    {
        mCompensationSeek.setEnabled(false);
        // A disabled bar is parked in its middle position, 2 of 4.
        mCompensationSeek.setMax(4);
        mCompensationSeek.setProgress(2);
    }

    private void setLockOn()
    {
        // Only called when lock is supported, so this enables the switch.
        mLockSwitch.setEnabled(mLockSupport);
        if (mLockValue)
            mLockSwitch.setProgress(1);
        else
            mLockSwitch.setProgress(0);
    }

    private void setLockOff()
    {
        mLockSwitch.setEnabled(false);
        mLockSwitch.setProgress(0);
    }

    @Override
    public void onDestroy(boolean error)
    {
        // Only an error report from the Window closes the activity.
        if (error)
            finish();
    }

    @Override
    public void onProgressChanged(final SeekBar seakBar, final int progress, final boolean fromTouch)
    {
        // Only user moves are handled, so setProgress calls made by this class, which report
        // fromTouch false, do not feed back into the Window.
        if (fromTouch)
            switch (seakBar.getId())
            {
                case R.id.lock:
                    switch (progress)
                    {
                        case 1:
                            // setLock returns the lock state that results, and the bar snaps to it
                            // so that a refused lock shows as unlocked.
                            mLockValue = mWindow.setLock(true);
                            break;
                        default:
                            mLockValue = mWindow.setLock(false);
                            break;
                    }
                    if (mLockValue)
                        seakBar.setProgress(1);
                    else
                        seakBar.setProgress(0);
                    break;
                case R.id.threshold:
                    // Inverse of the mapping in setCompensationOn. For example, progress 4 with
                    // min -3 gives 1, which is then clamped to min..max.
                    mCompensationValue = progress - Math.abs(mMin);
                    mCompensationValue = Math.max(mCompensationValue, mMin);
                    mCompensationValue = Math.min(mCompensationValue, mMax);
                    mWindow.setCompensation(mCompensationValue);
                    break;
            }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }

    private void saveSettings()
    {
        final SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt("exposure_compensation", mCompensationValue);
        edit.putBoolean("exposure_lock", mLockValue);
        // commit writes synchronously before the activity goes away.
        edit.commit();
        Log.d(MOTION_DETECTOR, "Set Compensation " + mCompensationValue + ", " + mLockValue);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        if (isCompensation())
        {
            mCompensationValue = 0;
            mWindow.setCompensation(mCompensationValue);
            // Under the seek bar mapping, progress |min| corresponds to a compensation of 0.
            mCompensationSeek.setProgress(Math.abs(mMin));
        }
        if (mLockSupport)
        {
            mLockValue = mWindow.setLock(false);
            if (mLockValue)
                mLockSwitch.setProgress(1);
            else
                mLockSwitch.setProgress(0);
        }
        // Always consumes the double tap, even when neither control is available.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }
}
