/*
 * Android screen where the user picks an org, reviews line items that are stored locally, and
 * sends them as one order. The org can be typed, scanned, or chosen in OrgDotazActivity. Typed and
 * scanned idents are resolved through ServiceFindItem.findOrg into setByOrgList, which sets nOrg
 * and the name. On every resume the activity re-reads intent extras and reloads the items through
 * ServiceFindItem.fillPol into setByPolList, which refreshes the list, the price totals and the
 * org lock. potvrdit turns mPolList into a WsType.OrderData and sends it. On success the local
 * items are deleted and the activity restarts empty. Cancel and Back both leave for LoginActivity.
 */
package cz.belterex.wakscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class ZakazkaActivity extends BaseAppActivity {

    /**
     * Key of the resolved org, 0 until setByOrgList or the "nOrg" extra sets it. It is passed to
     * ZakazkaPolActivity and into the sent order.
     */
    private int nOrg;
    private View mProgressView;
    private View mFormView;
    private EditText mOrg;
    private TextView mNazOrg;
    private Button mVyberOrgButton;
    private Button mPolozkyButton;
    /**
     * setByPolList replaces this reference and refills the adapter separately with clear and
     * addAll, so the adapter's contents and this field are kept in step only there.
     */
    private ArrayList<PolozkaRec> mPolList = new ArrayList<>();
    private PolozkyAdapter mPolozkyAdapter;
    /**
     * Remembers which scan was started, because the result arrives later in onActivityResult. Mode
     * 1 means an org scan, and handling it resets the value to 0.
     */
    private int lastScan = 0;
    private TextView mCena;
    /**
     * True once any item exists or an org name is shown. While true, scanOrg refuses to scan, mOrg
     * is not focusable and the pick button is hidden.
     */
    private boolean mIsOrgDisable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zakazka);

        Button scanOrgButton = findViewById(R.id.scan_org_button);
        scanOrgButton.setOnClickListener(view -> {
            scanOrg();
        });

        mVyberOrgButton = findViewById(R.id.vyber_org_button);
        mVyberOrgButton.setOnClickListener(view -> {
            startOrg();
        });

        mPolozkyButton = findViewById(R.id.polozky_button);
        mPolozkyButton.setOnClickListener(view -> {
            startZakazkyPol();
        });

        Button potvrditButton = findViewById(R.id.potvrdit_button);
        potvrditButton.setOnClickListener(view -> {
            potvrdit();
        });

        Button zrusitButton = findViewById(R.id.zrusit_button);
        zrusitButton.setOnClickListener(view -> {
            zrusit();
        });

        mOrg = findViewById(R.id.org);
        mNazOrg = findViewById(R.id.naz_org);
        setIdeOrg(mOrg, mNazOrg);
        // Starts unresolved. onResume may overwrite it from the extras.
        nOrg = 0;

        // inicializace seznamu polozek
        mPolozkyAdapter = new PolozkyAdapter(ZakazkaActivity.this, mPolList);
        ListView polList = findViewById(R.id.list_pol);
        polList.setAdapter(mPolozkyAdapter);
        // Tapping a row opens ZakazkaPolActivity for that item's barcode ident together with the
        // current nOrg.
        polList.setOnItemClickListener((parent, view, position, id) -> {
            String polIdePolBC = mPolList.get(position).IdePolBC;
            Intent intent = new Intent(ZakazkaActivity.this, ZakazkaPolActivity.class);
            intent.putExtra("idePolBC", polIdePolBC);
            intent.putExtra("nOrg", nOrg);
            startActivity(intent);
        });

        mCena = findViewById(R.id.cena);

        mProgressView = findViewById(R.id.confirm_progress);
        mFormView = findViewById(R.id.zakazka_form);
    }

    @Override
    protected void onResume() {
        super.onResume();
        {
            WakscanDb db = new WakscanDb(this);
            NastaveniRec nastaveni = db.nastaveniRec();
            TextView userName = findViewById(R.id.user);
            userName.setText(nastaveni.UserName);
        }
        // Extras come from the intent that started this activity. The ident and name replace the
        // fields only when non-empty, while getInt yields 0 when "nOrg" is absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String ideOrg = extras.getString("ideOrg");
            if (!TextUtils.isEmpty(ideOrg)) mOrg.setText(ideOrg);
            String nazOrg = extras.getString("nazOrg");
            if (!TextUtils.isEmpty(nazOrg)) mNazOrg.setText(nazOrg);
            nOrg = extras.getInt("nOrg");
        }
        // The list is reloaded on every resume, so items changed in ZakazkaPolActivity appear when
        // the user returns.
        fillPolozky();
        String nazOrg = mNazOrg.getText().toString();
        String ideOrg = mOrg.getText().toString();
        // A known ident with no name means the org is not resolved yet, so checkForm starts the
        // lookup.
        if (!TextUtils.isEmpty(ideOrg) &&
                TextUtils.isEmpty(nazOrg)) checkForm();
    }


    /**
     * Back goes through the same confirm-and-clear path as the cancel button.
     */
    @Override
    public void onBackPressed() {
        zrusit();
    }

    /**
     * Deletes the locally stored items and resets the stored form state to none. open and close
     * bracket both writes.
     */
    private void clearForm(){
        WakscanDb db = new WakscanDb(this);
        db.open();
        db.deletePolozky();
        db.setAppStateForm(AppStateRec.FormType.none);
        db.close();
    }

    private void setOrgAccess(){
        // Example: no items and an empty name leave the org editable. After setByOrgList fills the
        // name, or once any item is listed, it locks.
        mIsOrgDisable = (mPolList.size()>0 || !(TextUtils.isEmpty(mNazOrg.getText().toString())));
        mOrg.setFocusable(!mIsOrgDisable);
        mVyberOrgButton.setVisibility(mIsOrgDisable ? View.GONE : View.VISIBLE);
    }

    /**
     * A null argument shows as "0.00". String.format uses the default locale, so 12.5 shows as
     * "12.50" or "12,50".
     */
    private void setCena(Double cenB, Double cenD){
        String cenBstr = "0.00";
        String cenDstr = "0.00";
        if (cenB!=null) cenBstr = String.format("%.2f",cenB);
        if (cenD!=null) cenDstr = String.format("%.2f",cenD);
        mCena.setText(cenBstr + "/" + cenDstr + " s DPH");
    }

    @Override
    protected void checkOrg(EditText findOrg, TextView nazOrg){
        super.checkOrg(findOrg, nazOrg);
        mPolozkyButton.requestFocus();
    }

    /**
     * Returns false when mOrg carries an error or the name is still empty, and moves focus to mOrg
     * in that case. The result reflects the name as it is when the checks run, after checkOrg
     * returns.
     */
    private boolean checkForm() {
        // pri chybe vraci false
        checkOrg(mOrg,mNazOrg);
        boolean result = true;
        View focusView = null;

        // Check for a valid org
        if (!TextUtils.isEmpty(mOrg.getError())) {
            focusView = mOrg;
            result = false;
        }
        if (TextUtils.isEmpty(mNazOrg.getText())) {
            focusView = mOrg;
            result = false;
        }
        if (focusView!=null && result==false) {
            focusView.requestFocus();
        }

        return result;
    }

    @Override
    protected void findNazOrg(){

        // Looks up orgs by the typed ident, passing two empty extra filters. Results go to
        // setByOrgList, and errors are shown as a toast.
        ServiceFindItem.findOrg(this,
                this::setByOrgList,
                s -> Toast.makeText(ZakazkaActivity.this, s, Toast.LENGTH_LONG).show(),
                mOrg.getText().toString(),"","");
    }

    /**
     * Zero or several matches clear the stored org and set an error on mOrg. Only a single match
     * stores the org in app state, shows its name, sets nOrg and locks the org fields.
     */
    private void setByOrgList(ArrayList<WsType.OrgItem> orgList){
        WakscanDb db = new WakscanDb(this);
        mOrg.setError(null);
        if (orgList.size()==0){
            db.setAppStateOrg(0, null);
            mOrg.setError("Organizace pro zadaný ident. neexistuje!");
            mOrg.requestFocus();
        }else if (orgList.size()>1){
            db.setAppStateOrg(0, null);
            mOrg.setError("Pro zadaný ident. existuje více organizací!");
            mOrg.requestFocus();
        }else {
            WsType.OrgItem orgRec = orgList.get(0);
            db.setAppStateOrg(orgRec.nOrg, orgRec.ideOrg);
            mNazOrg.setText(orgRec.nazOrg);
            nOrg = orgRec.nOrg;
            setOrgAccess();
        }
    }

    private void scanOrg(){

        if (mIsOrgDisable) {
            Toast.makeText(ZakazkaActivity.this, "Organizaci nelze měnit, použijte zrušit!",
                    Toast.LENGTH_LONG).show();
        } else runScan(1);

    }


    /**
     * lastScan must be set before initiateScan because the scanner returns through
     * onActivityResult. Barcode formats come from the stored settings, and the capture screen is
     * the portrait activity on camera 0.
     */
    protected void runScan(int scanMode){

        lastScan = scanMode;
        IntentIntegrator barIntegrator = new IntentIntegrator(this);
        NastaveniRec nastaveni = new WakscanDb(this).nastaveniRec();
        barIntegrator.setDesiredBarcodeFormats(nastaveni.barCodeMode);
        barIntegrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        barIntegrator.setCameraId(0);  // Use a specific camera of the device
        barIntegrator.setBeepEnabled(false);
        barIntegrator.setBarcodeImageEnabled(false);
        barIntegrator.setOrientationLocked(false);
        barIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        barIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // get barcode scan result
        IntentResult scanningResult =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass.
        if (scanningResult != null) {

            if (scanningResult.getContents()==null) {
                Toast.makeText(ZakazkaActivity.this, "Skenování bylo zrušeno!",
                        Toast.LENGTH_LONG).show();
            }else {

                String scanContent = scanningResult.getContents();
                // Only mode 1 is handled. Any other mode leaves lastScan unchanged and ignores the
                // content.
                if (lastScan==1) {
                    mOrg.setText(scanContent);
                    findNazOrg();
                    lastScan = 0;
                }
            }
        } else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * This activity finishes here, so the chosen org can only reach it through the ideOrg, nazOrg
     * and nOrg extras that onResume reads from the intent that starts it next.
     */
    private void startOrg(){
        Intent intent = new Intent(this, OrgDotazActivity.class);
        intent.putExtra("orderType",WsType.OrderType_zakazka);
        startActivity(intent);
        finish();
    }


    private void startZakazkyPol(){

        // Items can be added only after the org passes checkForm.
        if (!checkForm()) return;

        Intent intent = new Intent(this, ZakazkaPolActivity.class);
        intent.putExtra("nOrg", nOrg);
        startActivity(intent);
    }

    /**
     * Refuses an empty list, then asks for confirmation before building and sending the order.
     */
    private void potvrdit(){
        if (mPolList.size()==0) {
            Toast.makeText(ZakazkaActivity.this, "Nebyla zadána žádná položka!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Potvrzení");
        dialog.setMessage("Opravdu chcete položky zaslat?");
        dialog.setPositiveButton("Ano", (dlgInterface, i) -> {
            // naplnit parametry pro Web metodu
            WsType wsType = new WsType();
            WsType.OrderData orderDef = wsType.getNewOrderData();
            orderDef.orderType = WsType.OrderType_zakazka;
            orderDef.shopBasketData.nOrg = nOrg;

            // Each line copies only nPol, nPolMJAlt and mnoPol. The remaining OrderItem fields
            // keep the no-argument constructor's "" or null.
            for(int n=0; n<mPolList.size(); n++)
            {
                WsType.OrderItem item = wsType.getNewOrderItem();
                PolozkaRec pol = mPolList.get(n);
                item.nPol = pol.nPol;
                item.nPolMJAlt = pol.nPolMJAlt;
                item.mnoPol = pol.MnoPol;
                orderDef.shopBasketData.items.add(item);
            }
            // The progress view hides the form while the call runs. Both the success and error
            // callbacks switch it back.
            showProgress(true);
            ServiceFindItem.potvrdit(this,
                    s -> okReadZakazky(s),
                    s -> errorMess(s),
                    orderDef);
        });
        dialog.setNegativeButton("Ne", (dlgInterface, i) -> {
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * After a successful send, the local items are deleted and a new instance of this screen
     * starts with no extras, so nOrg, the org fields and the list all start empty.
     */
    private void okReadZakazky(String nazDokl) {
        showProgress(false);
        Toast.makeText(ZakazkaActivity.this, "Byla vytvořena zakázka '" + nazDokl + "'!",
                Toast.LENGTH_LONG).show();
        clearForm();
        Intent startIntent = new Intent(this, ZakazkaActivity.class);
        startActivity(startIntent);
        finish();
    }


    private void errorMess(String errorText) {
        showProgress(false);
        Toast.makeText(ZakazkaActivity.this, errorText,
                Toast.LENGTH_LONG).show();
    }


    /**
     * With no items the screen is left without asking. Otherwise the user confirms, and clearForm
     * deletes the entered items before returning to LoginActivity.
     */
    private void zrusit(){
        if (mPolList.size()==0){
            WakscanDb db = new WakscanDb(this);
            db.open();
            db.setAppStateForm(AppStateRec.FormType.none);
            db.close();
            Intent startIntent = new Intent(this, LoginActivity.class);
            startActivity(startIntent);
            finish();
        }else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Zrušení");
            dialog.setMessage("Opravdu chcete ukončit zadávání?");
            dialog.setPositiveButton("Ano", (dlgInterface, i) -> {
                clearForm();
                Intent startIntent = new Intent(this, LoginActivity.class);
                startActivity(startIntent);
                finish();
            });
            dialog.setNegativeButton("Ne", (dlgInterface, i) -> {
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }


    private void showProgress(final boolean show) {
        // Fade out the form and fade in the progress indicator, or the reverse.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set immediately and again when each alpha animation ends, so each view
        // finishes in the requested state.
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void fillPolozky(){
        // Both filter arguments are null. Results replace the list through setByPolList.
        ServiceFindItem.fillPol(this,
                this::setByPolList,
                s -> Toast.makeText(ZakazkaActivity.this, s, Toast.LENGTH_LONG).show(),
                null,
                null);
    }

    /**
     * Sums the prices of all items, skipping nulls. For example, CenPolB values 10.0, null and 2.5
     * give 12.50. setOrgAccess runs afterwards because the item count decides the org lock.
     */
    private void setByPolList(ArrayList<PolozkaRec> polList){
        mPolList = polList;
        mPolozkyAdapter.clear();
        mPolozkyAdapter.addAll(mPolList);
        Double cenBSum = 0d;
        Double cenDSum = 0d;
        Double cenB;
        Double cenD;
        for(int n=0; n<mPolList.size(); n++) {
            cenB = mPolList.get(n).CenPolB;
            cenD = mPolList.get(n).CenPolD;
            if (cenB!=null) cenBSum += cenB;
            if (cenD!=null) cenDSum += cenD;
        }

        setCena(cenBSum,cenDSum);
        setOrgAccess();
    }


}
