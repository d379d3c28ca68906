/*
 * Drives the plug-in's Java side as a host would, on an activity built by Robolectric, and prints
 * each result instead of asserting it. It covers the indicator view and its size, the clipboard
 * round trip, uptime, the settings intent, a font job's metrics and pixels, and the PZUtils
 * helpers.
 */
package com.tordavan.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.evtenia.speed.PZUtils;
import com.tordavan.epsfont.FontJob;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the game engine, which is not rebuilt here: it plays the engine's part, creating
 * and calling the plug-in's Java side on an Activity that Robolectric builds, and prints what it
 * gets back. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativePlugin plugin = new NativePlugin(activity);

        plugin.startActivityIndicator(0.5f, 0.5f, 0, 1.0f);
        // Idle the main looper so that work the call queued there has run before the frame is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout frame = activity.findViewById(android.R.id.content);
        // The indicator is taken to be the frame's last child, the view added most recently.
        View indicator = frame.getChildAt(frame.getChildCount() - 1);
        System.out.println("indicator: " + indicator.getClass().getSimpleName() + " shown="
                + (indicator.getVisibility() == View.VISIBLE) + " size=" + indicator.getLayoutParams().width
                + "x" + indicator.getLayoutParams().height + " in frame " + frame.getWidth() + "x" + frame.getHeight());
        plugin.stopActivityIndicator();
        System.out.println("indicator hidden=" + (indicator.getVisibility() == View.GONE));

        plugin.setClipboard("Grüße, 世界".getBytes(StandardCharsets.UTF_8));
        System.out.println("clipboard: " + new String(plugin.getClipboard(), StandardCharsets.UTF_8));
        System.out.println("uptime us: " + plugin.getUptime());
        plugin.openAppSettings();
        // Robolectric records the started intent instead of opening a screen, and this call takes
        // it off that queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("settings intent: " + intent.getAction() + " " + intent.getData());

        File font = File.createTempFile("CutiveMono", ".ttf");
        try (InputStream in = HostExample.class.getResourceAsStream("/fonts/CutiveMono.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The font is registered as CutiveMono.ttf but requested as CutiveMono, so the lookup goes
        // by the name without its extension.
        FontJob.addFontCache("CutiveMono.ttf", font.getPath());
        FontJob job = new FontJob("Hello".getBytes(StandardCharsets.UTF_8), "CutiveMono", 32, false, false,
                false, 0f, 0f, 1f, 1, 0, 0, 1024, 1024, 4, 1);
        System.out.println("glyph metrics: " + Arrays.toString(job.getGlyphMetrics()));
        int[] pixels = job.render(0, 0);
        // Pixels that are not zero count as drawn, so fully transparent black counts as empty.
        System.out.println("pixels: " + pixels.length + ", drawn: " + Arrays.stream(pixels).filter(p -> p != 0).count());
        System.out.println("cap height: " + FontJob.getCapHeight("CutiveMono", 32));

        System.out.println("app env: " + PZUtils.getAppEnv());
        // Setting bit 1 of 5 prints 7.
        System.out.println("setBit(0b101, 1, true): " + PZUtils.setBit((byte) 0b101, 1, true));
        PZUtils.SortedList<Integer> list = new PZUtils.SortedList<>();
        list.add(3);
        list.add(1);
        list.add(2);
        System.out.println("sorted list: " + list);
        font.delete();
    }
}
