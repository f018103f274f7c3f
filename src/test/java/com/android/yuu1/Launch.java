/*
 * Walks the app's startup chain in Robolectric against the local API server, taking the same path
 * a user would on a cold start. It opens LogoActivity, takes whatever activity the current screen
 * started, opens that one with the same intent, and repeats until a MainActivity or GuideActivity
 * comes up. Each screen is laid out at 480x800, drawn into a bitmap and written as a numbered PNG.
 * The server is stopped in the finally block even when a screen never opens another.
 */
package com.android.yuu1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.yuu1.ui.GuideActivity;
import com.android.yuu1.ui.LogoActivity;
import com.android.yuu1.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import apiserver.ApiServer;

/**
 * The start: the API server replacement, then LogoActivity, followed screen by screen to the
 * main screen (or the guide on a first run). Prints each screen and saves it as
 * target/launch/N-Name.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Started before any screen, so the logo screen's first requests already have something to
        // answer them.
        ApiServer server = new ApiServer().start().useAsProxy();
        try {
            Activity screen = show(LogoActivity.class, new Intent(), 1);
            // n numbers the output files; the logo screen is 1, so the first followed screen is 2.
            for (int n = 2; !(screen instanceof MainActivity || screen instanceof GuideActivity); n++) {
                Intent next;
                // This is a 30-second wall-clock deadline for each screen, because step() sleeps
                // in real time. A screen that starts nothing within it fails the test, and the
                // message names that screen.
                long end = System.currentTimeMillis() + 30000;
                // getNextStartedActivity removes the intent it returns, so each started screen is
                // followed exactly once.
                while ((next = shadowOf(screen).getNextStartedActivity()) == null) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError(screen.getClass().getSimpleName() + " opened no other screen");
                    }
                    step();
                }
                // The intent names its target only as a class-name string, so the class is loaded
                // and narrowed to Activity. Passing the same intent carries its extras to the new
                // screen.
                screen = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next, n);
            }
        } finally {
            server.stop();
        }
    }

    private static Activity show(Class<? extends Activity> cls, Intent intent, int n) throws Exception {
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Ten steps give about 1 s of main-looper time and 0.5 s of real time for data and images
        // to arrive before the snapshot.
        for (int i = 0; i < 10; i++) {
            step();
        }
        System.out.println("screen " + n + ": " + cls.getSimpleName());
        View v = a.getWindow().getDecorView();
        // Measured and laid out at exactly 480x800 so that the drawing fills the bitmap of the
        // same size.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // For example, n = 3 for GuideActivity gives target/launch/3-GuideActivity.png; mkdirs
        // creates the folder on first use.
        File f = new File("target/launch/" + n + "-" + cls.getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return a;
    }

    /** Lets replies and images arrive from worker threads, then runs 100 ms of the main looper. */
    private static void step() throws InterruptedException {
        // The real sleep lets worker threads deliver; idleFor then advances the main looper's
        // clock and runs posts due within 100 ms.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
