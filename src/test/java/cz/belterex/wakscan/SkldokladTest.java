/*
 * Tests the stock-document task, whose header, line screen and purchase-order picker share state
 * through WakscanDb: the app state holds the chosen type and the line tables hold lines with their
 * serial numbers. The first test takes a receipt with two serials and a picked order line through
 * to the stub and checks what it stored. The following tests cover the serial-number rules,
 * updating and deleting a line, leaving a line with unsaved changes, scanning into a line reopened
 * from the list, a type that must survive a reload after an organisation search, and an empty type
 * list.
 */
package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SkldokladTest extends ServiceTestBase {

    /** Logs in, picks the second warehouse in Nastavit, and opens a stock document for the organisation with the type at the given position. */
    private ActivityController<SkldokladActivity> openDocument(String ideOrg, int typ) {
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.nastavit_button).performClick();
        Nastavit nastavit = next(login, Nastavit.class);
        Spinner sklady = nastavit.findViewById(R.id.valueIdeSkladu);
        waitUntil(() -> sklady.getAdapter() != null);
        sklady.setSelection(1);
        nastavit.findViewById(R.id.ulozit).performClick();
        waitUntil(nastavit::isFinishing);

        login.findViewById(R.id.skldoklad_button).performClick();
        ActivityController<SkldokladActivity> form = start(login, SkldokladActivity.class);
        SkldokladActivity doklad = form.get();
        type(doklad, R.id.org, ideOrg);
        enter(doklad, R.id.org);
        waitUntil(() -> !text(doklad, R.id.naz_org).isEmpty());
        Spinner typy = doklad.findViewById(R.id.typdokl);
        waitUntil(() -> typy.getAdapter() != null);
        typy.setSelection(typ);
        // Position 0 stands for type 711 and position 1 for 721; waiting for the stored value
        // proves the choice was saved, not just shown.
        int nTypu = typ == 0 ? 711 : 721;
        waitUntil(() -> new WakscanDb(doklad).getAppStateRec().nTypuDokl == nTypu);
        return form;
    }

    private ActivityController<SkldokladPolActivity> openLines(SkldokladActivity doklad) {
        doklad.findViewById(R.id.polozky_button).performClick();
        // The controller is returned so tests can pause and resume the line screen around a
        // returned result.
        return start(doklad, SkldokladPolActivity.class);
    }

    private void item(SkldokladPolActivity pol, String code) {
        type(pol, R.id.pol, code);
        // On this screen Enter in the item field starts the lookup, and the wait ends when the
        // item name appears.
        enter(pol, R.id.pol);
        waitUntil(() -> !text(pol, R.id.naz_pol).isEmpty());
    }

    private void serial(SkldokladPolActivity pol, String serial) {
        type(pol, R.id.vyrcisl, serial);
        // Each serial is submitted with Enter; rejected ones leave the list unchanged, as
        // serialNumberRules shows.
        enter(pol, R.id.vyrcisl);
    }

    private Spinner serials(SkldokladPolActivity pol) {
        return pol.findViewById(R.id.list_vyrcisl);
    }

    @Test
    public void receiptWithSerialNumbersReachesTheService() throws Exception {
        ActivityController<SkldokladActivity> form = openDocument("DODA", 0);
        SkldokladActivity doklad = form.get();
        ActivityController<SkldokladPolActivity> polForm = openLines(doklad);
        SkldokladPolActivity pol = polForm.get();
        // With DODA and type position 0 the purchase-order button is shown; serialNumberRules
        // expects it gone for BELT with position 1.
        assertEquals(View.VISIBLE, pol.findViewById(R.id.obj_button).getVisibility());
        item(pol, "SROUB-M6");
        serial(pol, "SN-100");
        pol.findViewById(R.id.scan_vyrcisl_button).performClick();
        scan(pol, "SN-101");
        // One typed and one scanned serial give two entries.
        assertEquals(2, serials(pol).getAdapter().getCount());

        // the purchase-order line is picked in ObjDodPolActivity
        pol.findViewById(R.id.obj_button).performClick();
        // Robolectric records the started intent but does not run the picker, so the test builds
        // it from that intent.
        ShadowActivity.IntentForResult pick = shadowOf(pol).getNextStartedActivityForResult();
        ActivityController<ObjDodPolActivity> objForm = Robolectric.buildActivity(ObjDodPolActivity.class, pick.intent).setup();
        ObjDodPolActivity obj = objForm.get();
        ListView lines = obj.findViewById(R.id.list_objdodpol);
        waitUntil(() -> lines.getAdapter().getCount() == 1);
        // Only one order line is offered; picking it finishes the picker with its result.
        lines.performItemClick(null, 0, 0);
        assertTrue(obj.isFinishing());
        // The line screen is paused while the picker is on top and resumed after the result, the
        // same order a real return takes.
        polForm.pause();
        shadowOf(pol).receiveResult(pick.intent, shadowOf(obj).getResultCode(), shadowOf(obj).getResultIntent());
        polForm.resume();
        // The picked line fills order OV-0001, order ZAK-7 and quantity 40.
        assertEquals("OV-0001", text(pol, R.id.ideobjdod));
        assertEquals("ZAK-7", text(pol, R.id.zak));
        assertEquals("40", text(pol, R.id.mno));

        pol.findViewById(R.id.vlozit_button).performClick();
        // The panel shows 2, matching the two serials sent below with quantity 1 each.
        assertEquals("2", text(pol, R.id.last_mno));
        pol.findViewById(R.id.prehled_button).performClick();
        assertTrue(pol.isFinishing());

        form.pause().resume();
        waitUntil(() -> ((ListView) doklad.findViewById(R.id.list_pol)).getAdapter().getCount() == 1);
        doklad.findViewById(R.id.potvrdit_button).performClick();
        confirm();
        waitUntil(doklad::isFinishing);
        // SD-0002 is the new document, read back below at index 1 of the stub's doklskl list.
        assertEquals("Byl vytvořen skladový doklad 'SD-0002'!", ShadowToast.getTextOfLatestToast());

        JSONObject stored = stub.data().getJSONArray("doklskl").getJSONObject(1);
        assertEquals("SD-0002", stored.getString("IdeDokl"));
        assertEquals(2, stored.getInt("nOrg"));
        assertEquals(711, stored.getInt("NTypuDokl"));
        // NSkladu 2 is the warehouse chosen at position 1 in openDocument.
        assertEquals(2, stored.getInt("NSkladu"));
        JSONArray items = stored.getJSONArray("Items");
        assertEquals(2, items.length());
        for (int i = 0; i < 2; i++) {
            // "SN-10" + i gives SN-100 and SN-101, the order the serials were entered in.
            assertEquals("SN-10" + i, items.getJSONObject(i).getString("IdeVyrCisl"));
            assertEquals(1.0, items.getJSONObject(i).getDouble("MnoPol"), 0);
            assertEquals(5001, items.getJSONObject(i).getInt("nObjDodPol"));
            assertEquals("ZAK-7", items.getJSONObject(i).getString("IdeZak"));
        }
        // The stub must have changed the delivered quantity of the picked order line, checked here
        // as 12.
        assertEquals(12.0, stub.data().getJSONArray("objdodpol").getJSONObject(0).getDouble("MnoDod"), 0);
    }

    @Test
    public void serialNumberRules() {
        ActivityController<SkldokladActivity> form = openDocument("BELT", 1);
        SkldokladPolActivity pol = openLines(form.get()).get();
        assertEquals(View.GONE, pol.findViewById(R.id.obj_button).getVisibility());
        // The item is entered by a barcode; the stored line at the end shows it resolved to
        // SROUB-M6.
        item(pol, "8590001000011");
        serial(pol, "SN-1");
        serial(pol, "SN-2");
        // A repeated SN-1 and the item's own barcode are both rejected, so two serials remain.
        serial(pol, "SN-1");
        serial(pol, "8590001000011");
        Spinner list = serials(pol);
        assertEquals(2, list.getAdapter().getCount());

        // the selected serial number takes the new quantity
        list.setSelection(0);
        // Waited for because the quantity typed below goes to whichever serial is selected.
        waitUntil(() -> list.getSelectedItemPosition() == 0);
        type(pol, R.id.mno, "3");
        enter(pol, R.id.mno);
        assertEquals(3.0, ((VyrCislRec) list.getAdapter().getItem(0)).MnoPol, 0);
        // A lone dot is not a number: the field shows the error and the serial keeps 3.
        type(pol, R.id.mno, ".");
        enter(pol, R.id.mno);
        assertEquals("Množství musí být číslo!", error(pol, R.id.mno));
        assertEquals(3.0, ((VyrCislRec) list.getAdapter().getItem(0)).MnoPol, 0);

        // a long press deletes the selected one after confirming
        list.performLongClick();
        // After the confirmation only SN-2 remains.
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SN-2", ((VyrCislRec) list.getAdapter().getItem(0)).IdeVyrCisl);

        pol.findViewById(R.id.vlozit_button).performClick();
        PolozkaRec stored = new WakscanDb(pol).polozkaRec();
        // The line is stored under the item code, not the barcode it was entered by.
        assertEquals("SROUB-M6", stored.IdePol);
    }

    @Test
    public void lineIsUpdatedAndDeletedAndLeftOnlyAfterAsking() {
        SkldokladPolActivity pol = openLines(openDocument("BELT", 1).get()).get();
        item(pol, "SROUB-M6");
        serial(pol, "SN-1");
        pol.findViewById(R.id.vlozit_button).performClick();
        // Entering the same item again loads the stored line with SN-1 already listed.
        item(pol, "SROUB-M6");
        assertEquals(1, serials(pol).getAdapter().getCount());
        serial(pol, "SN-2");
        pol.findViewById(R.id.vlozit_button).performClick();
        WakscanDb db = new WakscanDb(pol);
        db.open();
        Cursor rows = db.getPolozky();
        // Still one row: the second insert updated the line, and its serial table now holds SN-1
        // and SN-2.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        Cursor vyrCisl = db.getVyrCisl(PolozkaRec.getID(rows));
        assertEquals(2, vyrCisl.getCount());
        vyrCisl.close();
        rows.close();
        db.close();

        item(pol, "SROUB-M6");
        // SN-3 is added but not inserted, so leaving must ask first.
        serial(pol, "SN-3");
        pol.findViewById(R.id.prehled_button).performClick();
        // The screen stays open because a question dialog appeared; dismissing it keeps the
        // unsaved change.
        assertFalse(pol.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Deleting after confirmation removes the stored line, so polozkaRec reads as empty.
        pol.findViewById(R.id.smazat_button).performClick();
        confirm();
        assertTrue(new WakscanDb(pol).polozkaRec()._Empty);
    }

    @Test
    public void lineOpenedFromTheListKeepsAScannedSerialNumber() {
        ActivityController<SkldokladActivity> form = openDocument("BELT", 1);
        SkldokladActivity doklad = form.get();
        SkldokladPolActivity pol = openLines(doklad).get();
        item(pol, "SROUB-M6");
        serial(pol, "SN-1");
        pol.findViewById(R.id.vlozit_button).performClick();
        pol.findViewById(R.id.prehled_button).performClick();
        ActivityController<SkldokladPolActivity> lineForm = openOnlyLine(form, SkldokladPolActivity.class);
        SkldokladPolActivity line = lineForm.get();
        assertEquals(1, serials(line).getAdapter().getCount());
        // A serial scanned into a line opened from the list is added to the stored one, giving
        // two.
        scanAway(lineForm, R.id.scan_vyrcisl_button, "SN-2");
        assertEquals(2, serials(line).getAdapter().getCount());
        line.findViewById(R.id.prehled_button).performClick();
        // The added serial is not saved, so leaving asks first, as with SN-3 above.
        assertFalse(line.isFinishing());
    }

    @Test
    public void typePickedAfterSearchingTheOrganisationStays() {
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.skldoklad_button).performClick();
        SkldokladActivity first = next(login, SkldokladActivity.class);
        first.findViewById(R.id.vyber_org_button).performClick();
        OrgDotazActivity dotaz = next(first, OrgDotazActivity.class);
        type(dotaz, R.id.nazorg, "Dodavatel");
        dotaz.findViewById(R.id.vyhledat_button).performClick();
        ListView found = dotaz.findViewById(R.id.list_org);
        waitUntil(() -> found.getAdapter().getCount() == 1);
        // Picking the found organisation starts the header again, so the form is taken from the
        // search screen.
        found.performItemClick(null, 0, 0);

        ActivityController<SkldokladActivity> form = start(dotaz, SkldokladActivity.class);
        SkldokladActivity doklad = form.get();
        Spinner typy = doklad.findViewById(R.id.typdokl);
        waitUntil(() -> typy.getAdapter() != null);
        typy.setSelection(1);
        waitUntil(() -> new WakscanDb(doklad).getAppStateRec().nTypuDokl == 721);
        openLines(doklad).get().findViewById(R.id.prehled_button).performClick();
        // The current adapter is kept so the wait below can tell when the reload after resume has
        // replaced it.
        Object shown = typy.getAdapter();
        form.pause().resume();
        waitUntil(() -> typy.getAdapter() != shown);
        // The type chosen after the search must come back from the app state rather than reset to
        // position 0.
        assertEquals(1, typy.getSelectedItemPosition());
        assertEquals(721, new WakscanDb(doklad).getAppStateRec().nTypuDokl);
    }

    @Test
    public void noDocumentTypesLeaveTheFormUsable() throws Exception {
        // The stub's type list is emptied before login; the spinner must still get an adapter
        // rather than none.
        stub.data().put("typy", new JSONArray());
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.skldoklad_button).performClick();
        SkldokladActivity doklad = next(login, SkldokladActivity.class);
        Spinner typy = doklad.findViewById(R.id.typdokl);
        waitUntil(() -> typy.getAdapter() != null);
        assertEquals(0, typy.getAdapter().getCount());
    }
}
