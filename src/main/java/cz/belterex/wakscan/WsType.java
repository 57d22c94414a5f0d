/*
 * Defines plain data holders with public mutable fields, which screens fill and hand to
 * ServiceFindItem when calling the web service, plus a WsType instance whose methods each return a
 * fresh empty holder. Numeric fields are boxed, so null means no value set and is distinct from 0.
 * String fields start as "". OrderData nests a ShopBasketData whose items list holds one OrderItem
 * per line. ZakazkaActivity.potvrdit builds that tree, and setByOrgList reads back a list of
 * OrgItem.
 */
package cz.belterex.wakscan;

import java.util.ArrayList;

public class WsType {

    public static final int undefPrimaryKey = 0;

    public static final int nTypuBase_skldoklad = 700;
    public static final int nTypuBase_skldokladPri = 710;
    public static final int nTypuBase_objednavka = 900;


    /**
     * These are the values stored in OrderData.orderType. ZakazkaActivity uses OrderType_zakazka
     * both when sending its order and as the "orderType" extra it passes to OrgDotazActivity.
     */
    public static final int OrderType_zakazka = 0;
    public static final int OrderType_objednavka = 1;
    public static final int OrderType_skldoklad = 2;


    /**
     * One org returned by an org lookup. ZakazkaActivity.setByOrgList unboxes nOrg into an int, so
     * nOrg must be non-null whenever a lookup returns exactly one item.
     */
    public static class OrgItem{
        public Integer nOrg = null;
        public String ideOrg = "";
        public String nazOrg = "";
        public String iCO = "";
    }


    /**
     * One entry of PolItem.priceList. Every value starts as null, not 0, so a consumer can tell an
     * unset price or bound from a real zero.
     */
    public static class MnoOdb{
        public boolean akce = false;
        public Double mnoOdbMjMin = null;
        public Double mnoOdbMjMax = null;
        public Double cenPolB = null;
        public Double cenPolD = null;
        public Double cenPolBAkc = null;
        public Double cenPolDAkc = null;
    }


    public static class PolData{
        public Integer nPol = null;
        public String idePol = "";
        public String nazPol = "";
        public String idePolBC = "";
        public String ideZak = "";
        public String ideObjDod = "";
        public Integer nObjDodPol = null;
        public Double cenPolB = null;
        public Double cenPolD = null;
        public Integer nMJ = null;
        public String ideMJ = "";
        public Integer nPolMJAlt = null;

        public Integer nMJMain = null;
        public String ideMJMain = "";

        public Double prevKoef = null;
    }

    /**
     * Pairs one PolData with its list of MnoOdb entries. Both are created at construction, so a
     * new PolItem never has a null polData or priceList.
     */
    public static class PolItem {
        public PolData polData = new PolData();
        public ArrayList<MnoOdb> priceList = new ArrayList<>();
    }


    public static class ObjDodPolItem{
        public Integer nObjDodPol = null;
        public String ideZak = "";
        public String idePol = "";
        public String ideObjDod = "";
        public Double mnoPoz = null;
        public Double mnoDod = null;
        public Double mnoRoz = null;
    }


    public static class SkladyItem{
        public Integer nSkladu = null;
        public String ideSkladu = "";
        public String nazSkladu = "";
    }


    /**
     * orderType stays null until the caller sets it. shopBasketData is created eagerly, so callers
     * can assign its fields directly, as potvrdit does with nOrg and items.
     */
    public static class OrderData{
        public Integer orderType = null;
        public ShopBasketData shopBasketData = new ShopBasketData();
    }

    public static class ShopBasketData{
        public Integer nOrg = null;
        public Integer nTypuDokl = null;
        public Integer nStred = null;
        public Integer nKurzuMeny = null;
        public Integer nMeny = null;
        public String nazDokl = "";
        public Integer nOrgVlst = null;
        public Integer nSkladu = null;
        public Integer nSUser = null;
        public ArrayList<OrderItem> items = new ArrayList<>();
    }

    /**
     * The fields have no initializers, so each constructor decides which of them start as "" and
     * which stay null.
     */
    public static class OrderItem {
        public Integer nPol;
        public Double mnoPol;
        public String ideZak;
        public String ideVyrCisl;
        public String ideUmisteni;
        public Integer nObjDodPol;
        public Integer nPolMJAlt;

        public OrderItem() {
            nPol = null;
            mnoPol = null;
            ideZak = "";
            ideVyrCisl = "";
            ideUmisteni = "";
            nObjDodPol = null;
            nPolMJAlt = null;
        }

        /**
         * Only nPol, mnoPol, nPolMJAlt, ideZak and ideVyrCisl are assigned here. ideUmisteni and
         * nObjDodPol stay null, unlike the no-argument constructor, which sets ideUmisteni to "".
         * ideZak takes whatever IdeZak holds, including null.
         */
        public OrderItem(PolozkaRec polozka) {
            nPol = polozka .nPol;
            mnoPol = polozka.MnoPol;
            nPolMJAlt = polozka.nPolMJAlt;
            ideZak = polozka.IdeZak;
            ideVyrCisl = "";
        }
    }

    public static class TypyItem{
        public Integer nTypu = null;
        public Integer nTypuKmen = null;
        public String ideTypu = "";
        public String nazTypu = "";
    }

    public static class Dokl{
        public Integer nDokl = null;
        public String ideDoklSkl = "";
        public Integer nOrg = null;
        public ArrayList<DoklItem> items = new ArrayList<>();
    }

    public static class DoklItem{
        public Integer nPol = null;
        public Integer nPolMJAlt = null;
        public String idePol = "";
        public String nazPol = "";
        public String idePolBC = "";
        public String ideVyrCisl = "";
        public Double mnoPol = null;
    }

    /**
     * These factories are instance methods, so callers need a WsType object first, as potvrdit
     * creates with new WsType(). Each call returns a new, independent instance.
     */
    public OrgItem getNewOrgItem(){
        return new OrgItem();
    }

    public PolItem getNewPolItem(){
        return new PolItem();
    }

    public MnoOdb getNewMnoOdb(){
        return new MnoOdb();
    }

    public OrderData getNewOrderData(){
        return new OrderData();
    }

    public OrderItem getNewOrderItem(){
        return new OrderItem();
    }

    public OrderItem getNewOrderItem(PolozkaRec polozkaRec){
        return new OrderItem(polozkaRec);
    }

    public SkladyItem getNewSkladyItem(){
        return new SkladyItem();
    }

    public TypyItem getNewTypyItem(){
        return new TypyItem();
    }

    public Dokl getNewDokl(){
        return new Dokl();
    }

    public DoklItem getNewDoklItem(){
        return new DoklItem();
    }

    public ObjDodPolItem getNewObjDodPolItem(){
        return new ObjDodPolItem();
    }

}
