/*
 * Checks NativePlugin on a Robolectric activity and on a plain ContextWrapper, which is not an
 * Activity. It covers registration of the instance, placement and hiding of the activity
 * indicator, the app settings intent, microsecond uptime and a UTF-8 clipboard round trip. Idling
 * the main looper runs the work the plug-in queued on the main thread before views are checked.
 */
package com.tordavan.nativeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Activity activity;
    private FrameLayout frame;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = activity.findViewById(android.R.id.content);
    }

    @Test
    public void attachesToAnActivityOnly() {
        NativePlugin plugin = new NativePlugin(activity);
        // Construction registers the plug-in as the static instance and its context as the static
        // activity.
        assertSame(plugin, NativePlugin.getInstance());
        assertSame(activity, NativePlugin.getActivity());

        NativePlugin detached = new NativePlugin(new ContextWrapper(RuntimeEnvironment.getApplication()));
        // A context that is not an Activity leaves the static activity null, and the indicator
        // then adds no view to the frame.
        assertNull(NativePlugin.getActivity());
        int children = frame.getChildCount();
        detached.startActivityIndicator(0.5f, 0.5f, 0, 1.0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children, frame.getChildCount());
    }

    @Test
    public void activityIndicatorIsPlacedByFractionsAndScaleThenHidden() {
        NativePlugin plugin = new NativePlugin(activity);
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Placement is computed from the frame's laid-out size, so that size must be nonzero.
        assertTrue(width > 0 && height > 0);

        plugin.startActivityIndicator(0.25f, 0.75f, 3, 2.0f);
        shadowOf(Looper.getMainLooper()).idle();
        View indicator = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(indicator instanceof ProgressBar);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        // Each side is 7% of its own axis times the scale, so the box is square only on a square
        // frame. For a frame 480 wide at scale 2, 0.07*480*2 = 67.2, which truncates to 67.
        int side = (int) (0.07f * width * 2.0f);
        int sideY = (int) (0.07f * height * 2.0f);
        assertEquals(side, params.width);
        assertEquals(sideY, params.height);
        // The margins centre the box on the fractional point: 0.25 of 480 is 120, and subtracting
        // half of 67 (33) gives 87.
        assertEquals((int) (0.25f * width) - side / 2, params.leftMargin);
        assertEquals((int) (0.75f * height) - sideY / 2, params.topMargin);

        plugin.stopActivityIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void openAppSettingsStartsThisAppsDetailsScreen() {
        new NativePlugin(activity).openAppSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's own package.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());

        new NativePlugin(new ContextWrapper(RuntimeEnvironment.getApplication())).openAppSettings();
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // Outside an Activity, Android refuses a start without a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void uptimeIsElapsedTimeInMicroseconds() {
        NativePlugin plugin = new NativePlugin(activity);
        long before = plugin.getUptime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // Advancing the shadow clock by 2.5 s must add exactly 2,500,000, so uptime follows the
        // Robolectric-controlled clock in microseconds.
        assertEquals(before + 2_500_000L, plugin.getUptime());
    }

    @Test
    public void clipboardRoundTripsUtf8AndIsEmptyWhenUnset() {
        NativePlugin plugin = new NativePlugin(activity);
        // An unset clipboard gives an empty array, not null.
        assertArrayEquals(new byte[0], plugin.getClipboard());

        byte[] text = "Grüße, 世界".getBytes(StandardCharsets.UTF_8);
        // Non-ASCII UTF-8 bytes must come back byte for byte.
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());

        NativePlugin detached = new NativePlugin(new ContextWrapper(RuntimeEnvironment.getApplication()));
        // The clipboard also works from a context that is not an Activity.
        assertTrue(detached.setClipboard("OTP 1234".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals("OTP 1234".getBytes(StandardCharsets.UTF_8), detached.getClipboard());
    }
}
