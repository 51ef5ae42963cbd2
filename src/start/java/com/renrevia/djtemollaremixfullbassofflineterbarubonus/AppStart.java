package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here. Robolectric runs only under a JUnit runner, so
 * main hands this class to JUnit; it is no test. It does the host's part: launches the launcher
 * activity, runs the services the activity started or bound (through the tests' Host), lets the
 * loopers run, prints the titles shown and saves a screenshot of the window to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.bindableCache();
        Audioplayer_1616032494_05fac6d298 activity = Robolectric.buildActivity(Audioplayer_1616032494_05fac6d298.class).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        Host.runUntil(() -> tracks.getChildCount() > 0);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File("target", "screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
