/*
 * The host's part: starts MainActivity under Robolectric on the stand-in phone of stubs/, lets the
 * automatic status check finish and prints the screen. Run it with `mvn -q test -Dtest=StartApp`.
 */
package org.brirotix.voltemanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static final String PHONE = System.getenv("PHONE_STATE");

    /** Lays the stand-in phone's default state anew and gives Build its identity. */
    static void resetPhone() throws Exception {
        new ProcessBuilder("sh", "-c", "rm -rf \"$PHONE_STATE\" && cp -r stubs/phone \"$PHONE_STATE\"")
                .inheritIO().start().waitFor();
        Properties prop = new Properties();
        try (FileReader reader = new FileReader(PHONE + "/build.prop")) {
            prop.load(reader);
        }
        ShadowBuild.setModel(prop.getProperty("ro.product.model"));
        ShadowBuild.setDevice(prop.getProperty("ro.product.device"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT",
                Integer.parseInt(prop.getProperty("ro.build.version.sdk")));
    }

    static MainActivity launch() throws Exception {
        resetPhone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle(activity);
        return activity;
    }

    /**
     * The screen's texts in order: title, subtitle, language button, badge, details, the refresh,
     * deploy, upgrade, rollback and copy buttons, log.
     */
    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static List<TextView> texts(MainActivity activity) {
        return texts(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /** Runs the UI thread until the worker's job has posted back and the refresh button is enabled. */
    static void settle(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (texts(activity).get(5).isEnabled()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the worker did not finish");
    }

    @Test
    public void printScreen() throws Exception {
        for (TextView view : texts(launch())) {
            System.out.println(view.getText() + "\n");
        }
    }
}
