/*
 * Lets the user type or scan a warehouse document identifier, looks the document up through
 * ServiceData, stores its items in the local WakscanDb and lists them, and then runs either a
 * per-item check (Kontrola) or a dispatch with a date and time (Expedice). A lookup runs findDokl,
 * then onFindDokl, then createPolozky, which inserts the items on a worker thread and goes back to
 * the main thread to call fillPolozky, which finally calls setByPolList. The fields mIsDokl,
 * nDokl, nOrg and the two item counts are shared by all these steps, and setDoklAccess turns them
 * into the field's editability and the status text. They are also saved and restored across
 * recreation, and some are preset from the launching intent on every resume.
 */
package cz.belterex.wakscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SklkontrolaActivity extends BaseAppActivity {

    // UI references.
    private EditText mDokl;
    /**
     * Becomes true only after onFindDokl accepts a document. While it is true the document field
     * is locked and checkForm lets the Kontrola or Expedice action proceed.
     */
    private boolean mIsDokl = false;

    private PolozkyKontrolaAdapter mPolozkyAdapter;
    private ArrayList<PolozkaRec> mPolList = new ArrayList<>();
    private View mFormView;
    private View mProgressView;
    /**
     * Numeric document and organisation ids returned by the lookup; 0 means no document is loaded.
     */
    private int nDokl;
    private int nOrg;

    // pocet polozek
    private int nCountItems = 0;
    // pocet nezkontrolovanych
    private int nCountItemsNoOK = 0;

    private View mKontrola;
    private View mExpedice;

    private FormType formType;

    /**
     * Records which field the next scan result belongs to: runScan sets it and onActivityResult
     * reads it. Only value 1, the document field, is handled.
     */
    private int lastScan = 0;
    private TextView mStatus;
    /**
     * Holds the date and time that startExpedice sends with a dispatch.
     */
    private DateTimeViewModel viewModel;

    /**
     * The launching intent passes the constant's ordinal as "formType", so reordering these
     * constants changes which form an existing caller opens.
     */
    public enum FormType {
        Kontrola,
        Expedice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ViewModel
        viewModel = new ViewModelProvider(this).get(DateTimeViewModel.class);

        setContentView(R.layout.activity_sklkontrola);

        Bundle extras = getIntent().getExtras();
        // An int of 1 selects Expedice. If there are extras but no "formType" key, getInt returns
        // 0 and the form falls back to Kontrola.
        formType = extras != null ? FormType.values()[extras.getInt("formType")] : FormType.Kontrola;

        // nastavim handler pro scan
        Button doklScanButton = findViewById(R.id.scan_dokl_button);
        doklScanButton.setOnClickListener(v -> scanDokl());

        mStatus = findViewById(R.id.status);

        // inicializuj pozice dokladu
        nDokl = 0;
        nOrg = 0;

        mPolozkyAdapter = new PolozkyKontrolaAdapter(this, mPolList);
        ListView listView = findViewById(R.id.list_pol);
        listView.setAdapter(mPolozkyAdapter);

        mDokl = findViewById(R.id.dokl);
        mDokl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDokl.setOnEditorActionListener((v, id, event) -> {
            // A soft keyboard's Next action arrives with a null event. A hardware Enter arrives as
            // IME_NULL for both key down and key up, so only ACTION_UP triggers checkDokl, which
            // avoids a double lookup. Returning true consumes the action.
            if (id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_NULL) {
                if (event != null) {

                    int action = event.getAction();
                    int keyCode = event.getKeyCode();

                    if (action== KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                        checkDokl();
                    }
                } else {
                    checkDokl();
                }
                return true;
            }
            return false;
        });

        // pri kontrole otevri detail vybrane polozky
        if (formType == FormType.Kontrola) {
            // Opens the detail of the tapped item by its IdePolBC, together with the loaded
            // document's ids. It reads mPolList, which setByPolList keeps equal to the list on
            // screen.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                String idePolBC = mPolList.get(position).IdePolBC;
                Intent intent = new Intent(this, SklkontrolaPolActivity.class);
                intent.putExtra("idePolBC", idePolBC);
                intent.putExtra("nDokl", nDokl);
                intent.putExtra("nOrg", nOrg);
                startActivity(intent);
            });
        }

        mDokl.requestFocus();

        mFormView = findViewById(R.id.skldoklad_form);
        mProgressView = findViewById(R.id.confirm_progress);

        // pri otoceni mobilu obnov
        if (savedInstanceState != null) {
            // nDokl
            nDokl = savedInstanceState.getInt("nDokl");
            // nOrg
            nOrg = savedInstanceState.getInt("nOrg");
            // pri tvorbe polozek
            mIsDokl = savedInstanceState.getBoolean("mIsDokl", false);
            // pri tvorbe polozek
            nCountItems = savedInstanceState.getInt("nCountItems", 0);
            // pri tvorbe polozek
            nCountItemsNoOK = savedInstanceState.getInt("nCountItemsNoOK", 0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        mKontrola = findViewById(R.id.fragment_kontrola);
        mExpedice = findViewById(R.id.fragment_expedice);
        View fragmentDateTime = findViewById(R.id.fragment_date_time);

        // Each mode wires its own buttons and hides the other mode's panel. The date/time panel is
        // hidden only for Kontrola, because only Expedice needs it. Listeners are reattached on
        // every resume.
        switch (formType) {
            case Kontrola:
                View kontrolaButton = mKontrola.findViewById(R.id.kontrola_button);
                kontrolaButton.setOnClickListener(v -> startSklkontrolaPol());

                View zrusitKontroluButton = mKontrola.findViewById(R.id.zrusit_kontrolu_button);
                zrusitKontroluButton.setOnClickListener(v -> zrusit());

                mExpedice.setVisibility(View.GONE);
                fragmentDateTime.setVisibility(View.GONE);

                break;
            case Expedice:
                View expediceButton = mExpedice.findViewById(R.id.expedice_button);
                expediceButton.setOnClickListener(v -> startExpedice());

                View zrusitExpediciButton = mExpedice.findViewById(R.id.zrusit_expedici_button);
                zrusitExpediciButton.setOnClickListener(v -> zrusit());

                mKontrola.setVisibility(View.GONE);
                setTitle(R.string.title_activity_expedice);

                break;
        }

        WakscanDb db = new WakscanDb(this);
        NastaveniRec nastaveniRec = db.nastaveniRec();
        TextView userName = findViewById(R.id.user);
        userName.setText(nastaveniRec.UserName);

        // pokud existuje bundle, nacti pozice do dokladu
        Bundle extras = getIntent().getExtras();
        // Intent extras can preset the document text and ids. A non-zero nDoklSkl marks the
        // document as already loaded, so checkDokl then only checks that the text is not empty.
        // With nDoklSkl at 0 and a non-empty text, checkDokl starts a fresh lookup.
        if (extras!=null) {

            String val = extras.getString("ideDoklSkl");
            val = val != null ? val : "";

            if(!TextUtils.isEmpty(val)) {
                mDokl.setText(val);
            }

            // nOrg
            int itmParam = extras.getInt("nOrg");
            if(itmParam!=0) {
                nOrg = itmParam;
            }

            // nDokl
            itmParam = extras.getInt("nDoklSkl");
            if(itmParam!=0) {
                nDokl = itmParam;
            }

            mIsDokl = (nDokl != 0);

            checkDokl();
        }

        // Runs on every resume, including the return from the item detail activity, so the list
        // and counts are reloaded from the local database each time.
        fillPolozky();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // nDokl
        outState.putInt("nDokl",nDokl);
        // nOrg
        outState.putInt("nOrg",nOrg);

        // pri tvorbe polozek
        outState.putBoolean("mIsDokl", mIsDokl);
        // The item counts are saved as well, so the status line can be rebuilt right after
        // recreation.
        outState.putInt("nCountItems", nCountItems);
        outState.putInt("nCountItemsNoOK", nCountItemsNoOK);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always goes through zrusit: either a direct exit or a
        // confirmation dialog.
        zrusit();
    }

    // vymaze polozky a nastavi form
    private void clearForm(boolean appstate) {

        WakscanDb db = new WakscanDb(this);
        db.open();
        db.deletePolozky();

        if(appstate) {
            // app-state na none
            db.setAppStateForm(AppStateRec.FormType.none);
        }

        db.close();

        // The document is forgotten too, so that a resume does not take it as loaded again.
        nDokl = 0;
        mIsDokl = false;

        setDoklAccess();

        mPolList.clear();
        mPolozkyAdapter.clear();

        mDokl.getText().clear();

        mDokl.requestFocus();
    }

    private void setDoklAccess() {

        // The document field can be edited only while no document is loaded. A different document
        // therefore needs zrusit or clearForm first.
        setFocusable(mDokl, !mIsDokl);

        String str;
        if(mIsDokl) {
            switch (formType) {
                case Kontrola:
                    // For example, with nCountItems 5 and nCountItemsNoOK 2 the status reads
                    // "(2/5)". With 0 unchecked items it reports the document as in order.
                    if (nCountItems > 0) {
                        str = (nCountItemsNoOK > 0) ? "Nezkontrolované položky (" + nCountItemsNoOK + "/" + nCountItems + "):" : "Doklad je v pořádku.";
                    } else {
                        str = "Doklad nemá položky.";
                    }
                    break;
                case Expedice:
                    str = "Položky dokladu.";
                    break;
                default:
                    str = "Doklad nemá položky.";
                    break;
            }
        } else {
            str = "Doklad nebyl vyhledán.";
        }

        mStatus.setText(str);
    }

    /**
     * Sets an error only for empty text. A lookup starts only when no document is loaded yet, so
     * repeated Enter presses on a loaded document do nothing further.
     */
    private void checkDokl() {
        mDokl.setError(null);
        String doklStr = mDokl.getText().toString();

        // doklad
        if (TextUtils.isEmpty(doklStr)) {
            mDokl.setError(getString(R.string.error_field_required));
            return;
        }

        if (!mIsDokl) {
            findDokl();
        }
    }

    /**
     * checkDokl can start an asynchronous lookup here, but mIsDokl is still false when it returns,
     * so this call reports failure. The user must trigger the action again once the lookup has
     * succeeded.
     */
    private boolean checkForm() {
        checkDokl();
        // pokud je nejaka chyba
        if (!TextUtils.isEmpty(mDokl.getError())) {
            mDokl.requestFocus();
            return false;
        }

        if (!mIsDokl) {
            mDokl.requestFocus();
            return false;
        }

        return true;
    }

    private void scanDokl() {

        // A loaded document cannot be replaced by scanning; the user is told to cancel first.
        if(mIsDokl) {
            Toast.makeText(this, "Doklad nelze měnit, použijte zrušit!", Toast.LENGTH_LONG).show();
            return;
        }

        runScan(1);
    }

    // spusti skenovani()
    protected void runScan(int typSarze) {

        lastScan = typSarze;

        IntentIntegrator integrator = new IntentIntegrator(this);
        // nastaveni int skenovani
        // co ma asi skenovat
        NastaveniRec tabNastaveni = new WakscanDb(this).nastaveniRec();

        // The accepted barcode formats come from the stored settings rather than being fixed here.
        integrator.setDesiredBarcodeFormats(tabNastaveni.barCodeMode);
        // prompt
        integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        // camera id
        integrator.setCameraId(0);
        // zvuk
        integrator.setBeepEnabled(false);
        // saveCodeImage
        integrator.setBarcodeImageEnabled(false);
        // lock orientation
        integrator.setOrientationLocked(false);

        // vlastni middleScan activity
        integrator.setCaptureActivity(CaptureActivityPortrait.class);

        integrator.initiateScan();
    }

    // dokoncene skenovani
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // nacteni contentu
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // pokud nekdo neco nacte ...
        if (result != null) {
            // A null content means the user left the scanner without a result.
            if (result.getContents() == null) {
                Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
            } else {
                String scanStr = result.getContents();
                switch (lastScan){
                    case 1:
                        mDokl.setText(scanStr);
                        // Starts the lookup directly instead of through checkDokl. scanDokl has
                        // already refused scanning while a document is loaded.
                        findDokl();
                        lastScan = 0;

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // parseActivityResult gives null for request codes that do not belong to the scanner,
            // so those results go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // vyhledani dokladu
    private void findDokl() {
        String ideDokl = mDokl.getText().toString();
        ServiceData dataService = new ServiceData(this);
        // The lookup is asynchronous; onFindDokl receives its result.
        dataService.getDokl(ideDokl, this::onFindDokl);
    }


    private void onFindDokl(ServiceResult<WsType.Dokl> result) {
        // nastavim
        mDokl.setError(null);
        // Reset first, so every rejection below leaves the form with no document loaded.
        mIsDokl = false; //default

        if (result.getResultCode() == ServiceResult.OK) {
            WsType.Dokl rec = result.getResultValue();
            // A successful call with nDokl 0 means no document matches the identifier.
            if (rec.nDokl == 0) {
                mDokl.setError("Doklad pro zadaný ident. neexistuje!");
                mDokl.requestFocus();
                return;
            }
            // Only Kontrola rejects a document without items; Expedice accepts it.
            if (formType == FormType.Kontrola && rec.items.size() == 0) {
                mDokl.setError("Doklad nemá položky!");
                mDokl.requestFocus();
                return;
            }

            mIsDokl = true;

            nDokl = rec.nDokl;
            nOrg = rec.nOrg;

            WakscanDb db = new WakscanDb(this);
            // Persists the loaded document in the app state, using the identifier text as it was
            // entered.
            db.setAppStateKontrola(rec.nDokl, String.valueOf(mDokl.getText()), rec.nOrg);

            // Called before the items are inserted, so the counts shown here may still be the
            // previous ones. setByPolList refreshes the status once fillPolozky delivers the new
            // list.
            setDoklAccess();

            // vytvor polozky
            createPolozky(rec);

            Toast.makeText(this, String.format("Doklad byl nalezen, použijte '%s'.", formType.toString()), Toast.LENGTH_LONG).show();

            switch (formType) {
                case Kontrola:
                    View kontrolaButton = mKontrola.findViewById(R.id.kontrola_button);
                    kontrolaButton.requestFocus();
                case Expedice:
                    View expediceButton = mExpedice.findViewById(R.id.expedice_button);
                    expediceButton.requestFocus();
                    break;
            }

            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        } else {
            Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
        }
    }

    // start sklkontrolaPol
    private void startSklkontrolaPol() {
        // Requires a loaded document; the detail activity then opens without a preselected item.
        if (!checkForm()) {
            return;
        }
        Intent intent = new Intent(this, SklkontrolaPolActivity.class);
        intent.putExtra("nDokl", nDokl);
        intent.putExtra("nOrg", nOrg);
        startActivity(intent);
    }


    // start expedice
    private void startExpedice(){

        if(!checkForm()) {
            return;
        }

        // pro expedici je nutne zadat datum a cas poziadavku
        final DateTimeItem dateTimeItem = viewModel.getItem().getValue();
        // Without a date/time item in the view model, the dispatch is not sent.
        if (dateTimeItem != null) {
            Date dateTime = dateTimeItem.getDateTime();

            ServiceData dataService = new ServiceData(this);
            dataService.expedice(nDokl, dateTime, result -> {
                if (result.getResultCode() == ServiceResult.OK) {
                    Toast.makeText(this, R.string.msg_expedice_ok, Toast.LENGTH_LONG).show();
                    // On success the local items are cleared for the next document, but the app
                    // state is kept, because appstate is false.
                    clearForm(false);
                } else {
                    Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, "Není zadáno datum!", Toast.LENGTH_LONG).show();
        }
    }

    private void zrusit() {
        // pokud nejsou zadne polozky, pouze smaz
        if(mPolList.size()==0) {
            WakscanDb db = new WakscanDb(this);
            db.open();
            db.setAppStateForm(AppStateRec.FormType.none);
            db.close();

            Intent intent = new Intent(SklkontrolaActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Zrušení");

        switch (formType) {
            case Kontrola:
                builder.setMessage(R.string.msg_end_kontrola);
                break;
            case Expedice:
                builder.setMessage(R.string.msg_end_expedice);
                break;
        }

        // Only "Ano" clears the items, resets the state and returns to login; "Ne" leaves
        // everything unchanged.
        builder.setPositiveButton("Ano", (dialog, id) -> {

            // vymaz a nastav none
            clearForm(true);

            // logout
            Intent intent = new Intent(SklkontrolaActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        });
        builder.setNegativeButton("Ne", (dialog, id) -> {
            // nic
        });

        AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Cross-fades the form and the progress indicator. Visibility is set both before the fade and
     * again when it ends, so the final state holds even if the animation is cut short.
     */
    private void showProgress(final boolean show) {
        // prolnuti formulare a ukazatele prubehu
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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


    // nastaveni polozek v dallsii vlakne
    private void createPolozky(WsType.Dokl rec) {

        // A fresh single-thread executor per call keeps the database insert off the main thread.
        // The Handler on the main looper brings the outcome back to the main thread, where views
        // may be touched.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            String errorMessage = "";
            try {

                // Any exception from the insert becomes the message shown in the toast instead of
                // crashing the worker thread.
                WakscanDb db = new WakscanDb(this);
                db.insertPolozky(rec);

            } catch (Exception e) {
                String errText = e.getMessage();
                e.printStackTrace();
                // An exception without a message is reported by its name.
                errorMessage = !TextUtils.isEmpty(errText) ? errText : e.toString();
            }

            String finalErrorMessage = errorMessage;
            handler.post(() -> {
                // The list is refreshed from the database only when the insert reported no error.
                if(TextUtils.isEmpty(finalErrorMessage)) {
                    fillPolozky();
                } else {
                    Toast.makeText(this, finalErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        });
        // The task above still runs; the executor's thread ends after it.
        executor.shutdown();
    }

    // naplneni polozek
    private void fillPolozky() {
        // The last two callbacks store the total item count and the unchecked count. setDoklAccess
        // reads them when setByPolList refreshes the status.
        ServiceFindItem.fillPol(this, this::setByPolList, (errorMessage) -> {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }, count -> nCountItems = count, count -> nCountItemsNoOK = count);
    }

    // zobrati polozky
    private void setByPolList(ArrayList<PolozkaRec> polList) {
        // The field is replaced so that zrusit and the item-click handler work on the list now
        // shown. The adapter is then refilled from it and the status text is rebuilt.
        mPolList = polList;

        mPolozkyAdapter.clear();
        mPolozkyAdapter.addAll(mPolList);

        setDoklAccess();
    }

}
