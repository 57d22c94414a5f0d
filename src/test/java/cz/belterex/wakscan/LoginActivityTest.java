/*
 * Covers the four outcomes of the login button against the fresh ErpStub that ServiceTestBase
 * starts per test: accepted credentials, a refused password, an empty user name and a stopped
 * service.
 */
package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServiceTestBase {

    @Test
    public void rightPasswordOpensTheTasks() {
        LoginActivity login = login(stub, "skladnik", "heslo");
        // Checked before waiting: the service answers asynchronously, so right after the click the
        // tasks are still locked.
        assertFalse(login.findViewById(R.id.expedice_button).isEnabled());
        waitUntil(() -> login.findViewById(R.id.expedice_button).isEnabled());
        assertEquals("skladnik", text(login, R.id.user));
        NastaveniRec nastaveni = new WakscanDb(login).nastaveniRec();
        assertEquals("skladnik", nastaveni.UserName);
        assertEquals("heslo", nastaveni.UserPsw);
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = login(stub, "skladnik", "spatne");
        String refused = login.getString(R.string.msg_login_fail);
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, error(login, R.id.password));
        assertFalse(login.findViewById(R.id.zakazka_button).isEnabled());
    }

    @Test
    public void emptyUserNameMarksTheField() {
        LoginActivity login = login(stub, "", "heslo");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.user_name));
        // The empty name is rejected before the row is written, so the stored name stays empty.
        assertTrue(new WakscanDb(login).nastaveniRec().UserName.isEmpty());
    }

    @Test
    public void unreachableServiceShowsTheErrorText() {
        // Stopping the service before logging in makes the request fail, which reaches onLogin's
        // third branch and toasts the result text.
        stub.stop();
        LoginActivity login = login(stub, "skladnik", "heslo");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Chyba na síti!"));
        assertFalse(login.findViewById(R.id.zakazka_button).isEnabled());
    }
}
