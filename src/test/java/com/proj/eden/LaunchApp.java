package com.proj.eden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.proj.eden.host.PlayServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (not a test): starts the app under Robolectric as a phone's launcher would (ACTION_MAIN +
 * CATEGORY_LAUNCHER resolved from the manifest, the Application made by Robolectric from the manifest), with
 * Play services on the phone, prints what the screen shows, renders it to target/launch-*.png, and follows
 * each screen the app opens by itself for a few seconds.
 * Run: mvn test -Dtest=LaunchApp   (surefire excludes it otherwise)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        standin.Backend.start();
        standin.CloudFunctions.install();
        Context context = RuntimeEnvironment.getApplication();
        PlayServices.install(context);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        if (info == null) throw new AssertionError("no launcher activity in the manifest");
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        for (int screen = 1; activity != null && screen <= 3; screen++) {
            System.out.println("SCREEN " + screen + " " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root, "  TEXT");
            render(root, new File("target/launch-" + screen + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView(), "  DIALOG");
            // let the app's own timers run (the splash opens login after its delay)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            System.out.println("  OPENS " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void printTexts(View v, String where) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(where + " " + v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), where);
        }
    }

    private static void render(View v, File file) throws Exception {
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  PNG " + file + " " + v.getWidth() + "x" + v.getHeight());
    }
}
