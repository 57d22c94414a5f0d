package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SklkontrolaTest extends ServiceTestBase {

    private ActivityController<SklkontrolaActivity> openDocument(int task, String ideDokl) {
        LoginActivity login = loggedIn(stub);
        login.findViewById(task).performClick();
        ActivityController<SklkontrolaActivity> form = start(login, SklkontrolaActivity.class);
        SklkontrolaActivity kontrola = form.get();
        type(kontrola, R.id.dokl, ideDokl);
        enter(kontrola, R.id.dokl);
        return form;
    }

    private ActivityController<SklkontrolaActivity> openLoaded() {
        ActivityController<SklkontrolaActivity> form = openDocument(R.id.sklkontrola_button, "SD-0001");
        SklkontrolaActivity kontrola = form.get();
        waitUntil(() -> ((ListView) kontrola.findViewById(R.id.list_pol)).getAdapter().getCount() == 3);
        return form;
    }

    private SklkontrolaPolActivity openCheck(SklkontrolaActivity kontrola) {
        kontrola.findViewById(R.id.kontrola_button).performClick();
        return next(kontrola, SklkontrolaPolActivity.class);
    }

    /** Checks one item as a user does: code (looked up on leaving the field), serial number, quantity. */
    private String check(SklkontrolaPolActivity pol, String code, String serial, String mno) {
        pol.findViewById(R.id.pol).requestFocus();
        type(pol, R.id.pol, code);
        pol.findViewById(R.id.vyrcisl).requestFocus();
        waitUntil(() -> !text(pol, R.id.naz_pol).isEmpty());
        type(pol, R.id.vyrcisl, serial);
        type(pol, R.id.mno, mno);
        pol.findViewById(R.id.kontrola_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void documentIsCheckedItemByItem() {
        ActivityController<SklkontrolaActivity> form = openLoaded();
        SklkontrolaActivity kontrola = form.get();
        assertEquals("Nezkontrolované položky (3/3):", text(kontrola, R.id.status));
        assertFalse(kontrola.findViewById(R.id.dokl).isFocusable());

        SklkontrolaPolActivity pol = openCheck(kontrola);
        assertEquals("Položka je v pořádku.", check(pol, "8590001000011", "SN-001", "1"));
        assertEquals("Položka je v pořádku.", check(pol, "8590001000011", "SN-002", "1"));
        form.pause().resume();
        waitUntil(() -> "Nezkontrolované položky (1/3):".equals(text(kontrola, R.id.status)));

        assertEquals("Položka je v pořádku.", check(pol, "8590001000028", "", "5"));
        assertTrue(pol.isFinishing());
        form.pause().resume();
        waitUntil(() -> "Doklad je v pořádku.".equals(text(kontrola, R.id.status)));

        kontrola.findViewById(R.id.zrusit_kontrolu_button).performClick();
        assertTrue(kontrola.isFinishing());
        assertEquals(AppStateRec.FormType.none, new WakscanDb(kontrola).getAppStateRec().formType);
    }

    @Test
    public void wrongQuantityOrSerialAndASecondCheckAreTold() {
        SklkontrolaActivity kontrola = openLoaded().get();
        SklkontrolaPolActivity pol = openCheck(kontrola);
        assertEquals("Zadané množství je jiné než na dokladu!", check(pol, "8590001000028", "", "4"));
        assertEquals("Položka nebyla v dokladu nalezena!", check(pol, "8590001000011", "SN-999", "1"));
        assertEquals("Položka je v pořádku.", check(pol, "8590001000011", "SN-001", "1"));
        assertEquals("Položka je v pořádku. Již byla kontrolována.", check(pol, "8590001000011", "SN-001", "1"));

        // cancelling with unchecked items asks, then clears the table
        kontrola.findViewById(R.id.zrusit_kontrolu_button).performClick();
        assertFalse(kontrola.isFinishing());
        confirm();
        assertTrue(kontrola.isFinishing());
        assertTrue(new WakscanDb(kontrola).polozkaRec()._Empty);
    }

    @Test
    public void unknownDocumentMarksTheField() {
        SklkontrolaActivity kontrola = openDocument(R.id.sklkontrola_button, "SD-9999").get();
        waitUntil(() -> error(kontrola, R.id.dokl) != null);
        assertEquals("Doklad pro zadaný ident. neexistuje!", error(kontrola, R.id.dokl));
        assertTrue(kontrola.findViewById(R.id.dokl).isFocusable());
    }

    @Test
    public void documentIsDispatchedWithThePickedDateAndTime() throws Exception {
        ActivityController<SklkontrolaActivity> form = openDocument(R.id.expedice_button, "SD-0001");
        SklkontrolaActivity expedice = form.get();
        assertEquals(expedice.getString(R.string.title_activity_expedice), expedice.getTitle().toString());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), text(expedice, R.id.date));

        expedice.findViewById(R.id.select_date_button).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, 11, 24);
        datePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expedice.findViewById(R.id.select_time_button).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 45);
        timePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "24.12.2026".equals(text(expedice, R.id.date)) && "09:45".equals(text(expedice, R.id.time)));

        waitUntil(() -> !expedice.findViewById(R.id.dokl).isFocusable());
        expedice.findViewById(R.id.expedice_button).performClick();
        String ok = expedice.getString(R.string.msg_expedice_ok);
        waitUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(expedice, R.id.dokl));
        assertTrue(stub.data().getJSONArray("doklskl").getJSONObject(0).getString("DatExpedice").startsWith("2026-12-24T09:45:"));

        // the cleared form takes the next document, also once the screen is resumed
        form.pause().resume();
        type(expedice, R.id.dokl, "SD-0001");
        enter(expedice, R.id.dokl);
        waitUntil(() -> "Doklad byl nalezen, použijte 'Expedice'.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void itemOpenedFromTheListTakesAScannedCode() {
        SklkontrolaActivity kontrola = openLoaded().get();
        ((ListView) kontrola.findViewById(R.id.list_pol)).performItemClick(null, 2, 2);
        ActivityController<SklkontrolaPolActivity> polForm = start(kontrola, SklkontrolaPolActivity.class);
        SklkontrolaPolActivity pol = polForm.get();
        assertEquals("Matice M6", text(pol, R.id.naz_pol));
        scanAway(polForm, R.id.scan_pol_button, "8590001000011");
        assertEquals("8590001000011", text(pol, R.id.pol));
        waitUntil(() -> "Šroub M6x20".equals(text(pol, R.id.naz_pol)));
    }
}
