/*
 * Shows a draggable overlay window above other apps that displays bitmaps pushed in through
 * surfaceDraw, and reports gestures to a callback. showFloating sizes the window from the display
 * metrics, centers it and adds it to the WindowManager. hideFloating removes it, and both report
 * the new state through onShowing. Touches go first to a GestureDetector: a confirmed single tap
 * triggers onOneCLick, while a double tap or long press triggers onCancel at most once per
 * showing. Touches the detector does not report as handled move the window, keeping the finger's
 * offset inside the view fixed.
 */
package org.me.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.Services;
import org.me.preview.camera.CameraImplements;
import org.alvivel.detector.R;
import org.ixvolin.api.WindowView;

public class FloatingScreen implements Constant, 
                                       View.OnTouchListener, 
                                       GestureDetector.OnGestureListener,
                                       GestureDetector.OnDoubleTapListener
{
   /**
    * Receiver for visibility changes and gestures; every call site checks it for null.
    */
   public static interface FloatingScreenCallback
   {
      public void onShowing(boolean showing);
      public void onCancel();
      public void onOneCLick();
   }

   /**
    * Raw screen coordinates of the current touch (left/top) and the touch offset inside the view
    * recorded at ACTION_DOWN (start fields). Their difference is the window's new top-left.
    */
   private float mTouchLeft;
   private float mTouchStartLeft;
   private float mTouchStartTop;
   private float mTouchTop;

   private final Context mContext;
   private final DisplayMetrics mDisplay;
   private final float mScale;
   private final GestureDetector mGestureDetector;
   private final View mView;
   private final WindowManager.LayoutParams mParamatrs;
   private final WindowView mWindow;

   /**
    * Volatile so the check in surfaceDraw sees the latest show or hide, whichever thread made it.
    */
   private volatile boolean mShowing = false;

   private int mPositionLeft = 0;
   private int mPositionTop = 0;
   private int mStatusHeight = 0;

   private boolean isTablet = false;

   private FloatingScreenCallback mCallback = null;
   /**
    * Set once onCancel has fired, so a long press and a double tap in the same showing report
    * cancel only once. showFloating resets it.
    */
   private boolean mCanceled = false;

   public FloatingScreen(Context context, FloatingScreenCallback callback)
   {
      mContext = context;

      mCallback = callback;
      mScale = mContext.getResources().getDimension(R.dimen.floating_resize_factor);

      isTablet = CameraImplements.isTablet(context);

      // On tablets the status bar height is treated as zero, so touch positions are not shifted by
      // it.
      if (isTablet)
      {
         mStatusHeight = 0;
      }
      else
      {
         mStatusHeight = Implements.getStatusBarHeight(context);
      }

      mView = Services.getLayoutInflater(context).inflate(R.layout.floating_window, null);
      mView.setOnTouchListener(this);

      mWindow = (WindowView)mView.findViewById(R.id.preview_window);

      mParamatrs = new WindowManager.LayoutParams();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on. On older
         // versions TYPE_SYSTEM_ALERT is used. Either way, adding the view needs the
         // draw-over-apps permission that canOverlay checks.
         mParamatrs.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }
      else
      {
         mParamatrs.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
      }

      mParamatrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
      mParamatrs.height = WindowManager.LayoutParams.WRAP_CONTENT;

      mParamatrs.format = PixelFormat.TRANSLUCENT;

      // Not touch-modal lets touches outside the window reach windows behind it, and not focusable
      // keeps key input away from it. LEFT|TOP gravity makes x and y offsets from the screen's
      // top-left corner.
      mParamatrs.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      mParamatrs.gravity = Gravity.LEFT | Gravity.TOP;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         mParamatrs.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
      }

      mGestureDetector = new GestureDetector(context, this);
      mGestureDetector.setOnDoubleTapListener(this);

      mDisplay = new DisplayMetrics();
   }

   public static boolean canOverlay(Context context)
   {
      boolean ok = true;

      // Below Android M no runtime check exists, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         ok = Settings.canDrawOverlays(context);
      }

      return ok;
   }

   public void surfaceDraw(Bitmap bitmap)
   {
      if (mShowing)
      {
         mWindow.surfaceDraw(bitmap);
      }
   }

   public void showFloating()
   {
      if (!mShowing)
      {
         mShowing = true;
         mCanceled = false;

         // calculateSize must run before calculatePosition, because it refills mDisplay, which
         // calculatePosition reads.
         int[] size = calculateSize(false);
         mParamatrs.width = size[0];
         mParamatrs.height = size[1];
         int[] position = calculatePosition(size[0], size[1]);
         mParamatrs.x = position[0];
         mParamatrs.y = position[1];
         // The mShowing check keeps the view from being added twice.
         Services.getWindow(mContext).addView(mView, mParamatrs);

         if (mCallback != null)
         {
            mCallback.onShowing(mShowing);
         }
      }
   }

   public void hideFloating()
   {
      if (mShowing)
      {
         Services.getWindow(mContext).removeView(mView);
         mShowing = false;
         if (mCallback != null)
         {
            mCallback.onShowing(mShowing);
         }
      }
   }

   /**
    * Moves the shown window without changing its size; does nothing while hidden.
    */
   public void updateFloating(int positionLeft, int positionTop)
   {
      if (mShowing)
      {
         mParamatrs.x = positionLeft;
         mParamatrs.y = positionTop;

         Services.getWindow(mContext).updateViewLayout(mView, mParamatrs);
      }
   }

   /**
    * Recomputes the size from fresh display metrics and keeps the current x and y.
    */
   public void updateFloating()
   {
      if (mShowing)
      {
         int[] size = calculateSize(true);
         mParamatrs.width = size[0];
         mParamatrs.height = size[1];

         Services.getWindow(mContext).updateViewLayout(mView, mParamatrs);
      }
   }

   public boolean isShowing()
   {
      return mShowing;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      boolean handled = false;

      // Dragging runs only for events the gesture detector does not report as handled.
      if (!mGestureDetector.onTouchEvent(event))
      {
         mTouchLeft = event.getRawX();
         if (isTablet)
         {
            mTouchTop = event.getRawY();
         }
         else
         {
            // On phones the raw Y is shifted up by the status bar height before it becomes the
            // window's y offset.
            mTouchTop = event.getRawY() - mStatusHeight;
         }

         switch (event.getAction())
         {
            case MotionEvent.ACTION_DOWN:
            {
               // getX/getY are relative to the view, so they record where inside the window the
               // finger landed. Keeping that offset stops the window jumping to put its corner
               // under the finger.
               mTouchStartLeft = event.getX();
               mTouchStartTop = event.getY();
            }
            break;
            case MotionEvent.ACTION_UP:
            {
               // Example: the finger went down 20 px into the view and is now at raw X 300, so the
               // window's left becomes 280.
               mPositionLeft = (int)(mTouchLeft - mTouchStartLeft);
               mPositionTop = (int)(mTouchTop - mTouchStartTop);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
               mPositionLeft = (int)(mTouchLeft - mTouchStartLeft);
               mPositionTop = (int)(mTouchTop - mTouchStartTop);

               updateFloating(mPositionLeft, mPositionTop);
            }
            break;
         }
      }

      // Always false, since handled is never changed.
      return handled;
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
   public boolean onScroll(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY)
   {
      return false;
   }

   @Override
   public void onLongPress(MotionEvent e)
   {
      // Cancel fires once per showing, and only when a callback is set.
      if (!mCanceled)
      {
         if (mCallback != null)
         {
            mCanceled = true;
            mCallback.onCancel();
         }
      }
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2,
      float velocityX, float velocityY)
   {
      return false;
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent e)
   {
      if (mCallback != null)
      {
         mCallback.onOneCLick();
      }

      return true;
   }

   @Override
   public boolean onDoubleTap(MotionEvent e)
   {
      if (!mCanceled)
      {
         if (mCallback != null)
         {
            mCanceled = true;
            mCallback.onCancel();
         }
      }

      return false;
   }

   @Override
   public boolean onDoubleTapEvent(MotionEvent e)
   {
      return false;
   }

   /**
    * Scales the display so its shorter side equals floating_min_size. With a 1080x1920 display and
    * a 360 px minimum, scale is 3 and the window is 360x640. If the minimum exceeds the shorter
    * side, the window would be larger than the display, so MATCH_PARENT is used for both
    * dimensions.
    */
   private int[] calculateSize(boolean up)
   {
      Implements.getDisplayMetrics(mContext, mDisplay);

      float minSize = mContext.getResources().getDimension(R.dimen.floating_min_size);
      float screenSize = Math.min(mDisplay.widthPixels, mDisplay.heightPixels);
      float scale = screenSize / minSize;
      float width = mDisplay.widthPixels / scale;
      float height = mDisplay.heightPixels / scale;

      int[] size;

      if (width > mDisplay.widthPixels || height > mDisplay.heightPixels)
      {
         size = new int[]{ WindowManager.LayoutParams.MATCH_PARENT,
                           WindowManager.LayoutParams.MATCH_PARENT };
      }
      else
      {
         // Every branch of this path returns the truncated width and height, the same pair the
         // non-up path gives.
         if (up)
         {
            int upWidth = (int)width; 
            int upHeight = (int)height;
            if (upWidth < width || upHeight < height)
            {
               size = new int[]{ (int)width, (int)height };
            }
            else
            {
               if (upWidth > getScaleDisplayWidth() || upHeight > getScaleDisplayHeight())
               {
                  size = new int[]{ (int)width, (int)height };
               }
               else
               {
                  size = new int[]{ upWidth, upHeight };
               }
            }
         }
         else
         {
            size = new int[]{ (int)width, (int)height };
         }
      }

      return size;
   }

   private int[] calculatePosition(int width, int height)
   {
      // Centers the window: a 360x640 window on a 1080x1920 display sits at x 360, y 640.
      int x = (mDisplay.widthPixels - width) / 2;
      int y = (mDisplay.heightPixels - height) / 2;

      return new int[]{ x, y };
   }
   
   private float getScaleDisplayWidth()
   {
      // Display width minus the resize factor and the status bar height; calculateSize compares
      // the truncated width against it.
      return mDisplay.widthPixels - mScale - mStatusHeight;
   }
   
   private float getScaleDisplayHeight()
   {
      return mDisplay.heightPixels - mScale - mStatusHeight;
   }
}
