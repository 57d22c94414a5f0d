package cz.belterex.wakscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Helpers for running the app's screens the way a user reaches them.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; background work (database threads, Volley
     * answers) reaches the views only through it.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    /**
     * Starts the activity that the given one started last, as the system would.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static int settingsRows() {
        WakscanDb db = new WakscanDb(RuntimeEnvironment.getApplication());
        db.open();
        Cursor cursor = db.getNastaveni();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
}
