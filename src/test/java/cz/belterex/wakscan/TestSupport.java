package cz.belterex.wakscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import erpstub.ErpStub;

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
        return start(from, type).get();
    }

    /** As next, keeping the controller for a screen that the test returns to. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the code to the activity as the capture activity it started would return it. */
    static void scan(Activity activity, String code) {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityPortrait.class.getName(), capture.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** Comes back to the form, waits for its one line in the list and opens it. */
    static <T extends Activity> ActivityController<T> openOnlyLine(ActivityController<? extends Activity> form, Class<T> type) {
        form.pause().resume();
        ListView lines = form.get().findViewById(R.id.list_pol);
        waitUntil(() -> lines.getAdapter().getCount() == 1);
        lines.performItemClick(null, 0, 0);
        return start(form.get(), type);
    }

    /**
     * A scan started with the given button, as the device runs it: the screen pauses while the
     * capture activity is shown, gets its result, and resumes.
     */
    static void scanAway(ActivityController<? extends Activity> form, int button, String code) {
        form.get().findViewById(button).performClick();
        form.pause();
        scan(form.get(), code);
        form.resume();
    }

    /** Answers the dialog shown last with its positive button ("Ano"). */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error != null ? error.toString() : null;
    }

    /**
     * Points the settings' service address at the stand-in, as Nastavit stores it, opens
     * LoginActivity and logs in with the given name and password.
     */
    static LoginActivity login(ErpStub stub, String user, String password) {
        NastaveniRec nastaveni = new NastaveniRec();
        nastaveni.FormApi = stub.address();
        WakscanDb db = new WakscanDb(RuntimeEnvironment.getApplication());
        if (db.nastaveniRec()._Empty) {
            db.insertNastaveni(nastaveni);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in as the stand-in's warehouse user and waits until the tasks can be started. */
    static LoginActivity loggedIn(ErpStub stub) {
        LoginActivity login = login(stub, "skladnik", "heslo");
        waitUntil(() -> login.findViewById(R.id.zakazka_button).isEnabled() || login.isFinishing());
        return login;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Enter on a field, as a soft keyboard's Next sends it. */
    static void enter(Activity activity, int id) {
        ((TextView) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
