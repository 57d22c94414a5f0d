package cz.belterex.wakscan;

import static cz.belterex.wakscan.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ZakazkaTest extends ServiceTestBase {

    private ActivityController<ZakazkaActivity> openOrder(String ideOrg) {
        LoginActivity login = loggedIn(stub);
        login.findViewById(R.id.zakazka_button).performClick();
        ActivityController<ZakazkaActivity> form = start(login, ZakazkaActivity.class);
        ZakazkaActivity zakazka = form.get();
        type(zakazka, R.id.org, ideOrg);
        enter(zakazka, R.id.org);
        return form;
    }

    private ZakazkaPolActivity openLines(ZakazkaActivity zakazka) {
        waitUntil(() -> !text(zakazka, R.id.naz_org).isEmpty());
        zakazka.findViewById(R.id.polozky_button).performClick();
        return next(zakazka, ZakazkaPolActivity.class);
    }

    /** Types the code, leaves the field so that it is looked up, and waits for the item's name. */
    private void item(ZakazkaPolActivity pol, String code) {
        type(pol, R.id.pol, code);
        pol.findViewById(R.id.mno).requestFocus();
        waitUntil(() -> !text(pol, R.id.naz_pol).isEmpty() || error(pol, R.id.pol) != null);
    }

    private void line(ZakazkaPolActivity pol, String code, String mno) {
        item(pol, code);
        type(pol, R.id.mno, mno);
        pol.findViewById(R.id.vlozit_button).performClick();
    }

    @Test
    public void customerOrderReachesTheService() throws Exception {
        ActivityController<ZakazkaActivity> form = openOrder("BELT");
        ZakazkaActivity zakazka = form.get();
        ZakazkaPolActivity pol = openLines(zakazka);
        line(pol, "8590001000011", "5");
        assertEquals("Šroub M6x20", text(pol, R.id.last_naz_pol));
        line(pol, "MATICE-M6", "3");
        pol.findViewById(R.id.prehled_button).performClick();
        assertTrue(pol.isFinishing());

        form.pause().resume();
        ListView lines = zakazka.findViewById(R.id.list_pol);
        waitUntil(() -> lines.getAdapter().getCount() == 2);
        assertEquals(String.format("%.2f/%.2f s DPH", 56.0, 67.76), text(zakazka, R.id.cena));

        // a line tapped in the list opens for editing and is updated
        lines.performItemClick(null, 1, 1);
        ZakazkaPolActivity edit = next(zakazka, ZakazkaPolActivity.class);
        waitUntil(() -> "Matice M6".equals(text(edit, R.id.naz_pol)));
        assertEquals("3", text(edit, R.id.mno));
        type(edit, R.id.mno, "4");
        edit.findViewById(R.id.vlozit_button).performClick();
        assertEquals("4", text(edit, R.id.last_mno));
        edit.findViewById(R.id.prehled_button).performClick();
        form.pause().resume();
        waitUntil(() -> text(zakazka, R.id.cena).startsWith(String.format("%.2f", 58.0)));

        zakazka.findViewById(R.id.potvrdit_button).performClick();
        confirm();
        waitUntil(zakazka::isFinishing);
        assertEquals("Byla vytvořena zakázka 'ZA-0001'!", ShadowToast.getTextOfLatestToast());

        JSONObject order = stub.data().getJSONArray("orders").getJSONObject(0);
        assertEquals(0, order.getInt("OrderType"));
        JSONObject basket = order.getJSONObject("ShopBasketData");
        assertEquals(1, basket.getInt("nOrg"));
        JSONArray items = basket.getJSONArray("Items");
        assertEquals(2, items.length());
        assertEquals(101, items.getJSONObject(0).getInt("nPol"));
        assertEquals(5.0, items.getJSONObject(0).getDouble("MnoPol"), 0);
        assertEquals(102, items.getJSONObject(1).getInt("nPol"));
        assertEquals(4.0, items.getJSONObject(1).getDouble("MnoPol"), 0);
        assertEquals(0, new WakscanDb(zakazka).getAppStateRec().formType.ordinal());
    }

    /** The quantity typed and confirmed with Enter, which prices the line. */
    private void priced(ZakazkaPolActivity pol, String code, String mno) {
        item(pol, code);
        type(pol, R.id.mno, mno);
        enter(pol, R.id.mno);
    }

    @Test
    public void lineIsPricedByTheLastLevelReached() {
        ZakazkaPolActivity pol = openLines(openOrder("BELT").get());
        priced(pol, "SROUB-M6", "12");
        assertEquals(String.format("%.2f/%.2f s DPH", 108.0, 130.68), text(pol, R.id.cena));
    }

    @Test
    public void promotionalLevelGivesItsPricesWithAndWithoutVat() {
        ZakazkaPolActivity pol = openLines(openOrder("BELT").get());
        priced(pol, "SROUB-M6", "100");
        assertEquals(String.format("%.2f/%.2f s DPH", 700.0, 847.0), text(pol, R.id.cena));
    }

    @Test
    public void duplicateAndUnpricedItemsAreRefused() {
        ZakazkaPolActivity pol = openLines(openOrder("BELT").get());
        line(pol, "SROUB-M6", "1");
        line(pol, "SROUB-M6", "2");
        assertEquals("Položka již byla vložena!", error(pol, R.id.pol));

        item(pol, "VZOREK");
        assertEquals("Pro zadaný kód neexistuje cena!", error(pol, R.id.pol));
        item(pol, "NENI");
        assertEquals("Položka nenalezena!", error(pol, R.id.pol));
    }

    @Test
    public void unknownOrAmbiguousOrganisationMarksTheField() {
        ZakazkaActivity zakazka = openOrder("NENI").get();
        waitUntil(() -> error(zakazka, R.id.org) != null);
        assertEquals("Organizace pro zadaný ident. neexistuje!", error(zakazka, R.id.org));

        type(zakazka, R.id.org, "ODB");
        enter(zakazka, R.id.org);
        waitUntil(() -> "Pro zadaný ident. existuje více organizací!".equals(error(zakazka, R.id.org)));
        assertEquals("", text(zakazka, R.id.naz_org));
    }

    @Test
    public void scannedOrganisationIsLookedUp() {
        ZakazkaActivity zakazka = openOrder("").get();
        zakazka.findViewById(R.id.scan_org_button).performClick();
        scan(zakazka, "ODB2");
        assertEquals("ODB2", text(zakazka, R.id.org));
        waitUntil(() -> "Odběratel Brno".equals(text(zakazka, R.id.naz_org)));
    }

    @Test
    public void organisationFoundByNameComesBackToTheOrder() {
        ZakazkaActivity zakazka = openOrder("").get();
        zakazka.findViewById(R.id.vyber_org_button).performClick();
        OrgDotazActivity dotaz = next(zakazka, OrgDotazActivity.class);
        type(dotaz, R.id.nazorg, "odběratel");
        dotaz.findViewById(R.id.vyhledat_button).performClick();
        ListView found = dotaz.findViewById(R.id.list_org);
        waitUntil(() -> found.getAdapter().getCount() == 2);
        found.performItemClick(null, 1, 1);

        ZakazkaActivity back = next(dotaz, ZakazkaActivity.class);
        assertEquals("ODB2", text(back, R.id.org));
        assertEquals("Odběratel Brno", text(back, R.id.naz_org));
        AppStateRec state = new WakscanDb(back).getAppStateRec();
        assertEquals(4, state.nOrg);
        assertEquals("ODB2", state.ideOrg);
    }

    @Test
    public void cancelWithLinesAsksFirst() {
        ActivityController<ZakazkaActivity> form = openOrder("BELT");
        ZakazkaPolActivity pol = openLines(form.get());
        line(pol, "SROUB-M6", "1");
        pol.findViewById(R.id.prehled_button).performClick();
        form.pause().resume();
        ZakazkaActivity zakazka = form.get();
        waitUntil(() -> ((ListView) zakazka.findViewById(R.id.list_pol)).getAdapter().getCount() == 1);
        zakazka.findViewById(R.id.zrusit_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(zakazka.isFinishing());
        confirm();
        assertTrue(zakazka.isFinishing());
        assertTrue(new WakscanDb(zakazka).polozkaRec()._Empty);
    }

    @Test
    public void lineOpenedFromTheListTakesAScannedCode() {
        ActivityController<ZakazkaActivity> form = openOrder("BELT");
        ZakazkaActivity zakazka = form.get();
        ZakazkaPolActivity pol = openLines(zakazka);
        line(pol, "SROUB-M6", "5");
        pol.findViewById(R.id.prehled_button).performClick();
        ActivityController<ZakazkaPolActivity> lineForm = openOnlyLine(form, ZakazkaPolActivity.class);
        ZakazkaPolActivity edit = lineForm.get();
        assertEquals("5", text(edit, R.id.mno));
        scanAway(lineForm, R.id.scan_pol_button, "8590001000028");
        assertEquals("8590001000028", text(edit, R.id.pol));
        waitUntil(() -> "Matice M6".equals(text(edit, R.id.naz_pol)));
    }

    /** A new quantity typed into the field and confirmed with Enter. */
    private void quantity(ZakazkaPolActivity pol, String mno) {
        pol.findViewById(R.id.mno).requestFocus();
        type(pol, R.id.mno, mno);
        enter(pol, R.id.mno);
    }

    @Test
    public void oddQuantitiesAndLevelsLeaveNoStalePrice() throws Exception {
        // the nut's first level has no minimum quantity; the cable is priced per drum (PrevKoef
        // 100), and its level lacks the price with VAT
        JSONArray items = stub.data().getJSONArray("items");
        items.getJSONObject(1).getJSONArray("PriceList").getJSONObject(0).remove("MnoOdbMjMin");
        items.getJSONObject(2).getJSONArray("PriceList").getJSONObject(0).remove("CenPolD");
        ZakazkaPolActivity pol = openLines(openOrder("BELT").get());
        priced(pol, "SROUB-M6", "12");
        quantity(pol, "0.5");
        assertEquals("0.00/0.00 s DPH", text(pol, R.id.cena));
        quantity(pol, "-");
        assertEquals("Množství musí být číslo!", error(pol, R.id.mno));

        priced(pol, "KABEL-3x1.5", "2");
        assertEquals(String.format("%.2f", 0.5) + "/0.00 s DPH", text(pol, R.id.cena));
        priced(pol, "MATICE-M6", "0.5");
        assertEquals(String.format("%.2f/%.2f s DPH", 1.0, 1.21), text(pol, R.id.cena));
    }
}
