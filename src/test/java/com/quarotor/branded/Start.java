package com.quarotor.branded;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start command (scripts/start.sh): opens the app, prints the screen's texts and writes target/screen.png,
// then opens the side menu, prints it and writes target/drawer.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Screen.start(System.getProperty("link"));
        Screen.waitFor(Screen::loaded);
        show(activity, "SCREEN", "target/screen.png");
        activity.mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START, false);
        Screen.waitFor(() -> true);
        show(activity, "DRAWER", "target/drawer.png");
    }

    private static void show(MainActivity activity, String label, String png) throws Exception {
        View screen = activity.getWindow().getDecorView().getRootView();
        View shown = label.equals("DRAWER") ? activity.mNavigationDrawerFragment.getView() : screen;
        for (String text : Screen.texts(shown)) {
            System.out.println(label + ": " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
