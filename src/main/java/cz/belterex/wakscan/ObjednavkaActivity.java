/*
 * Order entry screen. The user fixes an organisation by typing, scanning or using the picker
 * screen, chooses a document type, reviews the locally stored items and sends them as one order.
 * onResume applies the intent extras, reloads the items through fillPolozky, looks up the
 * organisation name when only the code is known, and loads the types through findTypy. The
 * callbacks setByOrgList, setByTypyList and setByPolList fill the fields and lock the organisation
 * once its name is known or items exist. A successful send and a confirmed cancel both delete the
 * stored items before leaving.
 */
package cz.belterex.wakscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

public class ObjednavkaActivity extends BaseAppActivity {
    private PolozkyObjAdapter mPolozkyAdapter;
    private ArrayList<PolozkaRec> mPolList = new ArrayList<>();
    private EditText mOrg;
    private TextView mNazOrg;
    private Button mVyberOrgButton;
    private Spinner mTypDokl;

    /**
     * Organisation key, taken from the intent extras or from a single lookup match; it is sent as
     * shopBasketData.nOrg and passed to the item screens.
     */
    private int nOrg;
    /**
     * Types from the last findTypy result, in spinner order, so a spinner position indexes this
     * list.
     */
    ArrayList<WsType.TypyItem> mTypyList;
    /**
     * Chosen document type. It is resolved first from saved state, then from the nTypuDokl extra
     * while still 0, and last from the first loaded type.
     */
    private int nTypuDokl;

    private View mFormView;
    private View mProgressView;
    /**
     * Records which field the pending scan fills: 1 is the organisation and 0 means none.
     */
    private int lastScan;
    /**
     * True once the organisation may no longer change; setOrgAccess computes it and scanOrg checks
     * it.
     */
    private boolean mIsOrgDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objednavka);

        lastScan = 0;
        mIsOrgDisable = false;
        Button scanOrgButton = findViewById(R.id.scan_org_button);
        scanOrgButton.setOnClickListener(v -> scanOrg());
        mVyberOrgButton = findViewById(R.id.vyber_org_button);
        mVyberOrgButton.setOnClickListener(v -> startOrg());
        Button polozkyButton = findViewById(R.id.polozky_button);
        polozkyButton.setOnClickListener(v -> startObjednavkyPol());
        Button potvrditButton = findViewById(R.id.potvrdit_button);
        potvrditButton.setOnClickListener(v -> potvrdit());
        Button zrusitButton = findViewById(R.id.zrusit_button);
        zrusitButton.setOnClickListener(v -> zrusit());
        mOrg = findViewById(R.id.org);
        mNazOrg = findViewById(R.id.naz_org);
        setIdeOrg(mOrg, mNazOrg);
        nOrg = 0;
        mTypDokl = findViewById(R.id.typdokl);
        mTypDokl.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The bound skips positions beyond the loaded types. Each choice is kept in
                // nTypuDokl and also written to app state through setAppStateTypDokl.
                if (i < mTypyList.size()) {
                    int vNTypu = mTypyList.get(i).nTypu;
                    WakscanDb wakscanDb = new WakscanDb(adapterView.getContext());
                    wakscanDb.setAppStateTypDokl(vNTypu);
                    nTypuDokl = vNTypu;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mTypDokl.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus)
                hideKeyboard();
        });

        mPolozkyAdapter = new PolozkyObjAdapter(this, mPolList);
        final ListView listView = findViewById(R.id.list_pol);
        listView.setAdapter(mPolozkyAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PolozkaRec polozka = mPolList.get(position);
            String idePolBC = polozka.IdePolBC;

            Intent intent = new Intent(ObjednavkaActivity.this, ObjednavkaPolActivity.class);
            intent.putExtra("idePolBC", idePolBC);
            intent.putExtra("nOrg", nOrg);
            startActivity(intent);
        });

        mProgressView = findViewById(R.id.confirm_progress);
        mFormView = findViewById(R.id.objednavka_form);

        // Restoring the saved type here means onResume uses the extra only when nothing was saved;
        // e.g. a saved 5 beats an extra of 3 after recreation.
        if (savedInstanceState != null) {
            nTypuDokl = savedInstanceState.getInt("nTypuDokl");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        WakscanDb wakscanDb = new WakscanDb(this);
        NastaveniRec nastaveniRec = wakscanDb.nastaveniRec();
        TextView tv = findViewById(R.id.user);
        tv.setText(nastaveniRec.UserName);

        // Empty name or code extras leave the fields as they are, but nOrg is overwritten whenever
        // extras exist, with 0 when that key is missing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String ideOrg = bundle.getString("ideOrg");
            if (!TextUtils.isEmpty(ideOrg))
                mOrg.setText(ideOrg);
            String nazOrg = bundle.getString("nazOrg");
            if (!TextUtils.isEmpty(nazOrg))
                mNazOrg.setText(nazOrg);
            nOrg = bundle.getInt("nOrg");
            if (nTypuDokl == 0)
                nTypuDokl =  bundle.getInt("nTypuDokl");
        }
        fillPolozky();
        String nazOrg = mNazOrg.getText().toString();
        // A code without a name, such as a code passed with no nazOrg, starts the name lookup
        // through checkForm.
        if (!TextUtils.isEmpty(mOrg.getText().toString()) && TextUtils.isEmpty(nazOrg)) {
            checkForm();
        }
        findTypy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Kept across recreation so onCreate can restore the chosen type before onResume looks at
        // the extras.
        savedInstanceState.putInt("nTypuDokl", nTypuDokl);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel path, which asks for confirmation when items exist instead
        // of simply closing the screen.
        zrusit();
    }

    private void clearForm() {
        WakscanDb wakscanDb = new WakscanDb(this);
        wakscanDb.open();
        // Removes the locally stored items and resets the stored form type to none, in one open
        // and close of the database.
        wakscanDb.deletePolozky();
        wakscanDb.setAppStateForm(AppStateRec.FormType.none);
        wakscanDb.close();
    }

    private void setOrgAccess() {
        // E.g. with no items and an empty name, the field stays editable and the picker button
        // shows; one item or a found name locks the field and hides the button.
        mIsOrgDisable = mPolList.size() > 0 || !TextUtils.isEmpty(mNazOrg.getText().toString());
        mOrg.setFocusable(!mIsOrgDisable);
        mVyberOrgButton.setVisibility(mIsOrgDisable ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void checkOrg(EditText editOrg, TextView textNazOrg) {
        // After the base check, focus moves on to the type spinner.
        super.checkOrg(editOrg, textNazOrg);
        mTypDokl.requestFocus();
    }

    /**
     * Returns true only when the base organisation check left no error on mOrg and a name is
     * filled in; in every other case focus returns to the code field.
     */
    private boolean checkForm() {
        checkOrg(mOrg, mNazOrg);
        if (!TextUtils.isEmpty(mOrg.getError())) {
            mOrg.requestFocus();
            return false;
        }
        CharSequence nazOrg = mNazOrg.getText();
        if (TextUtils.isEmpty(nazOrg)) {
            mOrg.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    protected void findNazOrg() {
        ServiceFindItem.findOrg(this, this::setByOrgList, errMsg -> Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show(), mOrg.getText().toString(), "", "");
    }

    private void setByOrgList(final ArrayList<WsType.OrgItem> orgList) {
        WakscanDb wakscanDb = new WakscanDb(this);

        mOrg.setError(null);
        // Zero matches and several matches both reset the stored organisation to 0 and null and
        // show an error. Only a single match is stored, shown and used to lock the field.
        if (orgList.size() == 0) {
            wakscanDb.setAppStateOrg(0, null);
            mOrg.setError("Organizace pro zadaný ident. neexistuje!");
            mOrg.requestFocus();
        } else if (orgList.size() > 1) {
            wakscanDb.setAppStateOrg(0, null);
            mOrg.setError("Pro zadaný ident. existuje více organizací!");
            mOrg.requestFocus();
        } else {
            WsType.OrgItem org = orgList.get(0);
            wakscanDb.setAppStateOrg(org.nOrg, org.ideOrg);
            mNazOrg.setText(org.nazOrg);
            nOrg = org.nOrg;
            setOrgAccess();

            mTypDokl.requestFocus();
        }
    }

    private void findTypy() {
        ServiceFindItem.findTypy(this, this::setByTypyList, errMsg -> Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show(), WsType.nTypuBase_objednavka);
    }

    private void setByTypyList(ArrayList<WsType.TypyItem> typyList) {
        mTypyList = typyList;
        // With no saved or passed type, the first returned type becomes the default, if there is
        // one.
        if (nTypuDokl == 0 && !mTypyList.isEmpty())
            nTypuDokl = mTypyList.get(0).nTypu;

        List<String> s = new ArrayList<>();
        int selectIdx = -1;
        int i = 0;
        // Collects the type names for the spinner and the index of the type equal to nTypuDokl;
        // e.g. nTypuDokl 9 with types 7 and 9 selects index 1. With no match the spinner stays on
        // its first entry.
        while (i < mTypyList.size()) {
            WsType.TypyItem typyItem = mTypyList.get(i);
            if (typyItem.nTypu.equals(nTypuDokl))
                selectIdx = i;
            s.add(typyItem.nazTypu);
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, s);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypDokl.setAdapter(adapter);
        if (selectIdx > -1)
            mTypDokl.setSelection(selectIdx);
    }

    private void scanOrg() {
        // Scanning is refused once the organisation is locked; from then on it can only be changed
        // by cancelling.
        if (mIsOrgDisable) {
            Toast.makeText(this, "Organizaci nelze měnit, použijte zrušit!", Toast.LENGTH_LONG).show();
            return;
        }
        runScan(1);
    }

    protected void runScan(int scanCode) {
        // Remembered so that onActivityResult knows which field the returned code belongs to.
        lastScan = scanCode;
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The barcode formats come from the stored settings.
        NastaveniRec nastaveniRec = new WakscanDb(this).nastaveniRec();
        integrator.setDesiredBarcodeFormats(nastaveniRec.barCodeMode);
        integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not come from the scanner, and
        // those are handed to the superclass.
        IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (res != null) {
            if (res.getContents() == null) {
                Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
            } else {
                String content = res.getContents();
                // The scanned code replaces the organisation field and is looked up at once.
                // lastScan is then reset so a later result is not applied to the organisation
                // again.
                if (lastScan == 1) {
                    mOrg.setText(content);
                    findNazOrg();
                    lastScan = 0;
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    private void startOrg() {
        Intent intent = new Intent(ObjednavkaActivity.this, OrgDotazActivity.class);
        intent.putExtra("orderType", WsType.OrderType_objednavka);
        startActivity(intent);
        // This screen is closed; the organisation picker opens it again.
        finish();
    }

    private void startObjednavkyPol() {
        // Items can be added only once the organisation code has resolved to a name.
        if (!checkForm())
            return;

        Intent intent = new Intent(ObjednavkaActivity.this, ObjednavkaPolActivity.class);
        intent.putExtra("nOrg", nOrg);
        intent.putExtra("nTypuDokl", nTypuDokl);
        startActivity(intent);
    }

    private void potvrdit() {
        // An empty item list is rejected before the confirmation dialog is shown.
        if (mPolList.size() == 0) {
            Toast.makeText(this, "Nebyla zadána žádná položka!", Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle("Potvrzení");
        alert_box.setMessage("Opravdu chcete položky zaslat?");
        alert_box.setPositiveButton("Ano", (dialog, which) -> {
            WsType wsType = new WsType();
            WsType.OrderData orderData = wsType.getNewOrderData();
            orderData.orderType = WsType.OrderType_objednavka;
            orderData.shopBasketData.nOrg = nOrg;
            orderData.shopBasketData.nTypuDokl = nTypuDokl;

            // Each stored item becomes one OrderItem, in list order, with its nPol, MnoPol, IdeZak
            // and nPolMJAlt copied.
            for (int i = 0; i < mPolList.size(); i++) {
                WsType.OrderItem orderItem = wsType.getNewOrderItem();
                PolozkaRec polozka = mPolList.get(i);
                orderItem.nPol = polozka.nPol;
                orderItem.mnoPol = polozka.MnoPol;
                orderItem.ideZak = polozka.IdeZak;
                orderItem.nPolMJAlt = polozka.nPolMJAlt;

                orderData.shopBasketData.items.add(orderItem);
            }
            showProgress(true);
            // On success the toast quotes the returned message as the created order, the stored
            // items are deleted, and a fresh screen without extras replaces this one. On failure
            // the form stays as it was and only the message is shown.
            ServiceFindItem.potvrdit(this, msg -> {
                showProgress(false);
                Toast.makeText(this, "Byla vytvořena vydaná objednávka '" + msg + "'!", Toast.LENGTH_LONG).show();
                // vymazaní zadaných položek
                clearForm();
                startActivity(new Intent(this, ObjednavkaActivity.class));
                finish();
            }, msg -> {
                showProgress(false);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }, orderData);
        });
        alert_box.setNegativeButton("Ne", (dialog, which) -> {});
        alert_box.create().show();
    }

    private void zrusit() {
        // With no items there is nothing to delete, so only the form type is reset and login opens
        // without asking.
        if (mPolList.size() == 0) {
            WakscanDb wakscanDb = new WakscanDb(this);
            wakscanDb.open();
            wakscanDb.setAppStateForm(AppStateRec.FormType.none);
            wakscanDb.close();
            startActivity(new Intent(ObjednavkaActivity.this, LoginActivity.class));
            finish();
            return;
        }
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle("Zrušení");
        alert_box.setMessage("Opravdu chcete ukončit zadávání?");
        alert_box.setPositiveButton("Ano", (dialog, which) -> {
            // vymazaní zadaných položek
            clearForm();
            // návrat na login
            startActivity(new Intent(ObjednavkaActivity.this, LoginActivity.class));
            finish();
        });
        alert_box.setNegativeButton("Ne", (dialog, which) -> {});
        alert_box.create().show();
    }

    private void showProgress(final boolean show) {
        // Fade between the form and the progress spinner.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }

    private void fillPolozky() {
        ServiceFindItem.fillPol(this, this::setByPolList, errMsg -> Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show(), null, null);
    }

    private void setByPolList(ArrayList<PolozkaRec> polList) {
        // Replaces the list and refills the adapter in the same order, so positions in the click
        // handler still match. The organisation lock is then recomputed from the new item count.
        mPolList = polList;
        mPolozkyAdapter.clear();
        mPolozkyAdapter.addAll(mPolList);

        setOrgAccess();
    }
}
