/*
 * Bridges a host app to Android UI and system services: an indeterminate progress spinner laid
 * over the activity's content view, the app's system settings screen, an uptime clock and
 * plain-text clipboard access. The constructor stores the context, activity and content
 * FrameLayout in static fields, so the most recently built instance decides what every method
 * works on and what getInstance returns. Spinner calls are posted to the UI thread and do nothing
 * when the context is not an Activity. Clipboard text crosses the boundary as UTF-8 byte arrays.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.nio.charset.Charset;

public class NativePlugin
{
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	private static FrameLayout mFrameLayout;
	private static NativePlugin npInstance = null;
	private ProgressBar mProgress;
	private static Activity mActivity;
    private static Context mContext;

	/**
	 * Style, scale and centre position are saved by startActivityIndicator and read later inside
	 * the posted UI runnable; the position is a fraction of the layout size, with 0.5 meaning
	 * centred.
	 */
	private int nativeActivityIndicatorStyle;
	private float nativeActivityIndicatorScale;
	private float nativeActivityScreenX, nativeActivityScreenY;
    
	public NativePlugin(final ContextWrapper context)
	{
    	npInstance = this;
        mContext = context;
        // When the context is an Activity but its content view is not a FrameLayout, mFrameLayout
        // keeps whatever an earlier instance stored.
        if (mContext != null && mContext instanceof Activity)
        {
            mActivity = (Activity)mContext;

            final View rootView = mActivity
                    .getWindow().getDecorView()
                    .findViewById(android.R.id.content);

            if (rootView != null && rootView instanceof FrameLayout)
            {
                mFrameLayout = (FrameLayout) rootView;
            }
        }
        else
        {
            mActivity = null;
            mFrameLayout = null;
        }
		nativeActivityIndicatorStyle = 0;
		nativeActivityIndicatorScale = 1.0f;
		nativeActivityScreenX = 0.5f;
		nativeActivityScreenY = 0.5f;

        // Gives the constructing thread a Looper, since setClipboard and getClipboard only act on
        // threads that have one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
	}

    public synchronized static NativePlugin getInstance()
    {
        return npInstance;
    }

    public synchronized static Activity getActivity()
    {
        return mActivity;
    }

    private void runOnUiThread(Runnable action)
    {
        if (mActivity != null)
        {
        	mActivity.runOnUiThread(action);
        }
    }
    
    
    
    public void startActivityIndicator(float screenX, float screenY, int indicatorStyle, float indicatorScale)
    {
    	nativeActivityIndicatorStyle = indicatorStyle;
    	nativeActivityIndicatorScale = indicatorScale;
    	nativeActivityScreenX = screenX;
    	nativeActivityScreenY = screenY;

    	if(mFrameLayout != null)
    	{
        	runOnUiThread(new Runnable()
            {
                public void run()
                {
                	// An existing spinner is only shown again, so new style, scale or position
                	// take effect only after stopActivityIndicator has cleared it.
                	if(mProgress == null)
                	{
                		// indicatorStyle indexes this array, so it must be 0 to 3; 0 is the large
                		// style.
                		int[] styles = {android.R.attr.progressBarStyleLarge, android.R.attr.progressBarStyleSmall, android.R.attr.progressBarStyleLargeInverse, android.R.attr.progressBarStyleSmallInverse};
                    	mProgress = new ProgressBar(mContext, null, styles[nativeActivityIndicatorStyle]);
                    	mProgress.setIndeterminate(true);

                    	int width = mFrameLayout.getWidth();
                    	int height = mFrameLayout.getHeight();
                    	
                    	// The size is 7 percent of each layout dimension times the scale. For a
                    	// 1080 by 1920 layout at scale 1 this gives 75 by 134, and with position
                    	// 0.5, 0.5 it gives left 540 - 37 = 503 and top 960 - 67 = 893.
                    	int indicatorWidth = (int) (0.07f * width * nativeActivityIndicatorScale);
                    	int indicatorHeight = (int) (0.07f * height * nativeActivityIndicatorScale);

                    	int left = (int) (nativeActivityScreenX * width) - indicatorWidth/2;
                    	int top = (int) (nativeActivityScreenY * height) - indicatorHeight/2;

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(indicatorWidth, indicatorHeight);
                        params.setMargins(left, top, left + indicatorWidth, top + indicatorHeight);

                        mFrameLayout.addView(mProgress, params);
                	}
                	
                    mProgress.setVisibility(View.VISIBLE);
                	// Keeps the spinner above views added to the content layout after it.
                	mFrameLayout.bringChildToFront(mProgress);
                }
            });
    	}
    }
    
    
    public void stopActivityIndicator()
    {
    	runOnUiThread(new Runnable()
        {
            public void run()
            {
            	if(mProgress != null)
            	{
            		mProgress.setVisibility(View.GONE);
            		mFrameLayout.removeView(mProgress);
            		// Clearing the reference makes the next start build a fresh spinner from the
            		// saved settings.
            		mProgress = null;
            	}
            }
        });
    }

    public void openAppSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        Uri uri = Uri.parse("package:" + mContext.getPackageName());
        intent.setData(uri);
        // Outside an Activity, Android starts another activity only in a new task.
        if (!(mContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public long getUptime()
    {
        // elapsedRealtime is in milliseconds and keeps counting during deep sleep, so the result
        // is microseconds since boot.
        return SystemClock.elapsedRealtime() * 1000;
    }

    public boolean setClipboard(byte[] bytes)
    {
        String text = new String(bytes, UTF8_CHARSET);
        boolean ret = false;
        // On a thread without a Looper nothing is copied and false is returned.
        if(Looper.myLooper() != null)
        {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
            {
                ClipData clip = ClipData.newPlainText("Your OTP", text);
                if (clip != null)
                {
                    clipboard.setPrimaryClip(clip);
                    ret = true;
                }
            }
        }
        return ret;
    }

    public byte[] getClipboard()
    {
        String text = "";
        if (Looper.myLooper() != null)
        {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
            {
               CharSequence clip = clipboard.getText();
               if(clip != null)
               {
                   text = clip.toString();
               }
            }
        }
        // With no Looper, no clipboard service or no text, this returns an empty array rather than
        // null.
        return text.getBytes(UTF8_CHARSET);
    }
}
