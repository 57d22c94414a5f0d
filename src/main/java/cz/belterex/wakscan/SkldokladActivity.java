/*
 * Runs the screen where a stock document header is built and its items are sent to the server as
 * one order. The organisation comes from a scan or from intent extras and is looked up through
 * ServiceFindItem.findOrg; once a name is found or any item exists, the organisation is locked.
 * Each onResume reloads items from the local database through fillPol, and that result in turn
 * loads the document types into the spinner, whose selection sets nTypuDokl and nTypuKmen.
 * Confirming expands items into order lines and sends them; on success the local items are cleared
 * and the screen restarts, while cancelling returns to LoginActivity.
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

public class SkldokladActivity extends BaseAppActivity {


    // UI references.
    private EditText mOrg;
    /**
     * A non-empty name marks the organisation as found; checkForm and setOrgAccess both depend on
     * it.
     */
    private TextView mNazOrg;
    private Spinner mTypDokl;
    private Button mVyberOrgButton;
    private ListView mPolListView;
    /**
     * Rows are refilled from mPolList in setByPolList after each reload.
     */
    private PolozkySklAdapter mPolozkyAdapter;

    private ArrayList<PolozkaRec> mPolList = new ArrayList<>();

    private View mProgressView;
    private View mFormView;

    /**
     * 0 means no organisation yet; set from the intent extras in onResume or by a single match in
     * setByOrgList.
     */
    private int nOrg;
    /**
     * 0 means no type chosen yet, which lets setByTypyList pick the first returned type.
     */
    private int nTypuDokl;
    /**
     * Compared with WsType.nTypuBase_skldokladPri to decide whether the supplier-order fields are
     * shown and nObjDodPol is sent; it is set only through the spinner selection.
     */
    private int nTypuKmen;
    /**
     * Which field the pending scan fills: 1 for the organisation, 0 for none.
     */
    private int lastScan = 0;
    private boolean mIsOrgDisable = false;
    /**
     * Null until the first setByTypyList; spinner positions match its indexes one to one.
     */
    ArrayList<WsType.TypyItem> mTypyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skldoklad);
        // Set up the Organization form.
        Button orgScanButton = findViewById(R.id.scan_org_button);
        orgScanButton.setOnClickListener(v -> scanOrg());
        mVyberOrgButton = findViewById(R.id.vyber_org_button);
        mVyberOrgButton.setOnClickListener(v -> startOrg());
        Button polozkyButton = findViewById(R.id.polozky_button);
        polozkyButton.setOnClickListener(v -> startSkldokladPol());
        Button potvrditButton = findViewById(R.id.potvrdit_button);
        potvrditButton.setOnClickListener(v -> potvrdit());
        Button zrusitButton = findViewById(R.id.zrusit_button);
        zrusitButton.setOnClickListener(v -> zrusit());

        mOrg = findViewById(R.id.org);
        mNazOrg = findViewById(R.id.naz_org);
        setIdeOrg(mOrg, mNazOrg);
        // Starts with no organisation; onResume may replace it from the intent extras.
        nOrg = 0;

        // Set up the other form.
        mTypDokl = findViewById(R.id.typdokl);
        mTypDokl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions are checked against mTypyList because the spinner entries were built
                // from it in the same order; the choice is also stored in the app state.
                if (position < mTypyList.size()) {
                    int nTypu = mTypyList.get(position).nTypu;
                    WakscanDb db = new WakscanDb(adapterView.getContext());
                    db.setAppStateTypDokl(nTypu);
                    int typuKmen = mTypyList.get(position).nTypuKmen;
                    setTypDokl(nTypu, typuKmen);
                    int visibility = typuKmen == WsType.nTypuBase_skldokladPri ? View.VISIBLE : View.GONE;
                    // getCount covers all items but getChildAt only returns rows currently on
                    // screen, so with 20 items and 8 visible rows, indexes 8 to 19 give null and
                    // are skipped.
                    for (int i = 0; i < mPolListView.getCount(); i++) {
                        View v = mPolListView.getChildAt(i);
                        if (v != null) {
                            v.findViewById(R.id.label_ide_objdod).setVisibility(visibility);
                            v.findViewById(R.id.ide_objdod).setVisibility(visibility);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mTypDokl.setOnFocusChangeListener((view, b) -> {
            // Hides the keyboard when the spinner takes focus, since it needs no typing.
            if (b) {
                hideKeyboard();
            }
        });

        mPolozkyAdapter = new PolozkySklAdapter(this, mPolList);
        mPolListView = findViewById(R.id.list_pol);
        mPolListView.setAdapter(mPolozkyAdapter);
        mPolListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // A tapped row opens the item screen for that item and passes the current header, so
            // the item screen works with the same organisation and type.
            final String idePolBC = mPolList.get(i).IdePolBC;
            Intent intent = new Intent(this, SkldokladPolActivity.class);
            intent.putExtra("idePolBC", idePolBC);
            intent.putExtra("nOrg", nOrg);
            intent.putExtra("nTypuDokl", nTypuDokl);
            intent.putExtra("nTypuKmen", nTypuKmen);
            startActivity(intent);
        });

        mProgressView = findViewById(R.id.confirm_progress);
        mFormView = findViewById(R.id.skldoklad_form);

        // Restores the type after the activity is recreated; onResume may still override nTypuDokl
        // from the intent extras.
        if (savedInstanceState != null) {
            nTypuDokl = savedInstanceState.getInt("nTypuDokl");
            nTypuKmen = savedInstanceState.getInt("nTypuKmen");
        }

    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so items added or changed on the item screen are
        // reloaded from the database.
        super.onResume();

        WakscanDb db = new WakscanDb(this);
        NastaveniRec nastaveni = db.nastaveniRec();
        TextView userName = findViewById(R.id.user);
        userName.setText(nastaveni.UserName);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ideOrg = extras.getString("ideOrg");
            if (!TextUtils.isEmpty(ideOrg)) {
                mOrg.setText(ideOrg);
            }
            String nazOrg = extras.getString("nazOrg");
            if (!TextUtils.isEmpty(nazOrg)) {
                mNazOrg.setText(nazOrg);
            }
            // A missing nOrg gives 0. The type is taken once, and a missing one keeps the type
            // chosen on this screen.
            nOrg = extras.getInt("nOrg");
            nTypuDokl = extras.getInt("nTypuDokl", nTypuDokl);
            getIntent().removeExtra("nTypuDokl");
        }

        // Asynchronous; the type list and the organisation lock follow only when the items arrive
        // in setByPolList.
        fillPolozky();

        String strNazOrg = mNazOrg.getText().toString();
        // An organisation id without a name, such as one passed in the extras, is checked once so
        // its name can be looked up.
        if (!TextUtils.isEmpty(mOrg.getText().toString()) && TextUtils.isEmpty(strNazOrg)) {
            checkForm();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen type and base type across recreation; read back in onCreate.
        outState.putInt("nTypuDokl", nTypuDokl);
        outState.putInt("nTypuKmen", nTypuKmen);
    }

    @Override
    public void onBackPressed() {
        // Back acts like the cancel button, including its confirmation when items exist.
        zrusit();
    }

    /**
     * Deletes every locally stored item and resets the saved form state; used after a successful
     * send and after a confirmed cancel.
     */
    private void clearForm() {
        WakscanDb db = new WakscanDb(this);
        db.open();
        db.deletePolozky();
        db.setAppStateForm(AppStateRec.FormType.none);
        db.close();
    }

    private void setOrgAccess() {
        // Example: no items and an empty name leave the field editable; one item or a found name
        // locks it and hides the picker button.
        mIsOrgDisable = mPolList.size() > 0 || !TextUtils.isEmpty(mNazOrg.getText().toString());
        mOrg.setFocusable(!mIsOrgDisable);
        mVyberOrgButton.setVisibility(mIsOrgDisable ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void checkOrg(EditText pOrg, TextView pNazOrg) {
        super.checkOrg(pOrg, pNazOrg);
        mTypDokl.requestFocus();
    }

    /**
     * Returns true only when the organisation field has no error after checkOrg and a name is
     * shown; otherwise focus goes back to the organisation field.
     */
    private boolean checkForm() {
        boolean res = false;
        checkOrg(mOrg, mNazOrg);
        String error = mOrg.getError() == null ? "" : mOrg.getError().toString();
        if (TextUtils.isEmpty(error)) {
            if (!TextUtils.isEmpty(mNazOrg.getText())) {
                res = true;
            }
        }
        if (!res) {
            mOrg.requestFocus();
        }
        return res;
    }

    @Override
    protected void findNazOrg() {
        // Looks up the organisation by the typed id with empty id and search-mode arguments; a
        // list goes to setByOrgList, an error message to a toast.
        ServiceFindItem.findOrg(this, this::setByOrgList, s -> {
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }, mOrg.getText().toString(), "", "");
    }

    /**
     * Exactly one match is accepted: with none or with several, the stored organisation is reset
     * to 0, the field shows an error and keeps focus.
     */
    private void setByOrgList(ArrayList<WsType.OrgItem> orgList) {
        final WakscanDb db = new WakscanDb(this);
        boolean ok = true;
        mOrg.setError(null);
        if (orgList.size() == 0) {
            db.setAppStateOrg(0, null);
            mOrg.setError("Organizace pro zadaný ident. neexistuje!");
            ok = false;
        } else if (orgList.size() > 1) {
            db.setAppStateOrg(0, null);
            mOrg.setError("Pro zadaný ident. existuje více organizací!");
            ok = false;
        }
        if (ok) {
            WsType.OrgItem org = orgList.get(0);
            db.setAppStateOrg(org.nOrg, org.ideOrg);
            mNazOrg.setText(org.nazOrg);
            nOrg = org.nOrg;
            setOrgAccess();
            mTypDokl.requestFocus();
        } else {
            mOrg.requestFocus();
        }
    }

    private void findTypy() {
        // Asks for the types under the base type nTypuBase_skldoklad; failures only show a toast
        // and leave the spinner as it was.
        ServiceFindItem.findTypy(this, this::setByTypyList, s -> {
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }, WsType.nTypuBase_skldoklad);
    }

    private void setByTypyList(ArrayList<WsType.TypyItem> typyList) {
        mTypyList = typyList;
        int index = -1;
        // With no type chosen yet, the first returned type is the default, if there is one.
        if (nTypuDokl == 0 && !mTypyList.isEmpty()) {
            nTypuDokl = mTypyList.get(0).nTypu;
        }
        List<String> spinnerList = new ArrayList<>();
        for (int i = 0; i < mTypyList.size(); i++) {
            WsType.TypyItem typ = mTypyList.get(i);
            // The stored type is searched by value; when none matches, index stays -1 and the
            // spinner keeps its own default position.
            if (typ.nTypu.equals(nTypuDokl)) {
                index = i;
            }
            spinnerList.add(typ.nazTypu);
        }
        ArrayAdapter adapter = new ArrayAdapter(SkldokladActivity.this, android.R.layout.simple_spinner_item, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypDokl.setAdapter(adapter);
        if (index > -1) {
            // Selecting a position fires onItemSelected, which is what sets nTypuKmen and saves
            // the type.
            mTypDokl.setSelection(index);
        }
    }

    private void setTypDokl(int nTypu, int typuKmen) {
        nTypuDokl = nTypu;
        nTypuKmen = typuKmen;
    }

    private void scanOrg() {
        // Scanning is refused once the organisation is locked; only cancelling the whole form
        // frees it.
        if (mIsOrgDisable) {
            Toast.makeText(this, "Organizaci nelze měnit, použijte zrušit!", Toast.LENGTH_LONG).show();
        }
        else {
            runScan(1);
        }
    }

    protected void runScan(int pScan) {
        // The scan kind is kept so onActivityResult knows which field the result fills; the
        // barcode formats come from the saved settings.
        lastScan = pScan;
        IntentIntegrator integrator = new IntentIntegrator(this);
        NastaveniRec cfg = new WakscanDb(this).nastaveniRec();
        integrator.setDesiredBarcodeFormats(cfg.barCodeMode);
        integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // go on to the base class.
        IntentResult scanResult = IntentIntegrator.parseActivityResult( requestCode, resultCode, data );
        if ( scanResult != null ) {
            // handle scan result
            String contents = scanResult.getContents();
            if ( contents == null ) {
                // User cancelled scanning
                Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
                return;
            }
            // Only a pending organisation scan is handled; the marker is reset so a later result
            // is not applied twice.
            if (lastScan == 1) {
                mOrg.setText(contents);
                findNazOrg();
                lastScan = 0;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startOrg() {
        Intent intent = new Intent(this, OrgDotazActivity.class);
        intent.putExtra("orderType", WsType.OrderType_skldoklad);
        // This screen finishes after opening the organisation picker, so it is not kept behind it.
        startActivity(intent);
        finish();
    }

    private void startSkldokladPol() {
        // A new item needs a valid organisation; unlike a row tap, no idePolBC is passed.
        if (!checkForm()) {
            return;
        }
        Intent intent = new Intent(this, SkldokladPolActivity.class);
        intent.putExtra("nOrg", nOrg);
        intent.putExtra("nTypuDokl", nTypuDokl);
        intent.putExtra("nTypuKmen", nTypuKmen);
        startActivity(intent);
    }

    private void potvrdit() {
        // Sending is refused when there are no items, before any dialog is shown.
        if (mPolList.size() == 0) {
            Toast.makeText(this, "Nebyla zadána žádná položka!", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Potvrzení");
        alertDialogBuilder.setMessage("Opravdu chcete položky zaslat?");
        alertDialogBuilder.setPositiveButton("Ano", (dialog, which) -> {
            WakscanDb db = new WakscanDb(SkldokladActivity.this);
            NastaveniRec nastaveniRec = db.nastaveniRec();
            WsType wsType = new WsType();
            WsType.OrderData orderData = wsType.getNewOrderData();
            orderData.orderType = WsType.OrderType_skldoklad;
            orderData.shopBasketData.nOrg = nOrg;
            orderData.shopBasketData.nTypuDokl = nTypuDokl;
            // The warehouse number comes from the saved settings, not from this form.
            orderData.shopBasketData.nSkladu = nastaveniRec.nSkladu;
            // An item without serial numbers becomes one line with its own quantity; an item with
            // 3 serial numbers becomes 3 lines, each with that serial's id and quantity.
            // nObjDodPol is filled only for the receipt base type.
            for (int i = 0; i < mPolList.size(); i++) {
                PolozkaRec polozkaRec = mPolList.get(i);
                if (polozkaRec.VyrCisl.size() == 0) {
                    WsType.OrderItem orderItem = wsType.getNewOrderItem(polozkaRec);
                    if (nTypuKmen == WsType.nTypuBase_skldokladPri) {
                        orderItem.nObjDodPol = polozkaRec.nObjDodPol;
                    }
                    orderData.shopBasketData.items.add(orderItem);
                } else {
                    polozkaRec.VyrCisl.forEach(vyrCisl -> {
                        WsType.OrderItem orderItem = wsType.getNewOrderItem(polozkaRec);
                        if (nTypuKmen == WsType.nTypuBase_skldokladPri) {
                            orderItem.nObjDodPol = polozkaRec.nObjDodPol;
                        }
                        orderItem.ideVyrCisl = vyrCisl.IdeVyrCisl;
                        orderItem.mnoPol = vyrCisl.MnoPol;
                        orderData.shopBasketData.items.add(orderItem);
                    });
                }
            }
            // The form is hidden while sending; both outcomes hide the progress again.
            showProgress(true);
            ServiceFindItem.potvrdit(this, s -> {
                showProgress(false);
                Toast.makeText(SkldokladActivity.this, "Byl vytvořen skladový doklad '" +
                        s + "'!", Toast.LENGTH_LONG).show();
                // On success the local items are deleted and a fresh instance of this screen
                // replaces the current one.
                clearForm();
                Intent intent = new Intent(SkldokladActivity.this, SkldokladActivity.class);
                startActivity(intent);
                SkldokladActivity.this.finish();
            }, errStr -> {
                showProgress(false);
                Toast.makeText(SkldokladActivity.this, errStr, Toast.LENGTH_LONG).show();
            }, orderData);
        });
        alertDialogBuilder.setNegativeButton("Ne", (dialog, which) -> {
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void zrusit() {
        // With no items there is nothing to lose, so the form state is reset and login opens
        // without asking.
        if (mPolList.size() == 0) {
            WakscanDb db = new WakscanDb(this);
            db.open();
            db.setAppStateForm(AppStateRec.FormType.none);
            db.close();
            startActivity(new Intent(SkldokladActivity.this, LoginActivity.class));
            SkldokladActivity.this.finish();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Zrušení");
        alertDialogBuilder.setMessage("Opravdu chcete ukončit zadávání?");
        alertDialogBuilder.setPositiveButton("Ano", (dialog, which) -> {
            // A confirmed cancel deletes all stored items before leaving for the login screen.
            clearForm();
            startActivity(new Intent(SkldokladActivity.this, LoginActivity.class));
            SkldokladActivity.this.finish();
        });
        alertDialogBuilder.setNegativeButton("Ne", (dialog, which) -> {
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showProgress(final boolean show) {
        // Fade the form out and the progress indicator in, or the other way round.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Each view's visibility is set at once and set again when its animation ends.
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

    private void fillPolozky() {
        // Null count callbacks make fillPol load every stored item, not only the unconfirmed ones.
        ServiceFindItem.fillPol(this, this::setByPolList, s -> {
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }, null, null);
    }

    private void setByPolList(ArrayList<PolozkaRec> list) {
        // Runs on the main thread after the database read; loading the types and locking the
        // organisation follow the items so the lock sees the new item count.
        mPolList = list;
        mPolozkyAdapter.clear();
        mPolozkyAdapter.addAll(mPolList);
        findTypy();
        setOrgAccess();
    }
}
