/*
 * Edits one line of a stock document. The user enters or scans an item barcode, the item is looked
 * up through ServiceFindItem, and a line already stored locally under that barcode takes over the
 * form. The user then adds a quantity, a job code, an optional supplier order line and a list of
 * serial numbers. Saving writes the line to WakscanDb, updating the row found for the barcode or
 * inserting one; deleting removes that row and loads the last stored line. mPolItem holds the item
 * that gets saved, and the inherited wasChanged flag tracks unsaved edits and gates the confirm
 * dialogs. Scans go through the ZXing IntentIntegrator and the order picker through
 * startActivityForResult, and both results arrive in onActivityResult.
 */
package cz.belterex.wakscan;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SkldokladPolActivity extends BaseAppActivity {

    /**
     * Document, stock type and organisation numbers, read from the launching intent's extras on
     * each resume and kept through saved instance state; nOrg goes to the item lookup and the
     * order picker, and nTypuKmen decides whether the order controls show.
     */
    private int nTypuDokl;
    private int nTypuKmen;
    private int nOrg;
    private EditText mPol;
    private TextView mNazPol;
    private TextView mIdePol;
    private EditText mMno;
    private TextView mIdeMJ;
    private EditText mZak;
    private EditText mVyrCisl;

    /**
     * Serial numbers of the current line, each with its own quantity; the list backs the spinner
     * adapter, so each change to it is followed by notifyDataSetChanged.
     */
    final ArrayList<VyrCislRec> mVyrCislList = new ArrayList<>();
    VyrCislAdapter mVyrCislAdapter;
    Spinner mVyrCislListView;
    /**
     * Position in mVyrCislList that quantity edits and deletion act on; -1 means none.
     */
    int mLastVyrCislIndex = -1;
    /**
     * These two flags filter spinner selection events: wasVyrCislAdded swallows the event raised
     * by adding an entry, and wasVyrCislListEmpty records whether the list was empty before the
     * add; see selectVyrCisl.
     */
    boolean wasVyrCislListEmpty = false;
    boolean wasVyrCislAdded = false;

    /**
     * Request codes passed to runScan and kept in lastScan, so onActivityResult knows which field
     * a scanned code belongs to; onActivityResult also accepts rqCode_GetObjDodPol as the success
     * result code from the order picker.
     */
    static final int rqCode_ScanPol = 2;
    static final int rqCode_ScanZak = 3;
    static final int rqCode_ScanVyrCisl = 4;
    public static final int rqCode_GetObjDodPol = 5;

    /**
     * Labels echoing the line most recently loaded or saved; setForm and vlozit fill them,
     * clearForm blanks them.
     */
    private TextView mLastNazPol;
    private TextView mLastIdePol;
    private TextView mLastMno;
    private TextView mLastIdeZak;
    private TextView mLastIdeObjDod;
    /**
     * Request code of the scan in progress, 0 when none is pending.
     */
    private int lastScan = 0;
    /**
     * Item returned by the lookup or rebuilt from a stored line by setForm; vlozit saves from it
     * rather than from the visible text, and it stays null until one of those happens.
     */
    private WsType.PolItem mPolItem = null;

    private TextView mIdeObjDod;
    /**
     * Internal number of the chosen supplier order line, 0 when none; it is saved with the line
     * next to the order code shown in mIdeObjDod.
     */
    private int mNObjDodPol;

    /**
     * Order picker result, set in onActivityResult and then applied and cleared by
     * setByObjDodPolData on the following onResume.
     */
    private ObjDodPolData objDodPolData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skldoklad_pol);

        // After recreation the three numbers come back from the bundle; onResume overwrites them
        // again while the intent still carries extras.
        if (savedInstanceState != null) {
            nOrg = savedInstanceState.getInt("nOrg");
            nTypuDokl = savedInstanceState.getInt("nTypuDokl");
            nTypuKmen = savedInstanceState.getInt("nTypuKmen");
        }
        objDodPolData = null;

        findViewById(R.id.scan_pol_button).setOnClickListener(view -> scanPol());

        findViewById(R.id.scan_zak_button).setOnClickListener(view -> scanZak());

        findViewById(R.id.obj_button).setOnClickListener(view -> selectObj());

        findViewById(R.id.scan_vyrcisl_button).setOnClickListener(view -> scanVyrCisl());

        findViewById(R.id.vlozit_button).setOnClickListener(view -> vlozit());

        findViewById(R.id.smazat_button).setOnClickListener(view -> smazat());

        findViewById(R.id.prehled_button).setOnClickListener(view -> prehled());

        findViewById(R.id.posledni_button).setOnClickListener(view -> posledni());

        mPol = findViewById(R.id.pol);
        setInputActionListener(mPol, this::checkPol);

        mMno = findViewById(R.id.mno);
        // Confirming a non-empty quantity stores it on the selected serial number and returns
        // focus to the barcode field for the next item.
        setInputActionListener(mMno, text -> {
            if (checkMno(text)) {
                wasChanged = true;
                updateVyrCislMno(text);
                mPol.requestFocus();
            }
        });

        mVyrCisl = findViewById(R.id.vyrcisl);
        // Confirming the serial field adds its text to the list and empties the field.
        setInputActionListener(mVyrCisl, text -> addVyrCisl(text, true));

        mNazPol = findViewById(R.id.naz_pol);
        mIdePol = findViewById(R.id.ide_pol);
        mIdeObjDod = findViewById(R.id.ideobjdod);
        mIdeMJ = findViewById(R.id.idemj);

        mZak = findViewById(R.id.zak);
        // Confirming the job code only marks the form as changed.
        setInputActionListener(mZak, text -> wasChanged = true);

        mLastNazPol = findViewById(R.id.last_naz_pol);
        mLastIdePol = findViewById(R.id.last_ide_pol);
        mLastMno = findViewById(R.id.last_mno);
        mLastIdeZak = findViewById(R.id.last_ide_zak);
        mLastIdeObjDod = findViewById(R.id.last_ide_objdod);

        mVyrCislAdapter = new VyrCislAdapter(SkldokladPolActivity.this, mVyrCislList);

        mVyrCislListView = findViewById(R.id.list_vyrcisl);
        mVyrCislListView.setAdapter(mVyrCislAdapter);
        // Every selection event, including one raised by notifying the adapter after an add, goes
        // through the flag checks in selectVyrCisl.
        mVyrCislListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectVyrCisl(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A long press asks to delete the selected serial number; returning true consumes the
        // press.
        mVyrCislListView.setOnLongClickListener(view -> {
            deleteVyrCisl();
            return true;
        });

        // init
        mPol.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read on each resume, so a changed user name shows when returning to the
        // screen.
        NastaveniRec settings = new WakscanDb(this).nastaveniRec();
        ((TextView) findViewById(R.id.user)).setText(settings.UserName);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are read on every resume, not only at creation.
        if (bundle != null) {
            nOrg = bundle.getInt("nOrg");
            nTypuDokl = bundle.getInt("nTypuDokl");
            nTypuKmen = bundle.getInt("nTypuKmen");
            setBynTypuKmen(nTypuKmen);
            String idePolBC = bundle.getString("idePolBC");
            if (idePolBC != null) {
                // Loaded once, so that a later resume (back from the scanner or the order picker)
                // keeps what was entered since.
                intent.removeExtra("idePolBC");
                // A barcode passed in by the caller opens the line stored under it, and the
                // barcode field is then locked against typing.
                PolozkaRec polozkaRec = findIdePolBC(idePolBC);
                if (polozkaRec != null) {
                    setForm(polozkaRec);
                    setFocusable(mPol, false);
                    // Filling the form from the stored item does not count as a user change.
                    wasChanged = false;
                }
            }

            // onActivityResult runs before onResume, so an order chosen in the picker reaches the
            // form here; the call sits inside the extras check and needs the intent to carry
            // extras.
            setByObjDodPolData();
        }

        String sNazPol = mNazPol.getText().toString();
        String sPol = mPol.getText().toString();
        // An EditText restores its text after recreation while a plain TextView does not by
        // default, so a barcode shown without a name is looked up again.
        if (!TextUtils.isEmpty(sPol) && TextUtils.isEmpty(sNazPol)) {
            checkPol(sPol);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nOrg", nOrg);
        outState.putInt("nTypuDokl", nTypuDokl);
        outState.putInt("nTypuKmen", nTypuKmen);
    }

    /**
     * Shows the order button, the order code and its last-line label only for stock type
     * WsType.nTypuBase_skldokladPri; for other types they are set to GONE and take no space.
     */
    void setBynTypuKmen(int nTypuKmen)
    {
        int visibility;
        if(nTypuKmen == WsType.nTypuBase_skldokladPri) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }
        findViewById(R.id.obj_button).setVisibility(visibility);
        mIdeObjDod.setVisibility(visibility);
        findViewById(R.id.last_label_ide_objdod).setVisibility(visibility);
        mLastIdeObjDod.setVisibility(visibility);
    }

    /**
     * Adds vyrCisl as a new serial number with quantity 1, selects it and returns true. It adds
     * nothing and returns false when the text is empty, equals the barcode in mPol, or is already
     * listed; a duplicate becomes the selected entry instead. For example, with the list [A, B],
     * scanning B sets mLastVyrCislIndex to 1 and returns false. Unless the text was empty,
     * updateInput clears the serial field afterwards.
     */
    private Boolean addVyrCisl(String vyrCisl, boolean updateInput) {
        boolean isValid = !vyrCisl.isEmpty();
        if(isValid) {
            isValid = !String.valueOf(mPol.getText()).equals(vyrCisl);
            if(isValid) {
                wasVyrCislListEmpty = mVyrCislList.isEmpty();
                for (int pos = 0; pos < mVyrCislList.size(); pos++) {
                    // isValid stays true through the loop only when no entry matches, and the loop
                    // stops at the first match.
                    isValid = !mVyrCislList.get(pos).IdeVyrCisl.equals(vyrCisl);
                    if (!isValid) {
                        mLastVyrCislIndex = pos;
                        break;
                    }
                }
            }
            if(isValid) {
                VyrCislRec vyrCislRec = new VyrCislRec();
                vyrCislRec.IdeVyrCisl = vyrCisl;
                vyrCislRec.MnoPol = 1.0;
                mVyrCislList.add(vyrCislRec);
                mLastVyrCislIndex = mVyrCislList.size() - 1;
                // Set before notifying, so the selection event that may follow is ignored in
                // selectVyrCisl instead of overwriting the quantity set below.
                wasVyrCislAdded = true;
                // Zde se spouští OnItemSelectedListener()
                mVyrCislAdapter.notifyDataSetChanged();
                // Pokud by se zablokovala změna fokusu na OnItemSelectedListener
                mVyrCislListView.setSelection(mLastVyrCislIndex, false);
                // A new serial number starts at quantity 1, matching the MnoPol given to its
                // record.
                mMno.setText("1");
                wasChanged = true;
                blinkVyrCisl();
            }

            if (updateInput) {
                mVyrCisl.setText("");
            }
        }
        return isValid;
    }

    /**
     * Handles a selection by loading the chosen entry's quantity into mMno and making that entry
     * the target of later quantity edits. The first event after an add only clears
     * wasVyrCislAdded. While wasVyrCislListEmpty is set, an event only refreshes that flag from
     * the list, so a later selection on a filled list loads its quantity. deleteVyrCisl also calls
     * this directly.
     */
    private void selectVyrCisl(int position) {
        if (!wasVyrCislAdded) {
            if (!wasVyrCislListEmpty) {
                final VyrCislRec vyrCislRec = mVyrCislList.get(position);
                mLastVyrCislIndex = position;
                // Formatted with the shared PolozkySklAdapter.df format used for quantities
                // elsewhere on this screen.
                mMno.setText(PolozkySklAdapter.df.format(vyrCislRec.MnoPol));
                mMno.requestFocus();
                mMno.setError(null);
            } else {
                wasVyrCislListEmpty = mVyrCislList.isEmpty();
            }
        } else {
            wasVyrCislAdded = false;
        }
    }

    /**
     * Stores the quantity text on the selected serial number when the index is in range; for
     * example, 2.5 sets MnoPol to 2.5. Without a valid selection nothing is stored, but the
     * adapter is still refreshed.
     */
    private void updateVyrCislMno(String sMno) {
        if (mLastVyrCislIndex >= 0 && mLastVyrCislIndex < mVyrCislList.size()) {
            final VyrCislRec vyrCislRec = mVyrCislList.get(mLastVyrCislIndex);
            // An empty text gives 0; text that is no number, such as a separator alone, marks the
            // field and changes nothing.
            try {
                vyrCislRec.MnoPol = !TextUtils.isEmpty(sMno) ? Double.parseDouble(sMno) : 0;
            } catch (NumberFormatException e) {
                mMno.setError("Množství musí být číslo!");
            }
        }
        mVyrCislAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation, then removes the selected serial number. Removing the last entry
     * moves the selection to the new last one, or to -1 when the list becomes empty, and blanks
     * the quantity and serial fields. For example, with three entries and index 2 removed, the
     * index becomes 1. With index 0 removed, it stays 0 and now points at the former second entry.
     * Nothing happens outside the valid range, and the method returns true in every case.
     */
    private boolean deleteVyrCisl() {
        if (mLastVyrCislIndex >= 0 && mLastVyrCislIndex < mVyrCislList.size()) {
            confirmDialog("Potvrzení",
                    String.format("Opravdu chcete smazat výrobní číslo '%s' ze seznamu?", mVyrCislList.get(mLastVyrCislIndex).IdeVyrCisl),
                    () -> {
                        mVyrCislList.remove(mLastVyrCislIndex);
                        if (mVyrCislList.size() <= mLastVyrCislIndex) {
                            mLastVyrCislIndex = mVyrCislList.size() - 1;
                            mMno.setText("");
                            mVyrCisl.setText("");
                        }
                        else {
                            // Goes through the same flag checks as a spinner event, so the
                            // quantity loads only when neither flag is set.
                            selectVyrCisl(mLastVyrCislIndex);
                        }
                        mVyrCislAdapter.notifyDataSetChanged();
                        wasChanged = true;
                    }
                    ,  null);
        }
        return true;
    }

    protected void blinkVyrCisl() {
        // The list background fades from this color to transparent over 500 ms, then runs once
        // more because of setRepeatCount(1), so the flash shows twice.
        int colorFrom = Color.parseColor("#D81B60");
        int colorTo = Color.TRANSPARENT;
        ObjectAnimator colorAnimation = ObjectAnimator.ofInt(mVyrCislListView, "backgroundColor", colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setRepeatCount(1);
        colorAnimation.start();
    }

    /**
     * Looks the barcode up only when it is non-empty and the name or item code is still blank, so
     * confirming the field again after a successful lookup sends no new query.
     */
    private void checkPol(String sPol) {
        if (!checkPolEmpty(sPol)) return;

        String sNazPol = mNazPol.getText().toString();
        String sIdePol = mIdePol.getText().toString();
        if (TextUtils.isEmpty(sNazPol) || TextUtils.isEmpty(sIdePol)) {
            findPol(sPol);
        }
    }

    /**
     * Returns whether the barcode is non-empty; any earlier error is cleared first, and an empty
     * value gets the required-field error.
     */
    private boolean checkPolEmpty(String sPol) {
        // Reset errors.
        mPol.setError(null);

        boolean isEmpty = TextUtils.isEmpty(sPol);
        boolean isValid = !isEmpty;

        if (isEmpty) {
            mPol.setError(getString(R.string.error_field_required));
            isValid = false;
        }

        return isValid;
    }

    /**
     * Same rule for the quantity: it checks only that text is present, not that it is a number.
     */
    private boolean checkMno(String sMno) {
        mMno.setError(null);
        boolean result = !TextUtils.isEmpty(sMno);
        if (!result) {
            mMno.setError(getString(R.string.error_field_required));
        }
        return result;
    }

    /**
     * Blanks every field, the serial list, the order number and the last-line labels, and returns
     * focus to the barcode field; mPolItem keeps its value.
     */
    private void clearForm() {
        mPol.setText("");
        mNazPol.setText("");
        mIdePol.setText("");
        mMno.setText("");
        mZak.setText("");
        mVyrCisl.setText("");
        mVyrCislList.clear();
        mVyrCislAdapter.notifyDataSetChanged();
        mIdeObjDod.setText("");
        mNObjDodPol = 0;
        // reset focus
        mPol.requestFocus();
        // reset errors
        mPol.setError(null);
        mMno.setError(null);
        mLastNazPol.setText("");
        mLastIdePol.setText("");
        mLastMno.setText("");
        mLastIdeZak.setText("");
        mLastIdeObjDod.setText("");
    }

    /**
     * Fills the form and the last-line labels from a stored line and rebuilds mPolItem from it, so
     * a later save writes back the same item numbers and prices. The quantity shown is
     * getTotalMno(), and the serial list is replaced with the stored entries.
     */
    private void setForm(PolozkaRec polozkaRec) {
        mPol.setText(polozkaRec.IdePolBC);
        mNazPol.setText(polozkaRec.NazPol);
        mIdePol.setText(polozkaRec.IdePol);
        mZak.setText(polozkaRec.IdeZak);
        mIdeObjDod.setText(polozkaRec.IdeObjDod);
        mNObjDodPol = polozkaRec.nObjDodPol;
        String sMno = PolozkySklAdapter.df.format(polozkaRec.getTotalMno());
        mMno.setText(sMno);
        mLastNazPol.setText(polozkaRec.NazPol);
        mLastIdePol.setText(polozkaRec.IdePol);
        mLastMno.setText(sMno);
        mLastIdeZak.setText(polozkaRec.IdeZak);
        mLastIdeObjDod.setText(polozkaRec.IdeObjDod);
        WsType wsType = new WsType();
        mPolItem = wsType.getNewPolItem();
        mPolItem.polData.nPol = polozkaRec.nPol;
        mPolItem.polData.nPolMJAlt = polozkaRec.nPolMJAlt;
        mPolItem.polData.idePol = polozkaRec.IdePol;
        mPolItem.polData.idePolBC = polozkaRec.IdePolBC;
        mPolItem.polData.nazPol = polozkaRec.NazPol;
        mPolItem.polData.cenPolB = polozkaRec.CenPolB;
        mPolItem.polData.cenPolD = polozkaRec.CenPolD;
        mPolItem.polData.ideZak = polozkaRec.IdeZak;
        mPolItem.polData.ideObjDod = polozkaRec.IdeObjDod;
        mPolItem.polData.nObjDodPol = polozkaRec.nObjDodPol;
        mVyrCislList.clear();
        mVyrCislList.addAll(polozkaRec.VyrCisl);
        mVyrCislAdapter.notifyDataSetChanged();
    }

    /**
     * Validation before saving: the barcode must be present with a name and item code loaded, and
     * the quantity must be non-empty. The first failing field gets focus and false is returned.
     */
    private boolean checkForm() {
        checkPol(mPol.getText().toString());
        // Only an empty barcode sets an error here; a barcode whose lookup has not filled the name
        // fails on the next check.
        if (!TextUtils.isEmpty(mPol.getError())) {
            mPol.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mNazPol.getText())) {
            mPol.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mIdePol.getText())) {
            mPol.requestFocus();
            return false;
        }

        checkMno(mMno.getText().toString());
        if (!TextUtils.isEmpty(mMno.getError())) {
            mMno.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Queries the item by barcode for nOrg; setByPolItem receives the result, and the second
     * callback shows the result text as a toast.
     */
    private void findPol(String idePolBC) {
        ServiceFindItem.findPol(SkldokladPolActivity.this,
                this::setByPolItem,
                resultEx -> Toast.makeText(SkldokladPolActivity.this, resultEx.getResultString(), Toast.LENGTH_LONG).show(),
                nOrg, "", idePolBC);
    }

    /**
     * On an OK result the form is cleared and filled from the line stored under the returned
     * barcode, or, when none is stored, from the returned item. The barcode field is then locked
     * and focus moves to the serial field. Any other result becomes the barcode field's error.
     */
    private void setByPolItem(ServiceResult<WsType.PolItem> resultEx) {
        mPol.setError(null);
        if (resultEx.getResultCode() == ServiceResult.OK) {
            mPolItem = resultEx.getResultValue();
            clearForm();
            // A line already stored under this barcode wins, so scanning an item again reopens its
            // saved quantity and serial numbers rather than starting empty.
            PolozkaRec polozkaRec = findIdePolBC(mPolItem.polData.idePolBC);
            if (polozkaRec != null) {
                setForm(polozkaRec);
            } else {
                mPol.setText(mPolItem.polData.idePolBC);
                mNazPol.setText(mPolItem.polData.nazPol);
                mIdePol.setText(mPolItem.polData.idePol);
                mIdeMJ.setText(mPolItem.polData.ideMJ);
            }
            wasChanged = true;
            mVyrCisl.requestFocus();
            setFocusable(mPol, false);
        } else {
            mPol.setError(resultEx.getResultString());
            mPol.requestFocus();
        }
    }

    private void scanPol() {
        runScan(rqCode_ScanPol);
    }

    private void scanZak() {
        runScan(rqCode_ScanZak);
    }

    private void scanVyrCisl() {
        runScan(rqCode_ScanVyrCisl);
    }


    /**
     * Opens the order picker only when a barcode is present and the lookup gave an item number;
     * the organisation, the item number and the current job code go along. objDodPolData is reset
     * first so an earlier result is not applied again.
     */
    private void selectObj() {
        String sPol = mPol.getText().toString();
        if (checkPolEmpty(sPol) && mPolItem != null && mPolItem.polData.nPol != null) {
            objDodPolData = null;
            Intent intent = new Intent(this, ObjDodPolActivity.class);
            intent.putExtra("nOrg", nOrg);
            intent.putExtra("nPol", mPolItem.polData.nPol);
            intent.putExtra("IdeZak", mZak.getText().toString());
            startActivityForResult(intent, rqCode_GetObjDodPol);
        }
    }

    /**
     * Starts the ZXing scanner in CaptureActivityPortrait with the barcode formats from settings.
     * initiateScan does not take requestCode, so it is kept in lastScan for onActivityResult to
     * route the scanned text.
     */
    protected void runScan(int requestCode) {
        lastScan = requestCode;
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        NastaveniRec nastaveniRec = new WakscanDb(this).nastaveniRec();
        scanIntegrator.setDesiredBarcodeFormats(nastaveniRec.barCodeMode);
        scanIntegrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
        scanIntegrator.setCameraId(0);  // Use a specific camera of the device
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(false);
        scanIntegrator.setOrientationLocked(false); // Allow screen rotation
        scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A pick counts only when data comes back with rqCode_GetObjDodPol as the result code. Any
        // other outcome stores an invalid record, which empties the order fields on the next
        // resume.
        if (requestCode == rqCode_GetObjDodPol) {
            if(intent != null && resultCode == rqCode_GetObjDodPol) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    objDodPolData = new ObjDodPolData(
                            true,
                            extras.getInt("nObjDodPol"),
                            extras.getString("ideObjDod"),
                            extras.getString("ideZak"),
                            extras.getDouble("mnoRoz")
                    );
                }
            }
            else {
                objDodPolData = new ObjDodPolData(false, 0,"", "", 0);
            }
            mVyrCisl.requestFocus();
        }
        else {
            // parseActivityResult returns null for results that are not from the scanner, and
            // those go to the superclass.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                if (scanResult.getContents() == null) {
                    Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
                }
                else {
                    String scanResultString = scanResult.getContents();
                    // Each branch resets lastScan to 0, so at most one of these three checks
                    // matches a scan.
                    if (lastScan == rqCode_ScanPol) {
                        mPol.setText(scanResultString);
                        findPol(scanResultString);
                        lastScan = 0;
                    }
                    if (lastScan == rqCode_ScanZak) {
                        mZak.setText(scanResultString);
                        mVyrCisl.requestFocus();
                        lastScan = 0;
                    }
                    if (lastScan == rqCode_ScanVyrCisl) {
                        mVyrCisl.setText(scanResultString);
                        // With updateInput true, addVyrCisl empties the field again after adding.
                        addVyrCisl(scanResultString, true);
                        mVyrCisl.requestFocus();
                        lastScan = 0;
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Saves the line once checkForm passes. A PolozkaRec is built from mPolItem plus the quantity,
     * job code, order and serial numbers. It updates the row found for its barcode, or is inserted
     * when none is found.
     */
    private void vlozit() {
        if (!checkForm()) return;

        if (mPolItem == null) {
            Toast.makeText(this, "Položka nebyla nalezena!", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PolozkaRec record = new PolozkaRec();
            record.nPol = mPolItem.polData.nPol;
            record.nPolMJAlt = mPolItem.polData.nPolMJAlt;
            record.IdePolBC = mPolItem.polData.idePolBC;
            record.IdePol = mPolItem.polData.idePol;
            record.NazPol = mPolItem.polData.nazPol;
            // Double.parseDouble throws on text that is not a number; the catch below shows the
            // message as a toast and nothing is saved.
            record.MnoPol = Double.parseDouble(mMno.getText().toString());
            record.IdeZak = mZak.getText().toString();
            record.nObjDodPol = mNObjDodPol;
            record.IdeObjDod = mIdeObjDod.getText().toString();
            // The record gets its own copy of the list, since clearForm below empties the form's list.
            record.VyrCisl = new ArrayList<>(mVyrCislList);
            long polId = 0;
            boolean bFound = false;
            WakscanDb dbAdapter = new WakscanDb(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getPolozkuForIdePolBC(record.IdePolBC);
            // The cursor counts as holding a row when it is not positioned after the last one;
            // only the first row's id is used.
            if (!cursor.isAfterLast()) {
                bFound = true;
                cursor.moveToFirst();
                polId = PolozkaRec.getID(cursor);
            }
            cursor.close();
            dbAdapter.close();
            // save data
            if (!bFound) {
                dbAdapter.insertPolozka(record);
            } else {
                dbAdapter.updatePolozka(polId, record);
            }
            // After a save the form is emptied, the barcode field is unlocked for the next item,
            // and the saved line is echoed in the last-line labels with its getTotalMno()
            // quantity.
            clearForm();
            wasChanged = false;
            setFocusable(mPol, true);
            mPol.requestFocus();
            mLastNazPol.setText(record.NazPol);
            mLastIdePol.setText(record.IdePol);
            mLastMno.setText(PolozkySklAdapter.df.format(record.getTotalMno()));
            mLastIdeZak.setText(record.IdeZak);
            mLastIdeObjDod.setText(record.IdeObjDod);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    private void smazat() {
        // Deleting needs an item from the lookup or a loaded line, and then a confirmation.
        if (mPolItem == null) {
            Toast.makeText(this, "Položka nebyla nalezena!", Toast.LENGTH_LONG).show();
            return;
        }

        confirmDialog("Smazání položky dokladu",
                "Opravdu si přejete smazat aktuální položlu skladového dokladu?",
                this::doSmazat
                , null);
    }

    /**
     * Removes the row stored for the current barcode, if there is one, then loads the last stored
     * line. wasChanged is cleared first so posledni does not ask again.
     */
    private void doSmazat() {
        PolozkaRec record = new PolozkaRec();
        try {
            WakscanDb dbAdapter = new WakscanDb(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getPolozkuForIdePolBC(mPolItem.polData.idePolBC);
            boolean bFound = !cursor.isAfterLast();
            if (bFound) {
                cursor.moveToFirst();
                record.setByCursor(cursor);
            }
            cursor.close();
            dbAdapter.close();
            if (bFound) {
                dbAdapter.deletePolozky(record._id);
            }
            wasChanged = false;
            posledni();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the screen, asking first when there are unsaved changes.
     */
    private void prehled() {
        if (wasChanged) {
            confirmDialog("Doklad byl změněn",
                    "Opravdu se vrátit na přehled bez uložení?",
                    this::finish,  null);
        } else {
            finish();
        }
    }

    /**
     * Returns the line stored for a barcode together with its serial numbers. It returns null when
     * none is stored or reading fails; a failure is also shown as a toast.
     */
    private PolozkaRec findIdePolBC(String sIdePolBC) {
        PolozkaRec record = null;
        try {
            WakscanDb dbAdapter = new WakscanDb(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getPolozkuForIdePolBC(sIdePolBC);
            if (!cursor.isAfterLast()) {
                cursor.moveToFirst();
                record = new PolozkaRec();
                record.setByCursor(cursor);
                Cursor vyrCislCursor = dbAdapter.getVyrCisl(record._id);
                record.VyrCisl = record.getVyrCisl(vyrCislCursor);
                vyrCislCursor.close();
            }
            cursor.close();
            dbAdapter.close();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        return record;
    }

    /**
     * Order picker result held between onActivityResult and onResume; isValid false means the pick
     * did not succeed.
     */
    private static class ObjDodPolData {
        public boolean isValid;
        public int nObjDodPol;
        public String ideObjDod;
        public String ideZak;
        public double mnoRoz;

        public ObjDodPolData(boolean isValid, int nObjDodPol, String ideObjDod, String ideZak, double mnoRoz) {
            this.isValid = isValid;
            this.nObjDodPol = nObjDodPol;
            this.ideObjDod = ideObjDod;
            this.ideZak = ideZak;
            this.mnoRoz = mnoRoz;
        }
    }

    /**
     * Applies and consumes the picker result. The order number and code are always set, so an
     * invalid result empties them, while the job code and quantity are set only for a valid pick.
     * The quantity keeps at most two decimals, so 3.0 shows as 3 and 2.5 as 2.5.
     */
    private void setByObjDodPolData() {
        if (objDodPolData != null) {
            mNObjDodPol = objDodPolData.nObjDodPol;
            mIdeObjDod.setText(objDodPolData.ideObjDod);
            if(objDodPolData.isValid) {
                mZak.setText(objDodPolData.ideZak);
                DecimalFormat decFormat = new DecimalFormat("#.##");
                mMno.setText(decFormat.format(objDodPolData.mnoRoz));
            }
            objDodPolData = null;
        }
    }

    /**
     * Loads the last stored line, asking first when unsaved changes would be lost.
     */
    private void posledni() {
        if (wasChanged) {
            confirmDialog("Doklad byl změněn",
                    "Opravdu se vrátit poslední položku bez uložení?",
                    this::doPosledni,  null);
        } else {
            doPosledni();
        }
    }

    /**
     * Takes the last row of getPolozky with its serial numbers. The form is cleared either way and
     * stays empty when nothing is stored.
     */
    private void doPosledni() {
        PolozkaRec current = new PolozkaRec();
        try {
            WakscanDb dbAdapter = new WakscanDb(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getPolozky();
            boolean bFound = !cursor.isAfterLast();
            if (bFound) {
                cursor.moveToLast();
                current.setByCursor(cursor);
                Cursor vyrCislCursor = dbAdapter.getVyrCisl(current._id);
                current.VyrCisl = current.getVyrCisl(vyrCislCursor);
                vyrCislCursor.close();
            }
            cursor.close();
            dbAdapter.close();
            clearForm();
            if (bFound) {
                setForm(current);
            }
            mPol.requestFocus();
            wasChanged = false;
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
}
