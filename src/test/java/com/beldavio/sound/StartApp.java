package com.beldavio.sound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.activity.NavigatorActivity;
import com.beldavio.sound.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (host glue, not part of the normal test run): starts the backend
 * stand-in, launches the launcher activity as a phone would, plays the welcome screen it starts on
 * a first run, waits for the start-up work, then prints the texts on the screen and saves a
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        // The same intent a home screen sends, so the activity sees a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.beldavio.sound", NavigatorActivity.class.getName());
        NavigatorActivity activity = Robolectric.buildActivity(NavigatorActivity.class, launcher).setup().get();

        // On a first run the activity starts the welcome screen for a result. Null means no
        // welcome screen was started.
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        if (welcome != null) {
            WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
            // Hands the welcome screen's result code back to the activity as the system would,
            // with no data.
            shadowOf(activity).receiveResult(welcome.intent, shadowOf(welcomeActivity).getResultCode(), null);
        }

        // Lets the start-up tasks finish and deliver their results before the screen is read.
        TestUtil.finishBackgroundWork();

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- Texts on the screen ----");
        printTexts(screen);

        // The decor view is sized by the @Config qualifiers: 360 x 640 dp at xhdpi, which is 720 x
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- Screenshot: " + png);
    }

    /** Prints the texts (or hints of empty fields) of the views that show on the screen. */
    private static void printTexts(View view) {
        // Skips views that are hidden or fully clipped, so only what a user would see is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint instead, since that is what shows on the screen.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        // Depth-first, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
