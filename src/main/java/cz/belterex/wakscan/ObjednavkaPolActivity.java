/*
 * Edits one stored document line: the user types or scans an item code, and
 * ServiceFindItem.findPol looks it up for organization nOrg. The lookup fills the name, code and
 * unit views and mPolItem. The user then enters a quantity and an optional second scanned value in
 * mZak. vlozit validates through checkForm and saves a PolozkaRec to WakscanDb keyed by the
 * barcode: a new row when bAddNew is true, an update when the form was loaded from the database.
 * lastScan routes each scanner result to the right field, and nOrg and nTypuDokl come from intent
 * extras and survive recreation through the saved state.
 */
package cz.belterex.wakscan;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;

/**
 * The form always works on one line at a time; the lower "last" views echo the line most recently
 * saved or loaded.
 */
public class ObjednavkaPolActivity extends BaseAppActivity {

    private EditText mPol;
    private EditText mMno;
    private TextView mNazPol;
    private TextView mIdePol;
    private TextView mIdeMJ;
    private EditText mZak;
    private TextView mLastNazPol;
    private TextView mLastIdePol;
    private TextView mLastMno;
    private TextView mLastIdeZak;
    /**
     * Organization passed to the item lookup; onCreate restores it from saved state, and onResume
     * overwrites it from the intent extras when they are present.
     */
    private int nOrg;
    /**
     * Read from the same extras and saved state as nOrg and written back in onSaveInstanceState.
     */
    private int nTypuDokl;

    /**
     * Stays null until a lookup succeeds or a stored line is loaded; vlozit and smazat stop with a
     * toast while it is null.
     */
    private WsType.PolItem mPolItem = null;
    /**
     * True after clearForm and false after setForm, so in vlozit a barcode that is already stored
     * is an error for a new entry but an update for a loaded one.
     */
    private boolean bAddNew = true;
    /**
     * 1 means the next scan result goes to the item code and 2 means it goes to mZak;
     * onActivityResult resets it to 0, and with 0 a result is ignored.
     */
    private int lastScan = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objednavka_pol);

        Button scanButton = findViewById(R.id.scan_pol_button);
        scanButton.setOnClickListener(v -> scanPol());

        scanButton = findViewById(R.id.scan_zak_button);
        scanButton.setOnClickListener(v -> scanZak());

        Button vlozitButton = findViewById(R.id.vlozit_button);
        vlozitButton.setOnClickListener(v -> vlozit());

        Button smazatButton = findViewById(R.id.smazat_button);
        smazatButton.setOnClickListener(v -> smazat());

        Button prehledButton = findViewById(R.id.prehled_button);
        prehledButton.setOnClickListener(v -> prehled());

        Button posledniButton = findViewById(R.id.posledni_button);
        posledniButton.setOnClickListener(v -> posledni());

        mPol = findViewById(R.id.pol);
        // Leaving the code field looks the item up, but checkPol skips the service call when the
        // name and code views are already filled.
        mPol.setOnFocusChangeListener((v, b) -> {
            if (!b) {
                // Při odchodu z editační vašky zkontroluj zadaný kód.
                checkPol();

            }
        });
        mPol.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Clearing these views is what marks the item as not yet found, so checkPol and
            // onResume will look it up again.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Změna kódu ruší dříve nalezenou položku.
                mNazPol.setText("");
                mIdePol.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mNazPol = findViewById(R.id.naz_pol);
        mIdePol = findViewById(R.id.ide_pol);
        mIdeMJ = findViewById(R.id.idemj);

        mMno = findViewById(R.id.mno);
        mMno.setOnFocusChangeListener((v, b) -> {
            if (!b) {
                // Při odchodu z editační vašky zkontroluj zadané množství.
                checkMno();

            }
        });
        mMno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Next or Enter on the quantity returns focus to the item code for the next line; that
        // focus loss also runs checkMno.
        mMno.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_NULL) {
                mPol.requestFocus();
                return true;
            }
            return false;
        });

        mZak = findViewById(R.id.zak);

        mLastNazPol = findViewById(R.id.last_naz_pol);
        mLastIdePol = findViewById(R.id.last_ide_pol);
        mLastMno = findViewById(R.id.last_mno);
        mLastIdeZak = findViewById(R.id.last_ide_zak);

        mPol.requestFocus();
        // Only nOrg and nTypuDokl are restored here; the field texts are left to the views
        // themselves.
        if (savedInstanceState != null) {
            nOrg = savedInstanceState.getInt("nOrg");
            nTypuDokl = savedInstanceState.getInt("nTypuDokl");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read on every resume, so a changed user name shows up after returning to
        // this screen.
        WakscanDb db = new WakscanDb(this);
        NastaveniRec nastaveniRec = db.nastaveniRec();
        TextView textView = findViewById(R.id.user);
        textView.setText(nastaveniRec.UserName);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nOrg = extras.getInt("nOrg");
            nTypuDokl = extras.getInt("nTypuDokl");
            String idePolBC = extras.getString("idePolBC");
            // A barcode passed in by the caller loads that stored line for editing, once, so that
            // a later resume (back from the scanner) keeps what was entered since; without it the
            // form keeps whatever it already shows.
            if (idePolBC != null) {
                getIntent().removeExtra("idePolBC");
                findIdePolBC(idePolBC);
            }
        }

        String nazPol = mNazPol.getText().toString();
        // Covers a code that is present but was never resolved, for example one restored with the
        // view state.
        if (!TextUtils.isEmpty(mPol.getText().toString()) && TextUtils.isEmpty(nazPol)) {
            // Kód je zadán, ale položka ještě nebyla dohledána.
            checkPol();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nOrg", nOrg);
        outState.putInt("nTypuDokl", nTypuDokl);
    }

    /**
     * An empty code sets the required error and makes no lookup; a filled code triggers a lookup
     * only while the name or the item code view is empty.
     */
    private void checkPol() {
        mPol.setError(null);
        String pol = mPol.getText().toString();

        if (TextUtils.isEmpty(pol)) {
            mPol.setError(getString(R.string.error_field_required));
            return;
        } else {
            String nazPol = mNazPol.getText().toString();
            String idePol = mIdePol.getText().toString();
            if (TextUtils.isEmpty(nazPol) || TextUtils.isEmpty(idePol)) {
                findPol();
            }
        }

    }

    /**
     * Only emptiness is checked here; the number is parsed in vlozit, where text such as "1,5"
     * makes Double.parseDouble throw and the catch shows the message as a toast.
     */
    private void checkMno() {
        mMno.setError(null);
        String mno = mMno.getText().toString();
        if (TextUtils.isEmpty(mno)) {
            mMno.setError(getString(R.string.error_field_required));
        }
    }

    /**
     * Resets every input and the last-line views and sets bAddNew back to true, so the next save
     * counts as a new line.
     */
    private void clearForm() {

        mPol.setText("");
        mNazPol.setText("");
        mIdePol.setText("");
        mMno.setText("");
        mZak.setText("");

        mPol.requestFocus();
        mPol.setError(null);
        mMno.setError(null);

        mLastNazPol.setText("");
        mLastIdePol.setText("");
        mLastMno.setText("");
        mLastIdeZak.setText("");

        bAddNew = true;
    }

    /**
     * Loads a stored line: it fills the inputs and the last-line views, rebuilds mPolItem from the
     * record so saving works before any lookup returns, then validates and asks the service for
     * fresh item data.
     */
    private void setForm(PolozkaRec polozkaRec) {
        // The code must be set before the name and item code, because the code watcher clears
        // those two views on every change.
        mPol.setText(polozkaRec.IdePolBC);
        mNazPol.setText(polozkaRec.NazPol);
        mIdePol.setText(polozkaRec.IdePol);
        mZak.setText(polozkaRec.IdeZak);
        DecimalFormat df;
        // Keeps at most one fractional digit and drops a zero fraction: 2.0 shows as "2" and 2.54
        // as 2.5 with the locale's decimal separator.
        df = new DecimalFormat("0.#");
        String sMno = df.format(polozkaRec.MnoPol);

        mMno.setText(sMno);

        mLastNazPol.setText(polozkaRec.NazPol);
        mLastIdePol.setText(polozkaRec.IdePol);
        mLastMno.setText(sMno);
        mLastIdeZak.setText(polozkaRec.IdeZak);


        // Nastavení položky z DB.
        mPolItem = new WsType().getNewPolItem();
        mPolItem.polData.nPol = polozkaRec.nPol;
        mPolItem.polData.idePol = polozkaRec.IdePol;
        mPolItem.polData.idePolBC = polozkaRec.IdePolBC;
        mPolItem.polData.nazPol = polozkaRec.NazPol;
        mPolItem.polData.cenPolB = polozkaRec.CenPolB;
        mPolItem.polData.cenPolD = polozkaRec.CenPolD;
        mPolItem.polData.ideZak = polozkaRec.IdeZak;
        mPolItem.polData.nPolMJAlt = polozkaRec.nPolMJAlt;

        // findPol replaces the database-built mPolItem if the service returns OK; bAddNew is
        // cleared only after both calls.
        checkForm();
        findPol();
        bAddNew = false;
    }

    /**
     * Checks run in a fixed order: the code error, then the empty name, then the empty item code,
     * and only then the quantity. The first failure gets the focus and makes the method return
     * false.
     */
    private boolean checkForm() {
        boolean ret = true;
        checkPol();
        View focusView = null;
        CharSequence sError = mPol.getError();

        if (!TextUtils.isEmpty(sError)) {
            focusView = mPol;
            ret = false;
        } else {
            if (TextUtils.isEmpty(mNazPol.getText())) {
                focusView = mPol;
                ret = false;
            } else {
                if (TextUtils.isEmpty(mIdePol.getText())) {
                    focusView = mPol;
                    ret = false;
                } else {
                    checkMno();
                    sError = mMno.getError();
                    if (!TextUtils.isEmpty(sError)) {
                        focusView = mMno;
                        ret = false;
                    }
                }
            }
        }
        if (focusView != null) {
            focusView.requestFocus();
        }

        return ret;
    }

    /**
     * The lookup sends nOrg, an empty string and the typed code. An OK result goes to
     * setByPolItem; the failure callback only shows a toast.
     */
    private void findPol() {
        ServiceFindItem.findPol(
                this,
                this::setByPolItem
                , (ServiceResult<WsType.PolItem> result) -> {
                    Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
                },
                nOrg,
                "",
                mPol.getText().toString());
    }

    /**
     * A non-OK result puts the service message on the code field and leaves mPolItem unchanged.
     */
    private void setByPolItem(ServiceResult<WsType.PolItem> result) {
        mPol.setError(null);
        if (result.getResultCode() == ServiceResult.OK) {
            mPolItem = result.getResultValue();
            mNazPol.setText(mPolItem.polData.nazPol);
            mIdePol.setText(mPolItem.polData.idePol);
            mIdeMJ.setText(mPolItem.polData.ideMJ);

            // The quantity is rechecked only when something was typed, so an empty quantity is not
            // flagged right after a lookup.
            String mnoStr = mMno.getText().toString();
            if (!TextUtils.isEmpty(mnoStr)) {
                checkMno();
            }

            // Focus moves to mZak, the next field to fill after the item.
            mZak.requestFocus();

        } else {
            mPol.setError(result.getResultString());
            mPol.requestFocus();
        }
    }

    private void scanPol() {
        runScan(1);
    }

    private void scanZak() {
        runScan(2);
    }

    /**
     * Remembers the target field in lastScan before starting the scanner, because the result comes
     * back later through onActivityResult.
     */
    protected void runScan(int scanType) {
        lastScan = scanType;

        // Skenování čárového kódu
        IntentIntegrator integrator = new IntentIntegrator(this);

        NastaveniRec nastaveniRec = new WakscanDb(this).nastaveniRec();

        // Barcode formats come from the stored settings; the capture screen is
        // CaptureActivityPortrait, with camera 0, no beep and no saved image.
        integrator.setDesiredBarcodeFormats(nastaveniRec.barCodeMode);
        integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);

        integrator.initiateScan();
    }

    // Get the results:
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that the scanner integration did not start,
        // and those go to the superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Datové tělo návratu
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
            } else {
                // Z těla návratu získej načtený kód
                String scanContent = scanResult.getContents();
                // A scanned code is set and looked up at once; because the text change clears the
                // name, the form counts as unresolved until the lookup answers.
                if (lastScan == 1) {
                    mPol.setText(scanContent);
                    findPol();
                    lastScan = 0;
                }
                // Because lastScan is reset to 0 in the first branch, this branch cannot also run
                // for the same result.
                if (lastScan == 2) {
                    mZak.setText(scanContent);
                    mMno.requestFocus();
                    lastScan = 0;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Saves the form: it validates, builds a PolozkaRec from mPolItem plus the quantity and mZak
     * texts, then looks up an existing row by barcode to choose between insert, update or a
     * duplicate error.
     */
    private void vlozit() {
        if (!checkForm()) {
            return;
        }
        if (mPolItem == null) {
            Toast.makeText(this, "Položka nebyla nalezena!", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            PolozkaRec polozkaRec = new PolozkaRec();
            polozkaRec.nPol = mPolItem.polData.nPol;
            polozkaRec.nPolMJAlt = mPolItem.polData.nPolMJAlt;

            polozkaRec.IdePolBC = mPolItem.polData.idePolBC;
            polozkaRec.IdePol = mPolItem.polData.idePol;
            polozkaRec.NazPol = mPolItem.polData.nazPol;

            // Throws on text that is not a number; the catch below shows the message as a toast
            // and nothing is saved.
            polozkaRec.MnoPol = Double.parseDouble(mMno.getText().toString());

            polozkaRec.IdeZak = mZak.getText().toString();
            String sMno = mMno.getText().toString();

            WakscanDb db = new WakscanDb(this);
            db.open();
            boolean bExists = false;
            long polId = 0;
            Cursor cursorPolozka = db.getPolozkuForIdePolBC(polozkaRec.IdePolBC);
            PolozkaRec existingRec = new PolozkaRec();
            // A cursor that is not past its end means the barcode is already stored, and its first
            // row supplies the _id used for the update.
            if (!cursorPolozka.isAfterLast()) {
                bExists = true;
                cursorPolozka.moveToFirst();
                existingRec.setByCursor(cursorPolozka);
                polId = existingRec._id;
            }
            cursorPolozka.close();
            db.close();
            if (!bExists) {
                db.insertPolozka(polozkaRec);
                // clearForm also blanks the last-line views, so they are refilled right after with
                // the values just saved.
                clearForm();
                mLastNazPol.setText(polozkaRec.NazPol);
                mLastIdePol.setText(polozkaRec.IdePol);
                mLastMno.setText(sMno);
                mLastIdeZak.setText(polozkaRec.IdeZak);
            } else {
                // Example: with an empty form, scanning a code that is already stored and pressing
                // save shows the error instead of writing a second row.
                if (bAddNew) {
                    mPol.setError("Položka již byla vložena!");
                    mPol.requestFocus();
                } else {
                    db.updatePolozka(polId, polozkaRec);
                    clearForm();
                    mLastNazPol.setText(polozkaRec.NazPol);
                    mLastIdePol.setText(polozkaRec.IdePol);
                    mLastMno.setText(sMno);
                    mLastIdeZak.setText(polozkaRec.IdeZak);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Removes the stored row whose barcode matches mPolItem, if one exists, and then posledni
     * shows the last remaining row or an empty form.
     */
    private void smazat() {
        if (mPolItem == null) {
            Toast.makeText(this, "Položka nebyla nalezena!", Toast.LENGTH_LONG).show();
            return;
        }
        PolozkaRec polozkaRec = new PolozkaRec();
        try {
            WakscanDb db = new WakscanDb(this);
            db.open();
            boolean bFound = false;
            Cursor cursorPolozka = db.getPolozkuForIdePolBC(mPolItem.polData.idePolBC);
            if (!cursorPolozka.isAfterLast()) {
                bFound = true;
                cursorPolozka.moveToFirst();
                polozkaRec.setByCursor(cursorPolozka);
            }
            cursorPolozka.close();
            db.close();
            if (bFound) {
                db.deletePolozky(polozkaRec._id);
            }
            posledni();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Closes this screen and returns to the activity that opened it.
     */
    private void prehled() {
        finish();
    }

    /**
     * Loads the stored row for a barcode. The form is cleared first, so when nothing is found it
     * stays empty with bAddNew true.
     */
    private void findIdePolBC(String idePolBC) {
        PolozkaRec polozkaRec = new PolozkaRec();
        try {
            WakscanDb db = new WakscanDb(this);
            db.open();
            boolean bFound = false;
            Cursor cursorPolozka = db.getPolozkuForIdePolBC(idePolBC);
            if (!cursorPolozka.isAfterLast()) {
                bFound = true;
                cursorPolozka.moveToFirst();
                polozkaRec.setByCursor(cursorPolozka);
            }
            cursorPolozka.close();
            db.close();
            clearForm();
            if (bFound) {
                setForm(polozkaRec);
            }
            mPol.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens the last row of the cursor from getPolozky for editing; with no rows, the form stays
     * cleared.
     */
    private void posledni() {
        PolozkaRec polozkaRec = new PolozkaRec();
        try {
            WakscanDb db = new WakscanDb(this);
            db.open();
            boolean bFound = false;
            Cursor cursorPolozka = db.getPolozky();
            if (!cursorPolozka.isAfterLast()) {
                bFound = true;
                cursorPolozka.moveToLast();
                polozkaRec.setByCursor(cursorPolozka);
            }
            cursorPolozka.close();
            db.close();
            clearForm();
            if (bFound) {
                setForm(polozkaRec);
            }
            mPol.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

}
