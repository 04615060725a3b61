package com.alvenix.doctor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.doctor.mainMenu.MainActivity;
import com.alvenix.doctor.splash.RegistrationActivity;
import com.alvenix.doctor.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start, with Robolectric as the host (not a test: surefire's default includes skip this name).
 * Starts the stand-in server, launches SplashActivity as Android would, follows each screen it opens, types the
 * log-in of the data file's doctor, and prints each screen with its visible text and a PNG under target/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Activity reg = next(RegistrationActivity.class);
        show(reg);
        ((EditText) reg.findViewById(R.id.loginUser)).setText(USER);
        ((EditText) reg.findViewById(R.id.loginPassword)).setText(PASSWORD);
        reg.findViewById(R.id.btnLogin).performClick();
        Activity main = next(MainActivity.class);
        idle(2000);
        show(main);
    }

    private static void show(Activity a) throws Exception {
        StringBuilder text = new StringBuilder();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(b));
        collect(root, text);
        String name = a.getClass().getSimpleName();
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== " + name + " (target/" + name + ".png)" + text);
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
