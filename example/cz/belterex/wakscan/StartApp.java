/*
 * A single Robolectric test that writes the settings row through WakscanDb before any activity
 * exists, so the launcher reads the ErpStub address on create. The launcher class comes from the
 * package manager's launch intent, and the screen is captured by drawing the decor view onto a
 * Canvas over an ARGB_8888 bitmap.
 */
package cz.belterex.wakscan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import erpstub.ErpStub;

/**
 * The app's start in its host: starts the stand-in service, points the settings' service address
 * at it, launches the manifest's launcher activity in Robolectric and writes the screen to
 * target/wakscan-start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ErpStub stub = new ErpStub(0);
        Application app = RuntimeEnvironment.getApplication();
        NastaveniRec nastaveni = new NastaveniRec();
        nastaveni.FormApi = stub.address();
        // The row is inserted before the build so LoginActivity.onCreate, which calls
        // nastaveniRec, finds it.
        new WakscanDb(app).insertNastaveni(nastaveni);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component gives only a class name, so Class.forName plus asSubclass yields the
        // Activity class that buildActivity needs; a non-Activity class throws ClassCastException
        // here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this relies on setup() having
        // made the window visible and laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/wakscan-start.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + " against the stand-in service at "
                + stub.address() + "; screen written to target/wakscan-start.png");
        stub.stop();
    }
}
