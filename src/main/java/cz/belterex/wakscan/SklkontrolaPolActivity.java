/*
 * Checks one item of a stored document against what the user enters: an item code (typed or
 * scanned), a serial number and a quantity. Leaving the item field or scanning a code runs a
 * lookup through ServiceFindItem, which fills the name and code labels and defaults the quantity
 * to 1. kontrola then finds the local row matching both the item code and the serial number,
 * compares the quantity and marks the row as checked. When no unchecked row is left the screen
 * closes; otherwise the form is cleared for the next item.
 */
package cz.belterex.wakscan;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Kontrola polozky dokladu podle vyrobniho cisla a mnozstvi.
 */
public class SklkontrolaPolActivity extends BaseAppActivity {

    /**
     * Tells onActivityResult where the next scan result goes: 1 for the item code, 2 for the
     * serial number, 0 when no scan is pending.
     */
    private int lastScan = 0;
    /**
     * Document and organisation numbers, taken from the intent extras in onResume or from the
     * saved state; nOrg is passed to the item lookup.
     */
    private int nDokl;
    private int nOrg;

    // UI references.
    private EditText mPol;
    /**
     * Name and code labels filled by a lookup; an empty label is how checkPol and onResume know
     * the current item code has not been resolved yet.
     */
    private TextView mNazPol;
    private TextView mIdePol;
    private EditText mMno;
    private EditText mVyrCisl;

    /**
     * Kept as a field so the keyboard action on the quantity field can move focus to it before
     * running kontrola.
     */
    private Button mKontrolaButton;

    /**
     * Item data from the last successful service lookup or built from a local record in setForm;
     * null until one of them runs.
     */
    private WsType.PolItem mPolItem = null;
    /**
     * Set to true by clearForm and to false by setForm.
     */
    private boolean bAddNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sklkontrola_pol);
        // Set up the scan button.
        Button scanPolButton = findViewById(R.id.scan_pol_button);
        scanPolButton.setOnClickListener(view -> scanPol());
        Button scanVyrCislButton = findViewById(R.id.scan_vyrcisl_button);
        scanVyrCislButton.setOnClickListener(view -> scanVyrCisl());
        Button prehledButton = findViewById(R.id.prehled_button);
        prehledButton.setOnClickListener(view -> prehled());
        mKontrolaButton = findViewById(R.id.kontrola_button);
        mKontrolaButton.setOnClickListener(view -> kontrola());
        //
        // Set up the Polozka form.
        mPol = findViewById(R.id.pol);
        // Validation runs when the field loses focus, so moving to the next field resolves the
        // typed item code.
        mPol.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) { //ztrata focusu
                checkPol();
            }
        });
        mPol.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit to the item code blanks both labels, so the next checkPol sees them
                // empty and looks the new code up again instead of keeping the old item's name.
                mNazPol.setText("");
                mIdePol.setText("");
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        mNazPol = findViewById(R.id.naz_pol);
        mIdePol = findViewById(R.id.ide_pol);
        mMno = findViewById(R.id.mno);
        // Losing focus only checks that the quantity is not empty; whether it is a number is not
        // checked until kontrola.
        mMno.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) { //ztrata focusu
                checkMno();
            }
        });
        mMno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // IME_NULL is what a hardware Enter key sends, so both Next on the soft keyboard and Enter
        // submit the check. Moving focus to the button first makes the quantity field lose focus
        // and run checkMno. Returning true consumes the action.
        mMno.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_NULL) {
                mKontrolaButton.requestFocus();
                kontrola();
                return true;
            }
            return false;
        });
        mVyrCisl = findViewById(R.id.vyrcisl);
        //
        mPol.requestFocus();
        //restore settings
        if (savedInstanceState != null) {
            // These values can be overwritten in onResume, which reads the intent extras again on
            // every resume.
            nDokl = savedInstanceState.getInt("nDokl");
            nOrg = savedInstanceState.getInt("nOrg");
            mVyrCisl.setText(savedInstanceState.getString("VyrCisl", ""));
            mMno.setText(savedInstanceState.getString("Mno", ""));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //
        WakscanDb db = new WakscanDb(this);
        // Settings are read on each resume so the user name shown follows any change made on
        // another screen.
        NastaveniRec settingData = db.nastaveniRec();
        //
        TextView tv = findViewById(R.id.user);
        tv.setText(settingData.UserName);
        //
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras are applied on every resume, so they take precedence over the values restored
            // from the saved state.
            nDokl = extras.getInt("nDokl");
            nOrg = extras.getInt("nOrg");
            String idePolBC = extras.getString("idePolBC");
            if (idePolBC != null) {
                // Loaded once, so that a later resume (back from the scanner) keeps what was
                // entered since.
                getIntent().removeExtra("idePolBC");
                findIdePolBC(idePolBC);
            }
        }
        // An item code with no name shown means the lookup has not run yet.
        String nazPol = mNazPol.getText().toString();
        // An EditText restores its own text after recreation while a plain TextView label does not
        // by default, so after a rotation the code is back with a blank name and the lookup runs
        // again.
        if (!TextUtils.isEmpty(mPol.getText().toString()) && TextUtils.isEmpty(nazPol)) {
            checkPol();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //save into
        super.onSaveInstanceState(savedInstanceState);
        // The serial number and quantity are written here and read back in onCreate; the item code
        // is not stored in the bundle.
        savedInstanceState.putInt("nDokl", nDokl);
        savedInstanceState.putInt("nOrg", nOrg);
        savedInstanceState.putString("VyrCisl", mVyrCisl.getText().toString());
        savedInstanceState.putString("Mno", mMno.getText().toString());
    }

    /**
     * kontrola - invalid fields
     */
    private void checkPol() {
        // Reset errors.
        mPol.setError(null);
        // An empty code gets the required error. Otherwise the service lookup runs only while a
        // label is still empty, so an already resolved code does not cause a second call when
        // focus leaves the field again.
        String idePolBC = mPol.getText().toString();
        // Check for a non-empty item code.
        if (TextUtils.isEmpty(idePolBC)) {
            mPol.setError(getString(R.string.error_field_required));
        }
        else {
            String nazPol = mNazPol.getText().toString();
            String idePol = mIdePol.getText().toString();
            if (TextUtils.isEmpty(nazPol) || TextUtils.isEmpty(idePol)) {
                //get Polozka data from PC
                findPol();
            }
        }
    }

    private void checkMno() {
        // Reset errors.
        mMno.setError(null);
        // Only emptiness is rejected here. A non-numeric value such as "abc" passes and later
        // makes Double.parseDouble in kontrola throw, which the catch there reports as a toast.
        String strMno = mMno.getText().toString();
        // Check for a valid mno.
        if (TextUtils.isEmpty(strMno)) {
            mMno.setError(getString(R.string.error_field_required));
        }
    }

    /**
     * Clear form.
     */
    private void clearForm() {
        // Reset errors.
        mPol.setText("");
        mNazPol.setText("");
        mIdePol.setText("");
        mMno.setText("");
        mVyrCisl.setText("");
        // Moving focus here makes the previously focused field run its empty-check on the now
        // blank text; the errors are cleared only after this step so that those required errors do
        // not stay on screen.
        mPol.requestFocus();
        mPol.setError(null);
        mMno.setError(null);
        //
        bAddNew = true;
    }

    /**
     * Set data to form
     */
    private void setForm(PolozkaRec rec) {
        // The code is set first because its text watcher blanks the labels; setting the labels
        // afterwards keeps them filled.
        mPol.setText(rec.IdePolBC);
        mNazPol.setText(rec.NazPol);
        mIdePol.setText(rec.IdePol);
        //
        mPolItem = new WsType().getNewPolItem();
        mPolItem.polData.nPol = rec.nPol;
        mPolItem.polData.nPolMJAlt = rec.nPolMJAlt;
        mPolItem.polData.idePol = rec.IdePol;
        mPolItem.polData.idePolBC = rec.IdePolBC;
        mPolItem.polData.nazPol = rec.NazPol;
        //
        bAddNew = false;
    }

    /**
     * validate input box values
     */
    private boolean checkForm() {
        // The item is validated before the quantity, and the first field that has an error gets
        // focus; a non-empty error text is what counts as a failure.
        checkPol();
        if (!TextUtils.isEmpty(mPol.getError())) {
            mPol.requestFocus();
            return false;
        }
        checkMno();
        if (!TextUtils.isEmpty(mMno.getError())) {
            mMno.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Find Polozka.
     */
    private void findPol() {
        // On success the result goes to setByPolItem; on failure only a toast with the result text
        // is shown. The lookup receives nOrg, an empty string and the item code as typed.
        ServiceFindItem.findPol(this, this::setByPolItem, (ServiceResult<WsType.PolItem> result) -> {
                Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
            }, nOrg, "", mPol.getText().toString());
    }

    /**
     * set Polozka by  PolItem.
     */
    private void setByPolItem(ServiceResult<WsType.PolItem> result) {
        // Reset errors.
        mPol.setError(null);

        // A non-OK result puts the service's message on the item field as its error and returns
        // focus there so the code can be corrected.
        if (result.getResultCode() != ServiceResult.OK) {
            mPol.setError(result.getResultString());
            mPol.requestFocus();
        }
        else {
            mPolItem = result.getResultValue();
            //
            if (TextUtils.isEmpty(mMno.getText().toString())) {
                mMno.setText("1");
            }
            mNazPol.setText(mPolItem.polData.nazPol);
            mIdePol.setText(mPolItem.polData.idePol);
            //
            checkMno();
            // Focus moves to the serial number, the next value the check needs.
            mVyrCisl.requestFocus();
        }
    }

    private void scanPol() {
        // 1 and 2 are the values onActivityResult uses to route the scan result to the item code
        // or the serial number.
        runScan(1);
    }

    private void scanVyrCisl() {
        runScan(2);
    }

    protected void runScan(int iAction) {
        // Stored before the scanner starts so the result can be routed when the activity comes
        // back.
        lastScan = iAction;
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The barcode formats come from the stored settings.
        NastaveniRec settingData = new WakscanDb(this).nastaveniRec();
        integrator.setDesiredBarcodeFormats(settingData.barCodeMode);
        integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);

        // The scan runs in the portrait capture activity instead of the library's default one.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);

        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner; those
        // are handed on to the superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
            }
            else {
                String scanAnswer = scanResult.getContents();
                // lastScan is reset to 0 inside each branch, so the second if cannot also run for
                // the same result.
                if (lastScan == 1) {
                    mPol.setText(scanAnswer);
                    // The lookup is started directly because setting the text does not move focus,
                    // so the focus-loss check would not run; the text watcher has already blanked
                    // the labels.
                    findPol();
                    lastScan = 0;
                }
                if (lastScan == 2) {
                    mVyrCisl.setText(scanAnswer);
                    // After the serial number, focus moves to the quantity, the last value the
                    // check needs.
                    mMno.requestFocus();
                    lastScan = 0;
                }
            }
        }
        else {
            // else continue with any other code you need in the method
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void prehled() {
        // Closing this screen returns to the previous one in the back stack.
        finish();
    }

    /**
     * Looks up an item in the local table by barcode and fills the form from the first matching
     * row. If no row matches, the form is only cleared. Any exception is shown as a toast.
     */
    private void findIdePolBC(String idePolBC) {
        WakscanDb db = null;
        PolozkaRec polozkaData = new PolozkaRec();
        try {
            db = new WakscanDb(this);
            db.open();
            boolean bFound = true;
            //
            Cursor cursor = db.getPolozkuForIdePolBC(idePolBC);
            // A freshly queried cursor sits before its first row, so isAfterLast is true only when
            // the query returned no rows.
            bFound = !cursor.isAfterLast();
            if (bFound) {
                cursor.moveToFirst();
                polozkaData.setByCursor(cursor);
            }
            cursor.close();
            db.close();
            // Clearing before setForm wipes the serial number and quantity left from the previous
            // item; bAddNew ends up true when nothing was found and false when an item was found.
            clearForm();
            if (bFound) {
                setForm(polozkaData);
            }
            mVyrCisl.requestFocus();
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Validates the form, finds the item by barcode and serial number, compares the quantity and
     * sets JeOK. It then counts unchecked rows to decide between closing the screen and clearing
     * the form.
     */
    private void kontrola() {
        // Check validity of data
        if (!checkForm()) {
            return;
        }
        WakscanDb db = null;
        PolozkaRec polozkaData = new PolozkaRec();
        try {
            db = new WakscanDb(this);
            db.open();
            boolean bFound = true;
            //
            Cursor cursor = db.getPolozkuForIdePolBCAndIdeVyrCisl(mPol.getText().toString().trim(), mVyrCisl.getText().toString().trim());
            bFound = !cursor.isAfterLast();
            if (bFound) {
                cursor.moveToFirst();
                polozkaData.setByCursor(cursor);
                // updatePolozka rewrites the serial rows from the record, so they are read too
                Cursor vyrCislCursor = db.getVyrCisl(polozkaData._id);
                polozkaData.VyrCisl = polozkaData.getVyrCisl(vyrCislCursor);
                vyrCislCursor.close();
            }
            cursor.close();
            db.close();
            //
            if (!bFound) {
                Toast.makeText(this, "Položka nebyla v dokladu nalezena!", Toast.LENGTH_LONG).show();
                return;
            }
            // An item that is already checked is reported without comparing quantities, and the
            // completion check below still runs.
            if (polozkaData.JeOK == 1) {
                Toast.makeText(this, "Položka je v pořádku. Již byla kontrolována.", Toast.LENGTH_LONG).show();
            }
            else {
                // The entered text must parse as a double and is compared exactly with the
                // document quantity: 2 on the document and "2.0" entered are equal, while "2,5"
                // throws and ends in the catch toast.
                double mno = Double.parseDouble(mMno.getText().toString());
                if (polozkaData.MnoPol != mno) {
                    Toast.makeText(this, "Zadané množství je jiné než na dokladu!", Toast.LENGTH_LONG).show();
                    return;
                }
                polozkaData.JeOK = 1;
                // updatePolozka writes the row and replaces the item's serial rows from
                // polozkaData.VyrCisl, then closes the handle.
                db.updatePolozka(polozkaData._id, polozkaData);
                Toast.makeText(this, "Položka je v pořádku.", Toast.LENGTH_LONG).show();
            }
            //
            db.open();
            Cursor allCursor = db.getPolozky();
            int nPolTotal = allCursor.getCount();
            Cursor noOKCursor = db.getPolozkyNoOK();
            int nPolNoOK = noOKCursor.getCount();
            noOKCursor.close();
            allCursor.close();
            db.close();
            //
            if (nPolTotal > 0 && nPolNoOK == 0) {
                finish();
            }
            else {
                clearForm();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

}
