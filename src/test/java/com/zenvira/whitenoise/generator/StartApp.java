/*
 * Boots the app under Robolectric with native graphics for inspection by hand, not as a check. It
 * builds MainActivity and waits for the generator's first preview. It then lays the decor view out
 * at a fixed 720 by 1280 and prints the view tree, the shared engine's state and the app's log.
 * Last, it draws that same tree into a bitmap of equal size. Nothing is asserted, so it fails only
 * when a call throws.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start under Robolectric, its host: starts WhiteNoiseApp and MainActivity, waits for
 * the first preview, prints the screen's views and writes target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp (not part of the test command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String preview = Utils.getDataDirWithFile(activity, ".generator_preview.wnd");
        // Both conditions are needed, the preview file present and the generator no longer
        // running, so the printout and picture show the screen after its first preview.
        TestSupport.await(() -> Utils.fileExists(preview) && !GeneratorEngine.getInstance(activity).isRunning());

        View root = activity.getWindow().getDecorView();
        // EXACTLY forces this size whatever the views ask for; keep it equal to the bitmap's size
        // below so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        print(activity.findViewById(android.R.id.content), "");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        System.out.println("engine: initialized=" + engine.isInitialized() + " volume=" + engine.getVolume()
                + " balance=" + engine.getBalance() + " playing=" + engine.isPlaying());
        File log = new File(activity.getFilesDir(), "app.log");
        System.out.println("app log " + log + ":");
        // readAllLines throws if app.log was never written, which ends the run before the
        // screenshot.
        Files.readAllLines(log.toPath()).forEach(line -> System.out.println("  " + line));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void print(View view, String indent) {
        // Views with no id (View.NO_ID is -1) print as "-".
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " #" + id + text
                + (view.isShown() ? " shown" : " hidden"));
        // Depth-first; each level of children is indented two more spaces.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
