/*
 * An Android screen for entering one item line, a product code and a quantity, into the local
 * WakscanDb store. A code that is typed or scanned is sent to ServiceFindItem.findPol, and
 * setByPolItem fills in the name, id, unit and price levels. The quantity then drives recalcCena,
 * which writes the line prices into mPolItem. vlozit validates the form with checkForm, then
 * inserts or updates the stored record that has the same barcode code, and smazat deletes it.
 * posledni and findIdePolBC reload a stored record through setForm. All of these share mPolItem,
 * mCenyList, bAddNew and nOrg.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ZakazkaPolActivity extends BaseAppActivity {
	private EditText mPol;
    private TextView mNazPol;
    private TextView mIdePol;
	private TextView mIdeMJ;
	private TextView mLabelIdeMJMain;
	
	private CenyAdapter mCenyAdapter;
	private TextView mCena;
	
	private TextView mLastNazPol;
	private TextView mLastIdePol;
	private TextView mLastMno;
	
    private EditText mMno;
	
	/**
	 * Set to 1 while a product scan is pending; onActivityResult acts only on 1 and then resets it
	 * to 0.
	 */
	private int lastScan = 0;	
	/**
	 * Stays null until a lookup succeeds or setForm builds one from a stored record; vlozit and
	 * smazat refuse to act while it is null, and recalcCena shows no price.
	 */
	private WsType.PolItem mPolItem = null;
	/**
	 * The price levels that recalcCena walks; onCreate hands this same list to CenyAdapter.
	 */
	private ArrayList<WsType.MnoOdb> mCenyList = new ArrayList<>();

	/**
	 * Passed to every lookup; it is restored from saved state, then overwritten from the intent
	 * extras on each resume.
	 */
	private int nOrg;
	
	/**
	 * True after clearForm and false once setForm has loaded a stored record; vlozit refuses a
	 * code that is already stored only while this is true, and otherwise updates that record.
	 */
	private boolean bAddNew = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zakazka_pol);
		Button button;
		
		button = findViewById(R.id.scan_pol_button);
		button.setOnClickListener(v -> {
            scanPol();
        });

		button = findViewById(R.id.vlozit_button);
        button.setOnClickListener(v -> {
            vlozit();
        });

		button = findViewById(R.id.smazat_button);
        button.setOnClickListener(v -> {
            smazat();
        });

		button = findViewById(R.id.prehled_button);
        button.setOnClickListener(v -> {
            prehled();
        });

	 	button = findViewById(R.id.posledni_button);
        button.setOnClickListener(v -> {
            posledni();
        });

        mPol = findViewById(R.id.pol);
        // Leaving the code field validates it and starts a lookup if the name or id is blank.
        mPol.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				checkPol();
			}
		});
        mPol.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the code blanks the name, id and price levels, so checkForm fails
                // until the new code has been looked up.
                mNazPol.setText("");
                mIdePol.setText("");
                clearCeny();
            }

			@Override
			public void afterTextChanged(Editable editable) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
		});
        mNazPol = findViewById(R.id.naz_pol);
        mIdePol = findViewById(R.id.ide_pol);
		mIdeMJ = findViewById(R.id.idemj);
		mLabelIdeMJMain = findViewById(R.id.label_idemjmain);
		mCenyAdapter = new CenyAdapter(this, mCenyList);
		ListView listView = findViewById(R.id.list_ceny);
		listView.setAdapter(mCenyAdapter);
		mCena = findViewById(R.id.cena);
				
        mMno = findViewById(R.id.mno);
        mMno.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				checkMno();
			}
		});
        mMno.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the quantity blanks the shown price until checkMno computes it again.
                mCena.setText("");
            }

			@Override
			public void afterTextChanged(Editable editable) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
		});
        mMno.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
				// Moving focus away makes mMno lose focus, which runs checkMno and so recomputes
				// the price.
				mPol.requestFocus();
				return true;
			}
			return false;
		});

        mLastNazPol = findViewById(R.id.last_naz_pol);
        mLastIdePol = findViewById(R.id.last_ide_pol);
        mLastMno = findViewById(R.id.last_mno);

		mPol.requestFocus();
		
		if (savedInstanceState != null) {
			nOrg = savedInstanceState.getInt("nOrg");
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		NastaveniRec nastaveniRec = new WakscanDb(this).nastaveniRec();
		((TextView) findViewById(R.id.user)).setText(nastaveniRec.UserName);
		
		// The intent extras are read on every resume, but idePolBC loads the stored item only on
		// the first, so that a later resume (back from the scanner) keeps what was entered since.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			nOrg = extras.getInt("nOrg"); 
			String idePolBC = extras.getString("idePolBC");
			if (idePolBC != null) {
				getIntent().removeExtra("idePolBC");
				findIdePolBC(idePolBC);
			}	
		}
		String nazPol = mNazPol.getText().toString();
		// A code without a name, for example one restored with the fields, is looked up again.
		if (!(TextUtils.isEmpty(mPol.getText().toString())) && TextUtils.isEmpty(nazPol)) {
			checkPol();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("nOrg", nOrg);
	}	
	
	/**
	 * Marks an empty code as required; the lookup runs only while the name or id is blank, so an
	 * item already found is not fetched twice.
	 */
	private void checkPol() {
		mPol.setError(null);
		if (TextUtils.isEmpty(mPol.getText().toString())) {
			mPol.setError(getString(R.string.error_field_required));
			return;
		}		
		String nazPol = mNazPol.getText().toString();
		String idePol = mIdePol.getText().toString();
		if (TextUtils.isEmpty(nazPol) || TextUtils.isEmpty(idePol)) {
			findPol();
		}
	}

	/**
	 * A valid number is passed on to recalcCena, for example "2.5" becomes 2.5.
	 */
	private void checkMno() {
		mMno.setError(null);
		String s = mMno.getText().toString();
		if (TextUtils.isEmpty(s)) {
			mMno.setError(getString(R.string.error_field_required));
			return;
		}	
		// Text that is no number, such as a sign alone, marks the field.
		double dMno;
		try {
			dMno = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			mMno.setError("Množství musí být číslo!");
			return;
		}

		recalcCena(dMno);
	}
	
	/**
	 * Example with level A (no minimum, cenPolB 10) and level B (minimum 5, cenPolB 8): quantity 6
	 * matches A (60), then B overwrites it (48); quantity 3 matches only A (30). With prevKoef 2,
	 * 48 becomes 24. With no levels at all, the prices already in polData are kept, such as those
	 * setForm loaded.
	 */
	private void recalcCena(double dMno) {
		if (mPolItem == null) {
			mCena.setText("");
			return;
		}
			
		// the last price level whose minimum quantity is reached wins, a level without one from
		// any quantity; with levels but none reached, the line has no price
		if (!mCenyList.isEmpty()) {
			mPolItem.polData.cenPolB = null;
			mPolItem.polData.cenPolD = null;
		}
		for (int i = 0; i < mCenyList.size(); i++) {
			if (mCenyList.get(i).mnoOdbMjMin == null || mCenyList.get(i).mnoOdbMjMin <= dMno) {
				Double cenPolB = mCenyList.get(i).cenPolB;
				Double cenPolD = mCenyList.get(i).cenPolD;
				
				// A promotional level replaces both prices with its promotional ones, as CenyAdapter
				// shows them.
				if (mCenyList.get(i).akce) {
					cenPolB = mCenyList.get(i).cenPolBAkc;
					cenPolD = mCenyList.get(i).cenPolDAkc;
				}
				if (cenPolB != null) {
					cenPolB = cenPolB * dMno;
					// Rounds to two decimals; the English locale keeps a dot as the separator,
					// which parseDouble needs. The division by prevKoef comes after this rounding,
					// so its result is not rounded.
					cenPolB = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f", cenPolB));
				}
				if (cenPolD != null) {
					cenPolD = cenPolD * dMno;
					cenPolD = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f", cenPolD));
				}
				Double prevKoef = mPolItem.polData.prevKoef;
				// A price missing on the level stays missing.
				if (prevKoef != null && prevKoef != 1.0) {
					if (cenPolB != null) cenPolB = cenPolB / prevKoef;
					if (cenPolD != null) cenPolD = cenPolD / prevKoef;
				}
				mPolItem.polData.cenPolB = cenPolB;
				mPolItem.polData.cenPolD = cenPolD;
			}
		}
		setCena(mPolItem.polData.cenPolB, mPolItem.polData.cenPolD);
	}

	private void setCena(Double cenPolB, Double cenPolD) {
		// A missing price shows as 0.00, so 48.0 and null give "48.00/0.00 s DPH". The decimal
		// separator follows the default locale.
		String sCena = (cenPolB != null ? String.format("%.2f", cenPolB) : "0.00") + "/" + (cenPolD != null ? String.format("%.2f", cenPolD) : "0.00")+ " s DPH";		
		mCena.setText(sCena);
	}
	
	private void clearCeny() {
		mCena.setText("");		
		mCenyAdapter.clear();
	}

	private void clearForm() {
		// Setting the code text also fires its watcher, which clears the price levels.
		mPol.setText("");
		mNazPol.setText("");
		mIdePol.setText("");
		mMno.setText("");
		clearCeny();
		mPol.requestFocus();
		mPol.setError(null);
		mMno.setError(null);

		mLastNazPol.setText("");
		mLastIdePol.setText("");
		mLastMno.setText("");

		// A cleared form counts as a new entry again.
		bAddNew = true;
	}
	
	private void setForm(PolozkaRec polozkaRec) {
		// The code is set first, because its watcher blanks the name and id; they are filled in
		// afterwards.
		mPol.setText(polozkaRec.IdePolBC);
		mNazPol.setText(polozkaRec.NazPol);
		mIdePol.setText(polozkaRec.IdePol);
		
        // The quantity shows at most one decimal, for example 2.0 as "2" and 1.5 as "1.5".
        DecimalFormat df = new DecimalFormat("0.#");
        String sMno = df.format(polozkaRec.MnoPol);
		mMno.setText(sMno);

		mLastNazPol.setText(polozkaRec.NazPol);
		mLastIdePol.setText(polozkaRec.IdePol);
		mLastMno.setText(sMno);

		// The item is rebuilt from the stored record with its saved prices, so the form is usable
		// before the lookup returns.
		mPolItem = new WsType().getNewPolItem();
		mPolItem.polData.nPol = polozkaRec.nPol;
		mPolItem.polData.nPolMJAlt = polozkaRec.nPolMJAlt;
		mPolItem.polData.idePol = polozkaRec.IdePol;
		mPolItem.polData.idePolBC = polozkaRec.IdePolBC;
		mPolItem.polData.nazPol = polozkaRec.NazPol;
		mPolItem.polData.cenPolB = polozkaRec.CenPolB;
		mPolItem.polData.cenPolD = polozkaRec.CenPolD;

		// Here checkPol finds the name and id already set and skips the lookup, and checkMno
		// recomputes the price without levels, which keeps the stored prices; the return value is
		// ignored.
		checkForm();
		
		// Fetches fresh price levels for the loaded code.
		findPol();	
		
		bAddNew = false;
	}
	
	
	/**
	 * Checks the code, name, id and then quantity in that order; the first one that fails gets
	 * focus and the method returns false. A name still blank while a lookup is pending also fails.
	 */
	private boolean checkForm() {
        checkPol();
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
        checkMno();
        if (!TextUtils.isEmpty(mMno.getError())) {
        	mMno.requestFocus();
        	return false;
        }
		return true;
	}
	
	private void findPol() {
		// Success goes to setByPolItem and failure to a toast; the middle argument is passed as an
		// empty string.
		ServiceFindItem.findPol(this, this::setByPolItem, 
				r -> Toast.makeText(ZakazkaPolActivity.this, r.getResultString(), Toast.LENGTH_LONG).show(), 
				nOrg, "", mPol.getText().toString());
	}
	
	private void setByPolItem(ServiceResult<WsType.PolItem> result) {
		mPol.setError(null);
		// A failed lookup or an empty price list only marks the code field and leaves mPolItem as
		// it was.
		if (result.getResultCode() != ServiceResult.OK) {
			mPol.setError(result.getResultString());
			mPol.requestFocus();
		} else {
			WsType.PolItem polItem = result.getResultValue();
			if (polItem.priceList.size() == 0) {
				mPol.setError("Pro zadaný kód neexistuje cena!");
				mPol.requestFocus();
			} else {
				mPolItem = polItem;
				
                mNazPol.setText(mPolItem.polData.nazPol);
                mIdePol.setText(mPolItem.polData.idePol);
				mIdeMJ.setText(mPolItem.polData.ideMJ);
				mLabelIdeMJMain.setText("Ceny za " + mPolItem.polData.ideMJMain);
				
				// mCenyList stays the adapter's list, so that clearCeny empties the levels used
				// for pricing too.
				mCenyAdapter.clear();
				mCenyAdapter.addAll(mPolItem.priceList);
				
				// A quantity already entered is priced straight away with the new levels.
				if (!TextUtils.isEmpty(mMno.getText().toString())) {
					checkMno();
				}
				
				mMno.requestFocus();
			}
		}
	}

	private void scanPol() {
		runScan(1);
	}
			
	/**
	 * Records which field asked for the scan before starting the scanner activity.
	 */
	protected void runScan(int lScan) {
		lastScan  = lScan;
	    IntentIntegrator integrator = new IntentIntegrator(this);

	    // The barcode formats come from the stored settings, as read in onResume.
	    NastaveniRec nastaveniRec = new WakscanDb(this).nastaveniRec();
	    integrator.setDesiredBarcodeFormats(nastaveniRec.barCodeMode);
	    integrator.setPrompt("Zaměřte na štítek nebo zvolte zpět.");
	    integrator.setCameraId(0);  // Use a specific camera of the device
	    integrator.setBeepEnabled(false);
	    integrator.setBarcodeImageEnabled(false);

	    integrator.setOrientationLocked(false);
	    integrator.setCaptureActivity(CaptureActivityPortrait.class);
	    
	    integrator.initiateScan();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // The parse returns null for requests that are not from the scanner, and those go to
	    // super.
	    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanResult != null) {
	    	if (scanResult.getContents() == null) {
	    		Toast.makeText(this, "Skenování bylo zrušeno!", Toast.LENGTH_LONG).show();
	    	} else {
	    		String code = scanResult.getContents();
	    		if (lastScan == 1) {
	    			// This fires the code watcher, clearing the old name and levels before the new
	    			// lookup.
	    			mPol.setText(code);
	    			
	    			findPol();
	    			lastScan = 0;
	    		}
	    	}
	    } else {
	    	super.onActivityResult(requestCode, resultCode, intent);
	    }
	}

	/**
	 * Builds the record from mPolItem, taking the quantity from the field. No stored record with
	 * the same barcode code gives an insert; a match gives an error for a new entry or an update
	 * of that _id when editing. After saving, the form is cleared and the saved line is shown as
	 * the last one.
	 */
	private void vlozit() {
		if (!checkForm()) return;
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
			// Cannot fail here, since checkForm has already passed checkMno.
			polozkaRec.MnoPol = Double.parseDouble(mMno.getText().toString());
			polozkaRec.CenPolB = mPolItem.polData.cenPolB;
			polozkaRec.CenPolD = mPolItem.polData.cenPolD;
			
			String sMno = mMno.getText().toString();
			
			int _id = 0;		
			boolean bFind = false;
			
			WakscanDb db = new WakscanDb(this);
			db.open();
			Cursor polozkaCursor = db.getPolozkuForIdePolBC(polozkaRec.IdePolBC);
			// On an empty cursor isAfterLast is true, so bFind means at least one row was found.
			bFind = !polozkaCursor.isAfterLast();
			PolozkaRec oldPolozkaRec = new PolozkaRec();
			if (bFind) {
				polozkaCursor.moveToFirst();
				oldPolozkaRec.setByCursor(polozkaCursor);
				_id = oldPolozkaRec._id;
			}
			polozkaCursor.close();
			db.close();
			
			if (!bFind) {
				db.insertPolozka(polozkaRec);
								
				clearForm();
				
				mLastNazPol.setText(polozkaRec.NazPol);
				mLastIdePol.setText(polozkaRec.IdePol);
				mLastMno.setText(sMno);
				
			} else {
				if (bAddNew) {
					mPol.setError("Položka již byla vložena!");
					mPol.requestFocus();
					return;
				}
				db.updatePolozka(_id, polozkaRec);

				clearForm();
				
				mLastNazPol.setText(polozkaRec.NazPol);
				mLastIdePol.setText(polozkaRec.IdePol);
				mLastMno.setText(sMno);
			}
		} catch (Exception e) {
			// Any database or parsing exception is shown as a toast and the form is left as it
			// was.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}			
	}

	/**
	 * Deletes the stored record that has the current item's barcode code, if there is one, then
	 * shows the last remaining record through posledni, or an empty form.
	 */
	private void smazat() {
		if (mPolItem == null) {
			Toast.makeText(this, "Položka nebyla nalezena!", Toast.LENGTH_LONG).show();
			return;
		}
		
		PolozkaRec polozkaRec = new PolozkaRec();
		boolean bFind = false;
		try {
			WakscanDb db = new WakscanDb(this);
			db.open();		
			Cursor polozkaCursor = db.getPolozkuForIdePolBC(mPolItem.polData.idePolBC);
			bFind = !polozkaCursor.isAfterLast();
			if (bFind) {
				polozkaCursor.moveToFirst();
				polozkaRec.setByCursor(polozkaCursor);
			}
			polozkaCursor.close();
			db.close();
			if (bFind) {
				db.deletePolozky(polozkaRec._id);
			} 
			posledni();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}			
	}
	
	private void prehled() {
		// Closes this screen and returns to the previous one.
		finish();
	}

	
	/**
	 * clearForm runs first, so a code that is not stored leaves an empty form with bAddNew set to
	 * true.
	 */
	private void findIdePolBC(String idePolBC) {
		PolozkaRec polozkaRec = new PolozkaRec();	
		boolean bFind = false;
		try {
			WakscanDb db = new WakscanDb(this);
			db.open();		
			Cursor polozkaCursor = db.getPolozkuForIdePolBC(idePolBC);
			bFind = !polozkaCursor.isAfterLast();
			if (bFind) {
				polozkaCursor.moveToFirst();
				polozkaRec.setByCursor(polozkaCursor);
			}
			polozkaCursor.close();
			db.close();
			clearForm();
			if (bFind) {
				setForm(polozkaRec);
			}
			mPol.requestFocus();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}	
        
	}
		

	/**
	 * Loads the row that getPolozky returns last into the form for editing, or leaves the form
	 * empty when there are no rows.
	 */
	private void posledni() {
		PolozkaRec polozkaRec = new PolozkaRec();		
		boolean bFind = false;
		try {
			WakscanDb db = new WakscanDb(this);
			db.open();		
			Cursor polozkaCursor = db.getPolozky();
			bFind = !polozkaCursor.isAfterLast();
			if (bFind) {
				polozkaCursor.moveToLast();
				polozkaRec.setByCursor(polozkaCursor);
			}
			polozkaCursor.close();
			db.close();
			clearForm();
			if (bFind) {
				setForm(polozkaRec);
			}
			mPol.requestFocus();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}			
	}
		
}
