/*
 * Tests the settings screen opened from the login screen: two saves must update a single row, a
 * warehouse chosen from the service's list must be stored with its number and name and be selected
 * again on reopening, and an empty address must raise a dialog and store nothing. The class does
 * not extend ServiceTestBase, so only picksAWarehouseOfTheService starts an ErpStub. The other
 * tests run against whatever address the row holds, which is why open() waits for either a
 * warehouse adapter or a toast.
 */
package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import erpstub.ErpStub;

@RunWith(RobolectricTestRunner.class)
public class NastavitTest {

    /** Opens Nastavit from LoginActivity and waits until it has loaded the stored row and asked for the warehouses. */
    private Nastavit open() {
        // Reset so a toast left by an earlier open() cannot satisfy the wait below at once.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.nastavit_button).performClick();
        Nastavit nastavit = next(login, Nastavit.class);
        waitUntil(() -> ((Spinner) nastavit.findViewById(R.id.valueIdeSkladu)).getAdapter() != null
                || ShadowToast.getLatestToast() != null);
        return nastavit;
    }

    private void save(Nastavit nastavit, String address) {
        ((EditText) nastavit.findViewById(R.id.valueFormApi)).setText(address);
        nastavit.findViewById(R.id.ulozit).performClick();
    }

    @Test
    public void savesTheAddressIntoTheOneSettingsRow() {
        Nastavit first = open();
        // An address typed and saved through the screen, then read back from the table.
        save(first, "http://127.0.0.1:1/ws");
        waitUntil(first::isFinishing);
        assertEquals("http://127.0.0.1:1/ws", new WakscanDb(RuntimeEnvironment.getApplication()).nastaveniRec().FormApi);

        Nastavit second = open();
        // The second opening must show the address the first one saved.
        assertEquals("http://127.0.0.1:1/ws", ((EditText) second.findViewById(R.id.valueFormApi)).getText().toString());
        save(second, "http://127.0.0.1:2/ws");
        waitUntil(second::isFinishing);
        assertEquals("http://127.0.0.1:2/ws", new WakscanDb(RuntimeEnvironment.getApplication()).nastaveniRec().FormApi);
        // Two saves and one row: the second save updated the existing row instead of inserting.
        assertEquals(1, settingsRows());
    }

    @Test
    public void picksAWarehouseOfTheService() throws Exception {
        ErpStub stub = new ErpStub(0);
        try {
            // loggedIn leaves the row pointing at this stub, as the FormApi check below confirms,
            // so open() can load the warehouses.
            loggedIn(stub);
            Nastavit nastavit = open();
            Spinner sklady = nastavit.findViewById(R.id.valueIdeSkladu);
            // The service offers two warehouses; position 1 is EXPED, which is stored below with
            // number 2.
            assertEquals(2, sklady.getAdapter().getCount());
            assertEquals("EXPED", sklady.getAdapter().getItem(1));
            sklady.setSelection(1);
            nastavit.findViewById(R.id.ulozit).performClick();
            waitUntil(nastavit::isFinishing);
            NastaveniRec nastaveni = new WakscanDb(nastavit).nastaveniRec();
            assertEquals(2, nastaveni.nSkladu);
            assertEquals("EXPED", nastaveni.IdeSkladu);
            assertEquals("Expediční sklad", nastaveni.NazSkladu);
            assertEquals(stub.address(), nastaveni.FormApi);

            Nastavit again = open();
            // Reopening must select the saved warehouse, position 1, again.
            assertEquals(1, ((Spinner) again.findViewById(R.id.valueIdeSkladu)).getSelectedItemPosition());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void emptyAddressIsRefusedAndNothingSaved() {
        Nastavit nastavit = open();
        save(nastavit, "");
        // Pending main-looper work is run so the dialog exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nastavit.getString(R.string.valid_msg_form_uri), shadowOf(dialog).getMessage().toString());
        assertFalse(nastavit.isFinishing());
        // No row at all: the refusal comes before any insert, and nothing else in this test writes
        // the table.
        assertEquals(0, settingsRows());
    }
}
