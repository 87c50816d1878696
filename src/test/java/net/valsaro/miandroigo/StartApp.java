/*
 * The run chains each screen's result into the next screen as the system would: the EULA's result
 * code goes back to the main activity, which then starts the login, and the login's result sets
 * off the first update. Each step is polled through the shared one-minute deadline in idle(), and
 * the screenshots are drawn off screen at the configured display size.
 */
package net.valsaro.miandroigo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.valsaro.miandroigo.activities.EULAActivity;
import net.valsaro.miandroigo.activities.LoginActivity;
import net.valsaro.miandroigo.activities.MainViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ReplacementServer;

/**
 * The start command (README, "Start"): Robolectric hosts the app on this machine against the
 * replacement server. It opens the launcher activity and goes through a first run with the server's
 * first line (terms accepted, line added), handing each screen's result back as Android would, and
 * saves every screen to target/screens/. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The system property points the app at the stub server for this run.
        ReplacementServer server = ReplacementServer.start();
        System.setProperty("miandroigo.server", server.url());
        try {
            MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
            // On a fresh install, the main activity starts the terms screen for a result first.
            Intent eulaIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity eula = Robolectric.buildActivity(EULAActivity.class, eulaIntent).setup().get();
            save(eula, "eula");
            eula.findViewById(R.id.eula_accept).performClick();
            // Hands back the terms screen's own result code, whatever the accept button set.
            shadowOf(main).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);

            Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
            ((EditText) login.findViewById(R.id.login_user)).setText("600111222");
            ((EditText) login.findViewById(R.id.login_pass)).setText(server.pin("600111222"));
            save(login, "login");
            login.findViewById(R.id.login_action).performClick();
            // Login runs against the server off the main thread, so the loop keeps idling until
            // the activity finishes, or idle() gives up.
            while (!login.isFinishing()) {
                idle();
            }
            shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

            // The first update, then the load of its result.
            TextView phone = main.findViewById(R.id.summary_phone);
            // Both conditions are needed: the phone number marks the finished update, the visible
            // pager marks the loaded result.
            while (phone.getText().length() == 0 || main.findViewById(R.id.pager).getVisibility() != View.VISIBLE) {
                idle();
            }
            save(main, "main");
        } finally {
            server.stop();
        }
    }

    /**
     * Set once, when the instance is built, so the minute covers the whole run and not each wait.
     */
    private final long deadline = System.currentTimeMillis() + 60000;

    private void idle() throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("the app did not get there within a minute");
        }
        // Moves the main looper's clock on 10 ms, then sleeps 20 ms of real time so the background
        // threads talking to the server can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(20);
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The display size comes from the config qualifiers: 360 x 640 dp at xhdpi (2x) gives 720
        // x 1280 px.
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens/ if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
