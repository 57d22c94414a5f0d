/*
 * Tests the purchase-order task against ErpStub: the header takes a supplier and a document type,
 * ObjednavkaPolActivity adds typed or scanned lines, and confirming sends a basket that the test
 * reads back from stub.data(). openOrder logs in, starts the header through its task button and
 * waits until the supplier name is filled; every test starts from that state. openLines opens the
 * line screen from the header. Further tests cover a line without a quantity, a line reopened from
 * the header list taking a scanned item, and an empty list of document types.
 */
package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ObjednavkaTest extends ServiceTestBase {

    /**
     * Returns the controller rather than the activity so tests can pause and resume the header
     * later, making it reload its lines.
     */
    private ActivityController<ObjednavkaActivity> openOrder() {
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.objednavka_button).performClick();
        ActivityController<ObjednavkaActivity> form = start(login, ObjednavkaActivity.class);
        ObjednavkaActivity objednavka = form.get();
        type(objednavka, R.id.org, "DODA");
        enter(objednavka, R.id.org);
        waitUntil(() -> !text(objednavka, R.id.naz_org).isEmpty());
        return form;
    }

    private ObjednavkaPolActivity openLines(ObjednavkaActivity objednavka) {
        objednavka.findViewById(R.id.polozky_button).performClick();
        return next(objednavka, ObjednavkaPolActivity.class);
    }

    private void item(ObjednavkaPolActivity pol, String code) {
        type(pol, R.id.pol, code);
        // On this screen the item field is left by moving focus to the quantity, not by Enter,
        // before waiting for the item name.
        pol.findViewById(R.id.mno).requestFocus();
        waitUntil(() -> !text(pol, R.id.naz_pol).isEmpty());
    }

    @Test
    public void purchaseOrderReachesTheService() throws Exception {
        ActivityController<ObjednavkaActivity> form = openOrder();
        ObjednavkaActivity objednavka = form.get();
        Spinner typy = objednavka.findViewById(R.id.typdokl);
        waitUntil(() -> typy.getAdapter() != null);
        assertEquals(2, typy.getAdapter().getCount());
        // The first type is preselected; choosing the second must reach the app state as 902,
        // which is also sent as NTypuDokl below.
        assertEquals(0, typy.getSelectedItemPosition());
        typy.setSelection(1);
        waitUntil(() -> new WakscanDb(objednavka).getAppStateRec().nTypuDokl == 902);

        ObjednavkaPolActivity pol = openLines(objednavka);
        item(pol, "SROUB-M6");
        type(pol, R.id.mno, "30");
        type(pol, R.id.zak, "ZAK-9");
        pol.findViewById(R.id.vlozit_button).performClick();
        // After insertion the last-line panel shows the order ZAK-9 just used.
        assertEquals("ZAK-9", text(pol, R.id.last_ide_zak));

        pol.findViewById(R.id.scan_pol_button).performClick();
        scan(pol, "8590001000028");
        // The scanned code resolves to the second item, Matice M6, sent below as nPol 102.
        waitUntil(() -> "Matice M6".equals(text(pol, R.id.naz_pol)));
        pol.findViewById(R.id.scan_zak_button).performClick();
        scan(pol, "ZAK-10");
        type(pol, R.id.mno, "100");
        pol.findViewById(R.id.vlozit_button).performClick();
        pol.findViewById(R.id.prehled_button).performClick();

        // Pause and resume make the header reload its list, which then holds both lines.
        form.pause().resume();
        waitUntil(() -> ((ListView) objednavka.findViewById(R.id.list_pol)).getAdapter().getCount() == 2);
        objednavka.findViewById(R.id.potvrdit_button).performClick();
        confirm();
        waitUntil(objednavka::isFinishing);
        // The number OV-0002 appears in the toast and as IdeObjDod of the created order line
        // checked below.
        assertEquals("Byla vytvořena vydaná objednávka 'OV-0002'!", ShadowToast.getTextOfLatestToast());

        JSONObject basket = stub.data().getJSONArray("orders").getJSONObject(0).getJSONObject("ShopBasketData");
        // The supplier DODA typed in openOrder arrives as nOrg 2.
        assertEquals(2, basket.getInt("nOrg"));
        assertEquals(902, basket.getInt("NTypuDokl"));
        JSONArray items = basket.getJSONArray("Items");
        assertEquals(101, items.getJSONObject(0).getInt("nPol"));
        // The lines keep their entry order: index 0 is the typed SROUB-M6 with 30 and ZAK-9, and
        // index 1 is the scanned item with ZAK-10.
        assertEquals(30.0, items.getJSONObject(0).getDouble("MnoPol"), 0);
        assertEquals("ZAK-9", items.getJSONObject(0).getString("IdeZak"));
        assertEquals(102, items.getJSONObject(1).getInt("nPol"));
        assertEquals("ZAK-10", items.getJSONObject(1).getString("IdeZak"));
        // the new purchase-order lines are open for receipts
        JSONObject created = stub.data().getJSONArray("objdodpol").getJSONObject(2);
        assertEquals("OV-0002", created.getString("IdeObjDod"));
        // MnoPoz 30 equals the quantity of the first line, so the created order line carries what
        // was ordered.
        assertEquals(30.0, created.getDouble("MnoPoz"), 0);
    }

    @Test
    public void lineWithoutQuantityIsRefused() {
        ObjednavkaPolActivity pol = openLines(openOrder().get());
        item(pol, "SROUB-M6");
        pol.findViewById(R.id.vlozit_button).performClick();
        // Without a quantity the insert is refused, the field is marked and no line is stored.
        assertEquals(pol.getString(R.string.error_field_required), error(pol, R.id.mno));
        assertTrue(new WakscanDb(pol).polozkaRec()._Empty);
    }

    @Test
    public void lineOpenedFromTheListTakesAScannedCode() {
        ActivityController<ObjednavkaActivity> form = openOrder();
        ObjednavkaActivity objednavka = form.get();
        ObjednavkaPolActivity pol = openLines(objednavka);
        item(pol, "SROUB-M6");
        type(pol, R.id.mno, "30");
        pol.findViewById(R.id.vlozit_button).performClick();
        pol.findViewById(R.id.prehled_button).performClick();
        // The single stored line is opened again from the header list; its quantity 30 shows that
        // the record was loaded.
        ActivityController<ObjednavkaPolActivity> lineForm = openOnlyLine(form, ObjednavkaPolActivity.class);
        ObjednavkaPolActivity line = lineForm.get();
        assertEquals("30", text(line, R.id.mno));
        // A code scanned into a line opened from the list must replace the stored item and be
        // looked up again.
        scanAway(lineForm, R.id.scan_pol_button, "8590001000028");
        assertEquals("8590001000028", text(line, R.id.pol));
        waitUntil(() -> "Matice M6".equals(text(line, R.id.naz_pol)));
    }

    @Test
    public void noDocumentTypesLeaveTheFormUsable() throws Exception {
        // The stub's type list is emptied before login; the spinner must still get an adapter
        // rather than none.
        stub.data().put("typy", new JSONArray());
        ObjednavkaActivity objednavka = openOrder().get();
        Spinner typy = objednavka.findViewById(R.id.typdokl);
        waitUntil(() -> typy.getAdapter() != null);
        assertEquals(0, typy.getAdapter().getCount());
    }
}
