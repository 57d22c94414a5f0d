/*
 * Wraps a JSON web service: each public call loads the connection settings from WakscanDb and then
 * builds one of two request shapes. A GET call puts a uid/pwd query string plus its own parameters
 * in the URL, while a POST call sends a JSON body carrying a LoginData object. The request goes
 * onto the shared Volley queue obtained from SingletonRequestQueue. When the reply arrives, a
 * matching private handler wraps it in a ServiceResult and, on an OK result code, maps its fields
 * into WsType objects. Setup exceptions, Volley errors and JSON parsing errors are all turned into
 * a ServiceResult and passed to the same callback instead of being thrown. mServiceSettings is
 * shared between the public calls and the callRequest helpers, so readSettings has to run before
 * any request is built; every request is tagged with the context so cancelAll can drop it.
 */
package cz.belterex.wakscan;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mContext serves three roles: it opens the settings database, it reaches the request queue, and
 * it is the tag that cancelAll matches on.
 */
public class ServiceData {
    /**
     * ok and fail come from the server's LoginOK flag when the result code is OK; clienterror is
     * set for any other result code.
     */
    public enum LoginResult {
        ok,
        fail,
        clienterror
    }

    private final Context mContext;
    /**
     * Null until the first public call; each public call rebuilds it through readSettings, and
     * callRequest then reads it to form the URL.
     */
    private ServiceSettings mServiceSettings;

    public ServiceData(Context aContext) {
        mContext = aContext;
    }

    // Login
    public void login(Consumer<ServiceResult<LoginResult>> aCallBack) {
        // Any exception thrown while reading settings or building the request is reported through
        // the callback, so the caller receives every failure on one path.
        try {
            readSettings();
            // The login body is only the UserName/Password object, without the LoginData wrapper
            // used by makeOrder and expedice.
            callRequestPost("login", mServiceSettings.getJSONLogin(),
                    response -> onLogin(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<LoginResult>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<LoginResult>(ex));
        }
    }

    private void onLogin(JSONObject response, Consumer<ServiceResult<LoginResult>> aCallBack) {
        ServiceResult<LoginResult> result;
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                // getBoolean throws JSONException when LoginOK is missing or not a boolean; the
                // catch below turns that into an error result.
                result.setResultValue(response.getBoolean("LoginOK") ? LoginResult.ok : LoginResult.fail);
            }else{
                result.setResultValue(ServiceData.LoginResult.clienterror);
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // Firmy
    public void getOrg(String aIdeOrg, String pNazOrg, String pIco, Consumer<ServiceResult<ArrayList<WsType.OrgItem>>> aCallBack) {
        try {
            readSettings();
            // Each parameter starts with '&' because getServiceLogin already opens the query with
            // "?uid=". Values are trimmed and then form-encoded, so a nazorg of " A & B " is sent
            // as "&nazorg=A+%26+B". A null argument makes trim() throw NullPointerException, which
            // the catch below reports through the callback.
            String lRequestPars = mServiceSettings.getServiceLogin() +
                    "&ideorg=" + urlEncodeValue(aIdeOrg.trim()) +
                    "&nazorg=" + urlEncodeValue(pNazOrg.trim()) +
                    "&ico=" + urlEncodeValue(pIco.trim());
            callRequestGet("getorg", lRequestPars,
                    response -> onGetOrg(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<ArrayList<WsType.OrgItem>>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<ArrayList<WsType.OrgItem>>(ex));
        }
    }

    private void onGetOrg(JSONObject response, Consumer<ServiceResult<ArrayList<WsType.OrgItem>>> aCallBack) {
        ServiceResult<ArrayList<WsType.OrgItem>> result;
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                JSONObject lJsonObject;
                ArrayList<WsType.OrgItem> lOrgList = new ArrayList<WsType.OrgItem>();
                WsType lWsType = new WsType();
                // With an OK code, Items must be present. A missing nOrg, IdeOrg or NazOrg in any
                // element throws, and the whole list is discarded in favour of an error result. A
                // missing or JSON-null ICO becomes "" instead.
                JSONArray lJsonArray = response.getJSONArray("Items");
                for (int i = 0; i < lJsonArray.length(); i++) {
                    lJsonObject = lJsonArray.getJSONObject(i);
                    WsType.OrgItem lOrgItem = lWsType.getNewOrgItem();
                    lOrgItem.nOrg = lJsonObject.getInt("nOrg");
                    lOrgItem.ideOrg = lJsonObject.getString("IdeOrg");
                    lOrgItem.nazOrg = lJsonObject.getString("NazOrg");
                    lOrgItem.iCO = getNullableString(lJsonObject, "ICO");
                    lOrgList.add(lOrgItem);
                }
                result.setResultValue(lOrgList);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // Daný doklad
    public void getDokl(String aIdeDokl, Consumer<ServiceResult<WsType.Dokl>> aCallBack) {
        try {
            readSettings();
            // Declared final so the response lambda can capture it; the trimmed request id, not a
            // value from the reply, is what ends up in ideDoklSkl.
            final String lIdeDokl = aIdeDokl.trim();
            String lRequestPars = mServiceSettings.getServiceLogin() +
                    "&idedoklskl=" + urlEncodeValue(lIdeDokl);
            callRequestGet("getdoklskl", lRequestPars,
                    response -> onGetDokl(response, lIdeDokl, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<WsType.Dokl>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<WsType.Dokl>(ex));
        }
    }

    private void onGetDokl(JSONObject response, String aIdeDokl, Consumer<ServiceResult<WsType.Dokl>> aCallBack) {
        WsType lWsType = new WsType();
        // Created before the try block but attached to the result only when the code is OK;
        // otherwise the callback receives the bare ServiceResult.
        WsType.Dokl lDokladSkl = lWsType.getNewDokl();
        ServiceResult<WsType.Dokl> lResult;
        try {
            lResult = new ServiceResult<>(response);
            if (lResult.getResultCode() == ServiceResult.OK) {
                JSONObject lJsonObject;
                lDokladSkl.ideDoklSkl = aIdeDokl;
                // nDokl and nOrg are read from the top level of the reply, while the line items
                // come from its Items array. Every item field is required, so one incomplete item
                // fails the whole document.
                lDokladSkl.nDokl = response.getInt("nDokl");
                lDokladSkl.nOrg = response.getInt("nOrg");
                JSONArray lJsonArray = response.getJSONArray("Items");
                for (int i = 0; i < lJsonArray.length(); i++) {
                    lJsonObject = lJsonArray.getJSONObject(i);
                    WsType.DoklItem lItem = lWsType.getNewDoklItem();
                    lItem.nPol = lJsonObject.getInt("nPol");
                    lItem.idePol = lJsonObject.getString("IdePol");
                    lItem.idePolBC = lJsonObject.getString("IdePolBC");
                    lItem.ideVyrCisl = lJsonObject.getString("IdeVyrCisl");
                    lItem.nazPol = lJsonObject.getString("NazPol");
                    lItem.mnoPol = lJsonObject.getDouble("MnoPol");
                    lDokladSkl.items.add(lItem);
                }
                lResult.setResultValue(lDokladSkl);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            lResult = new ServiceResult<>(ex);
        }
        aCallBack.accept(lResult);
    }

    // Typy dokladů
    public void getTypy(int pNTypuBase, Consumer<ServiceResult<ArrayList<WsType.TypyItem>>> aCallBack) {
        try {
            readSettings();
            // The int is appended as is, because digits and a minus sign need no URL encoding.
            String lRequestPars = mServiceSettings.getServiceLogin() +
                    "&ntypubase=" + pNTypuBase;
            callRequestGet("gettypydokl", lRequestPars,
                    response -> onGetTypy(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<ArrayList<WsType.TypyItem>>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<ArrayList<WsType.TypyItem>>(ex));
        }
    }

    /**
     * Public, unlike most of the handlers, but it follows the same pattern: it wraps the reply,
     * fills the list only on an OK code, and reports any parse failure as an error result.
     */
    public void onGetTypy(JSONObject response, Consumer<ServiceResult<ArrayList<WsType.TypyItem>>> aCallBack) {
        ServiceResult<ArrayList<WsType.TypyItem>> lResult;
        ArrayList<WsType.TypyItem> lItems = new ArrayList<>();
        try {
            lResult = new ServiceResult<>(response);
            if (lResult.getResultCode() == ServiceResult.OK) {
                WsType lWsType = new WsType();
                JSONObject lJsonObject;
                JSONArray lJsonArray = response.getJSONArray("Items");
                for (int i = 0; i < lJsonArray.length(); i++) {
                    lJsonObject = lJsonArray.getJSONObject(i);
                    WsType.TypyItem lItem = lWsType.getNewTypyItem();
                    lItem.nTypu = lJsonObject.getInt("nTypu");
                    lItem.nTypuKmen = lJsonObject.getInt("nTypuKmen");
                    lItem.ideTypu = lJsonObject.getString("IdeTypu");
                    lItem.nazTypu = lJsonObject.getString("NazTypu");
                    lItems.add(lItem);
                }
                lResult.setResultValue(lItems);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            lResult = new ServiceResult<>(ex);
        }
        aCallBack.accept(lResult);
    }

    // Seznam skladů
    public void getSklady(Consumer<ServiceResult<ArrayList<WsType.SkladyItem>>> aCallBack) {
        try {
            readSettings();
            // This endpoint takes no parameters beyond the credentials query string.
            String lRequestPars = mServiceSettings.getServiceLogin();
            callRequestGet("getsklady", lRequestPars,
                    response -> onGetSklady(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<ArrayList<WsType.SkladyItem>>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<ArrayList<WsType.SkladyItem>>(ex));
        }
    }

    private void onGetSklady(JSONObject response, Consumer<ServiceResult<ArrayList<WsType.SkladyItem>>> aCallBack) {
        ServiceResult<ArrayList<WsType.SkladyItem>> result;
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                JSONObject lJsonObject;
                ArrayList<WsType.SkladyItem> lSkladyItems = new ArrayList<WsType.SkladyItem>();
                WsType lWsType = new WsType();
                JSONArray lJsonArray = response.getJSONArray("Items");
                for (int i = 0; i < lJsonArray.length(); i++) {
                    lJsonObject = lJsonArray.getJSONObject(i);
                    WsType.SkladyItem lSkladyItem = lWsType.getNewSkladyItem();
                    lSkladyItem.nSkladu = lJsonObject.getInt("nSkladu");
                    lSkladyItem.ideSkladu = lJsonObject.getString("IdeSkladu");
                    lSkladyItem.nazSkladu = lJsonObject.getString("NazSkladu");
                    lSkladyItems.add(lSkladyItem);
                }
                result.setResultValue(lSkladyItems);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // Příkaz MakeOrder
    public void makeOrder(WsType.OrderData pOrderData, Consumer<ServiceResult<String>> aCallBack) {
        try {
            readSettings();
            // Body layout: LoginData, OrderType, and a ShopBasketData object that holds the Items
            // array and the optional basket fields.
            JSONObject lJsonObject = new JSONObject();
            lJsonObject.put("LoginData", mServiceSettings.getJSONLogin());
            lJsonObject.put("OrderType", pOrderData.orderType);
            JSONArray lRoot = new JSONArray();

            for (int i = 0;  i < pOrderData.shopBasketData.items.size(); i++) {
                JSONObject lJsonItem = new JSONObject();
                WsType.OrderItem lOrderItem = pOrderData.shopBasketData.items.get(i);
                // Optional item fields are written only when present: strings only when
                // TextUtils.isEmpty is false, which treats null and "" alike, and boxed numbers
                // only when non-null. The server therefore sees absent keys rather than nulls or
                // empty strings.
                if (!TextUtils.isEmpty(lOrderItem.ideUmisteni)) {
                    lJsonItem.put("IdeUmisteni", lOrderItem.ideUmisteni);
                }
                if (!TextUtils.isEmpty(lOrderItem.ideVyrCisl)) {
                    lJsonItem.put("IdeVyrCisl", lOrderItem.ideVyrCisl);
                }
                if (!TextUtils.isEmpty(lOrderItem.ideZak)) {
                    lJsonItem.put("IdeZak", lOrderItem.ideZak);
                }
                if (lOrderItem.mnoPol != null) {
                    lJsonItem.put("MnoPol", lOrderItem.mnoPol);
                }
                if (lOrderItem.nPol != null) {
                    lJsonItem.put("nPol", lOrderItem.nPol);
                }
                if (lOrderItem.nPolMJAlt != null) {
                    lJsonItem.put("nPolMJAlt", lOrderItem.nPolMJAlt);
                }
                if (lOrderItem.nObjDodPol != null) {
                    lJsonItem.put("nObjDodPol", lOrderItem.nObjDodPol);
                }
                // Items keep their basket order; an item whose fields are all empty is still added
                // as "{}".
                lRoot.put(lJsonItem);
            }

            JSONObject lJsonObjectShopBasket = new JSONObject();
            lJsonObjectShopBasket.put("Items", lRoot);
            // Key spelling here is exactly what is sent: the basket fields use a capital N, except
            // nOrg, which is lower case like the item keys.
            if (pOrderData.shopBasketData.nKurzuMeny != null) {
                lJsonObjectShopBasket.put("NKurzuMeny", pOrderData.shopBasketData.nKurzuMeny);
            }
            if (pOrderData.shopBasketData.nMeny != null) {
                lJsonObjectShopBasket.put("NMeny", pOrderData.shopBasketData.nMeny);
            }
            if (pOrderData.shopBasketData.nOrgVlst != null) {
                lJsonObjectShopBasket.put("NOrgVlst", pOrderData.shopBasketData.nOrgVlst);
            }
            if (pOrderData.shopBasketData.nSUser != null) {
                lJsonObjectShopBasket.put("NSUser", pOrderData.shopBasketData.nSUser);
            }
            if (pOrderData.shopBasketData.nSkladu != null) {
                lJsonObjectShopBasket.put("NSkladu", pOrderData.shopBasketData.nSkladu);
            }
            if (pOrderData.shopBasketData.nStred != null) {
                lJsonObjectShopBasket.put("NStred", pOrderData.shopBasketData.nStred);
            }
            if (pOrderData.shopBasketData.nTypuDokl != null) {
                lJsonObjectShopBasket.put("NTypuDokl", pOrderData.shopBasketData.nTypuDokl);
            }
            if (!TextUtils.isEmpty(pOrderData.shopBasketData.nazDokl)) {
                lJsonObjectShopBasket.put("NazDokl", pOrderData.shopBasketData.nazDokl);
            }
            if (pOrderData.shopBasketData.nOrg!= null) {
                lJsonObjectShopBasket.put("nOrg", pOrderData.shopBasketData.nOrg);
            }
            lJsonObject.put("ShopBasketData", lJsonObjectShopBasket );
            // A failure in building the JSON never reaches the network; it is caught below and
            // reported through the callback.
            callRequestPost("makeOrder", lJsonObject,
                    response -> onMakeOrder(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<String>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<String>(ex));
        }
    }

    private void onMakeOrder(JSONObject response, Consumer<ServiceResult<String>> aCallBack) {
        ServiceResult<String> result;
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                // On an OK code the result value is the server's IdeDokl string; a missing IdeDokl
                // raises JSONException and becomes an error result.
                result.setResultValue(response.getString("IdeDokl"));
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // Položka
    public void getPol(int pNOrg, String aIdePol, String aIdePolBC, Consumer<ServiceResult<WsType.PolItem>> aCallBack) {
        try {
            readSettings();
            // norg is sent as a plain int, while idepol and idepolbc are trimmed and encoded, so
            // both strings must be non-null even when only one of them is meaningful.
            String lRequestPars = mServiceSettings.getServiceLogin() +
                    "&norg=" + pNOrg +
                    "&idepol=" + urlEncodeValue(aIdePol.trim()) +
                    "&idepolbc=" + urlEncodeValue(aIdePolBC.trim());
            callRequestGet("getpol", lRequestPars,
                    response -> onGetPol(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<WsType.PolItem>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<WsType.PolItem>(ex));
        }
    }

    public void onGetPol(JSONObject response, Consumer<ServiceResult<WsType.PolItem>> aCallBack) {
        ServiceResult<WsType.PolItem> result;
        WsType lWsType = new WsType();
        // Created before parsing so that, when PolData is null or absent (isNull is true for both
        // cases), the PolItem is still returned with the defaults from getNewPolItem.
        WsType.PolItem lPolItem = lWsType.getNewPolItem();
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                if (!response.isNull("PolData")) {
                    JSONObject lJsonObject = response.getJSONObject("PolData");
                    lPolItem.polData.nPol = lJsonObject.getInt("nPol");
                    lPolItem.polData.idePol = lJsonObject.getString("IdePol");
                    lPolItem.polData.idePolBC = lJsonObject.getString("IdePolBC");
                    lPolItem.polData.nazPol = lJsonObject.getString("NazPol");
                    lPolItem.polData.nMJ = lJsonObject.getInt("nMJ");
                    lPolItem.polData.ideMJ = lJsonObject.getString("IdeMJ");
                    // A null nPolMJAlt is stored as 0.
                    if (!lJsonObject.isNull("nPolMJAlt")) {
                        lPolItem.polData.nPolMJAlt = lJsonObject.getInt("nPolMJAlt");
                    }else{
                        lPolItem.polData.nPolMJAlt = 0;
                    }
                    // When nMJMain is null, the main unit falls back to nMJ/IdeMJ with prevKoef
                    // 1.0. When it is present, IdeMJMain and PrevKoef must be present as well, or
                    // the parse fails.
                    if (!lJsonObject.isNull("nMJMain")) {
                        lPolItem.polData.nMJMain = lJsonObject.getInt("nMJMain");
                        lPolItem.polData.ideMJMain = lJsonObject.getString("IdeMJMain");
                        lPolItem.polData.prevKoef = lJsonObject.getDouble("PrevKoef");
                    }else{
                        lPolItem.polData.nMJMain = lPolItem.polData.nMJ;
                        lPolItem.polData.ideMJMain = lPolItem.polData.ideMJ;
                        lPolItem.polData.prevKoef = 1.0;
                    }
                    // PriceList is read from the top level of the reply, not from PolData, and
                    // only when PolData exists. Each price field is optional, so a skipped key
                    // keeps the MnoOdb default.
                    if (!response.isNull("PriceList")) {
                        JSONArray lJsonArray = response.getJSONArray("PriceList");
                        for (int i = 0; i < lJsonArray.length(); i++) {
                            JSONObject lJsonPrice = lJsonArray.getJSONObject(i);
                            WsType.MnoOdb lMnoOdb = lWsType.getNewMnoOdb();
                            if (!lJsonPrice.isNull("Akce")) {
                                lMnoOdb.akce = lJsonPrice.getBoolean("Akce");
                            }
                            if (!lJsonPrice.isNull("MnoOdbMjMin")) {
                                lMnoOdb.mnoOdbMjMin = lJsonPrice.getDouble("MnoOdbMjMin");
                            }
                            if (!lJsonPrice.isNull("MnoOdbMjMax")) {
                                lMnoOdb.mnoOdbMjMax = lJsonPrice.getDouble("MnoOdbMjMax");
                            }
                            if (!lJsonPrice.isNull("CenPolB")) {
                                lMnoOdb.cenPolB = lJsonPrice.getDouble("CenPolB");
                            }
                            if (!lJsonPrice.isNull("CenPolD")) {
                                lMnoOdb.cenPolD = lJsonPrice.getDouble("CenPolD");
                            }
                            if (!lJsonPrice.isNull("CenPolBAkc")) {
                                lMnoOdb.cenPolBAkc = lJsonPrice.getDouble("CenPolBAkc");
                            }
                            if (!lJsonPrice.isNull("CenPolDAkc")) {
                                lMnoOdb.cenPolDAkc = lJsonPrice.getDouble("CenPolDAkc");
                            }
                            lPolItem.priceList.add(lMnoOdb);
                        }
                    }
                }
            }
            result.setResultValue(lPolItem);
        }catch (Exception ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // ObjDodPol
    public void getObjDodPol(int pNOrg, int pNPol, String aIdeZak, Consumer<ServiceResult<ArrayList<WsType.ObjDodPolItem>>> aCallBack) {
        try {
            readSettings();
            // These keys are spelled "nOrg" and "nPol", unlike getPol's "norg".
            String lRequestPars = mServiceSettings.getServiceLogin() +
                    "&nOrg=" + pNOrg +
                    "&nPol=" + pNPol;
            // idezak is appended only for a non-null, non-empty value. A whitespace-only value
            // passes this check and is trimmed to "", so the query gets "&idezak=".
            if (aIdeZak != null && !aIdeZak.isEmpty()) {
                lRequestPars = lRequestPars + "&idezak=" + urlEncodeValue(aIdeZak.trim());
            }
            callRequestGet("getobjdodpol", lRequestPars,
                    response -> onGetObjDodPol(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult<ArrayList<WsType.ObjDodPolItem>>(error))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult<ArrayList<WsType.ObjDodPolItem>>(ex));
        }
    }

    private void onGetObjDodPol(JSONObject response, Consumer<ServiceResult<ArrayList<WsType.ObjDodPolItem>>> aCallBack) {
        ServiceResult<ArrayList<WsType.ObjDodPolItem>> result;
        try {
            result = new ServiceResult<>(response);
            if (result.getResultCode() == ServiceResult.OK) {
                JSONObject lJsonObject;
                ArrayList<WsType.ObjDodPolItem> lItems = new ArrayList<WsType.ObjDodPolItem>();
                WsType lWsType = new WsType();
                JSONArray lJsonArray = response.getJSONArray("Items");
                for (int i = 0; i < lJsonArray.length(); i++) {
                    lJsonObject = lJsonArray.getJSONObject(i);
                    WsType.ObjDodPolItem lItem = lWsType.getNewObjDodPolItem();
                    lItem.nObjDodPol = lJsonObject.getInt("nObjDodPol");
                    lItem.ideObjDod = lJsonObject.getString("IdeObjDod");
                    lItem.idePol = lJsonObject.getString("IdePol");
                    // A missing or JSON-null IdeZak is stored as ""; the quantity fields are all
                    // required.
                    lItem.ideZak = getNullableString(lJsonObject, "IdeZak");
                    lItem.mnoDod = lJsonObject.getDouble("MnoDod");
                    lItem.mnoPoz = lJsonObject.getDouble("MnoPoz");
                    lItem.mnoRoz = lJsonObject.getDouble("MnoRoz");
                    lItems.add( lItem);
                }
                result.setResultValue(lItems);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }


    /**
     * Uses a raw ServiceResult because the reply carries nothing beyond its status; nDoklSkl and
     * the date are sent with the LoginData object.
     */
    public void expedice(int pNDoklSkl, Date pDate, Consumer<ServiceResult> aCallBack) {
        try {
            readSettings();
            JSONObject lRequest = new JSONObject();
            lRequest.put("LoginData", mServiceSettings.getJSONLogin());
            lRequest.put("nDoklSkl", pNDoklSkl);
            lRequest.put("DatExpedice", formatJSONDate(pDate));
            callRequestPost("expedice", lRequest,
                    response -> onExpedice(response, aCallBack),
                    error -> aCallBack.accept(new ServiceResult(error)
                    ));
        }catch (Exception ex) {
            ex.printStackTrace();
            aCallBack.accept(new ServiceResult(ex));
        }
    }

    private void onExpedice(JSONObject response, Consumer<ServiceResult> aCallBack) {
        ServiceResult result;
        try {
            // The ServiceResult constructor can throw JSONException, which is why the handler
            // needs a try block even though it parses no fields.
            result = new ServiceResult<>(response);
        }catch (JSONException ex) {
            ex.printStackTrace();
            result = new ServiceResult<>(ex);
        }
        aCallBack.accept(result);
    }

    // Pomocná metoda - formát data
    private String formatJSONDate(Date pDate) {
        // Reads the date in the device's default time zone. The offset is standard plus DST
        // milliseconds divided into hours: 3600000 + 3600000 = 7200000, and 7200000 / 1000 / 3600
        // = 2.
        Calendar cal =  new GregorianCalendar();
        cal.setTime(pDate);
        int lZoneHours = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/ 1000/ 3600;
        // MONTH is zero-based, hence the +1. The seconds fraction is always written as zeros, so
        // the milliseconds of pDate are dropped. A local time of 14:07:09 in that zone is written
        // as "...T14:07:09.000000+02:00".
        return String.format("%02d-%02d-%02dT%02d:%02d:%02d.000000+%02d:00",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                lZoneHours);
    }

    public void cancelAll() {
        try {
            // Cancels every queued request whose tag is this mContext, which is the tag
            // callRequest sets; Volley delivers nothing for cancelled requests, so their callbacks
            // do not run. Any exception is shown as a long Toast instead of being thrown.
            SingletonRequestQueue.getInstance(mContext.getApplicationContext()).getRequestQueue().cancelAll(mContext);
        }catch (Exception ex) {
            Toast.makeText(mContext.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    // Pro výchozí získání url adresy a parametrů serveru
    private static class ServiceSettings {
        /**
         * The fields start as "" and are filled directly by readSettings; the enclosing class can
         * write them because they are private members of its own nested class.
         */
        private String serviceUri = "";
        private String userName = "";
        private String userPassword = "";

        public ServiceSettings() {
        }

        /**
         * GET credentials travel in the URL, encoded. The string starts with '?', so it must
         * follow the path directly, with the other parameters appended after it.
         */
        public String getServiceLogin() throws UnsupportedEncodingException {
            return "?uid=" + urlEncodeValue(userName) + "&pwd=" + urlEncodeValue(userPassword);
        }

        /**
         * POST calls send the same credentials as a JSON object, either as the whole body (login)
         * or under LoginData.
         */
        public JSONObject getJSONLogin() throws JSONException {
            JSONObject lJsonObject = new JSONObject();
            lJsonObject.put("UserName", userName);
            lJsonObject.put("Password", userPassword);
            return lJsonObject;
        }

        /**
         * The method name is joined to serviceUri, exactly as stored, with a single "/".
         */
        public String getServiceAdr(String pServiceName) {
            return serviceUri + "/" + pServiceName;
        }
    }

    protected void readSettings() {
        // Opens WakscanDb and reads the settings record on every call, so changes to FormApi,
        // UserName or UserPsw take effect from the next request.
        WakscanDb lWakscanDb = new WakscanDb(mContext);
        NastaveniRec lNastaveni = lWakscanDb.nastaveniRec();
        mServiceSettings = new ServiceSettings();
        mServiceSettings.serviceUri = lNastaveni.FormApi;
        mServiceSettings.userName = lNastaveni.UserName;
        mServiceSettings.userPassword= lNastaveni.UserPsw;
    }

    /**
     * The shared builder behind both GET and POST. GET passes a null body and POST passes null
     * request parameters, so the URL is the service address plus an optional query string.
     */
    protected void callRequest(int aMethod, String aServiceMethodName, final JSONObject aJSONObject, String aRequestPars,
                               Consumer<JSONObject> aResponseAction, Consumer<VolleyError> aErrorAction) {
        RequestQueue lQue = SingletonRequestQueue.getInstance(mContext).getRequestQueue();
        String lUrl = mServiceSettings.getServiceAdr(aServiceMethodName);
        if (aRequestPars != null) lUrl += aRequestPars;
        // Replies are passed to aResponseAction, and errors go to aErrorAction only when one is
        // supplied.
        JsonObjectRequest lJsonObjectRequest = new JsonObjectRequest(aMethod, lUrl, aJSONObject, aResponseAction::accept,  error -> {
            if (aErrorAction != null) aErrorAction.accept(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
                headers.put("version_name", BuildConfig.VERSION_NAME);
                return headers;
            }
        };
        // The timeout is 20000 ms with zero retries, so a timed-out request reaches the error
        // action once instead of being sent again; this matters for POSTs such as makeOrder.
        lJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged with the caller's context, which cancelAll cancels by.
        lJsonObjectRequest.setTag(mContext);
        // Queuing starts the request asynchronously; callRequest returns at once, and the result
        // arrives later through the consumers.
        lQue.add(lJsonObjectRequest);
    }

    protected void callRequestGet(String aServiceMethodName, String aRequestPars, Consumer<JSONObject> aResponseAction, Consumer<VolleyError> aErrorAction) {
        callRequest(Request.Method.GET, aServiceMethodName, null, aRequestPars, aResponseAction, aErrorAction);
    }

    protected void callRequestPost(String aServiceMethodName, final JSONObject aJSONObject, Consumer<JSONObject> aResponseAction, Consumer<VolleyError> aErrorAction) {
        callRequest(Request.Method.POST, aServiceMethodName, aJSONObject, null, aResponseAction, aErrorAction);
    }

    /**
     * Returns "" when the key is missing or holds JSON null, and otherwise returns getString's
     * value.
     */
    private String getNullableString(JSONObject pJsonObject, String pStrName) throws JSONException {
        String result="";
        if (!pJsonObject.isNull(pStrName)) {
            result = pJsonObject.getString(pStrName);
        }
        return result;
    }

    /**
     * Applies UTF-8 form encoding: a space becomes "+" and "&" becomes "%26". A null value throws
     * NullPointerException.
     */
    public static String urlEncodeValue(String aValue) throws UnsupportedEncodingException {
        return URLEncoder.encode(aValue, StandardCharsets.UTF_8.toString());
    }
}
