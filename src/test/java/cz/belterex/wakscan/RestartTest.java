/*
 * Checks that an unfinished stock document survives a restart. A supplier is set in the header and
 * a line is written straight into the local table; a second login must finish the login screen and
 * open SkldokladActivity with the same organisation, its name fetched again, and the stored line
 * in its list.
 */
package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;

public class RestartTest extends ServiceTestBase {

    @Test
    public void unfinishedStockDocumentIsReopenedAfterLogin() {
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.skldoklad_button).performClick();
        SkldokladActivity form = next(login, SkldokladActivity.class);
        type(form, R.id.org, "BELT");
        enter(form, R.id.org);
        waitUntil(() -> !text(form, R.id.naz_org).isEmpty());

        // a line as the item screen leaves it in the local table
        PolozkaRec line = new PolozkaRec();
        line.IdePol = "SROUB-M6";
        line.IdePolBC = "8590001000011";
        line.NazPol = "Šroub M6x20";
        line.nPol = 101;
        line.MnoPol = 2.0;
        line.VyrCisl = new ArrayList<>();
        // Inserted without the line screen, so the reopened form can only find it in the table.
        new WakscanDb(form).insertPolozka(line);

        LoginActivity restarted = loggedIn(stub);
        // Finished because reopenTask starts the saved form and then closes the login screen.
        assertTrue(restarted.isFinishing());
        SkldokladActivity reopened = next(restarted, SkldokladActivity.class);
        assertEquals("BELT", text(reopened, R.id.org));
        // The organisation name is looked up again from the reopened code, so the wait covers the
        // service reply.
        waitUntil(() -> "Belterex s.r.o.".equals(text(reopened, R.id.naz_org)));
        ListView lines = reopened.findViewById(R.id.list_pol);
        waitUntil(() -> lines.getAdapter().getCount() == 1);
        assertEquals("SROUB-M6", ((PolozkaRec) lines.getAdapter().getItem(0)).IdePol);
    }
}
