/*
 * Searches organizations by name and by the mIco text through ServiceData.getOrg, and lists the
 * matches with OrgAdapter. Tapping a match stores it with setAppStateOrg and starts the activity
 * chosen by orderType, passing ideOrg, nazOrg and nOrg, then finishes this screen. orderType comes
 * from the intent extras on each resume and from the saved state after recreation. A back press
 * opens the same target activity without organization extras.
 */
package cz.belterex.wakscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class OrgDotazActivity extends BaseAppActivity {

    // Target activity after an organization is chosen: 0 order, 1 purchase order, 2 stock document
    long orderType = 0;

    private EditText mNazOrg;
    private EditText mIco;
    private OrgAdapter mOrgAdapter;
    /**
     * Each search replaces this reference, and the adapter is refilled with the same items in the
     * same order, so a clicked position indexes the matching item here.
     */
    private ArrayList<WsType.OrgItem> mOrgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_dotaz);

        Button vyhledatButton = findViewById(R.id.vyhledat_button);
        vyhledatButton.setOnClickListener(v -> vyhledat());

        mIco = findViewById(R.id.ico);
        // Done or Enter in either search field starts the search, just like the button.
        mIco.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                vyhledat();
                return true;
            }
            return false;
        });

        mNazOrg = findViewById(R.id.nazorg);
        mNazOrg.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                vyhledat();
                return true;
            }
            return false;
        });

        mOrgAdapter = new OrgAdapter(this, mOrgList);
        ListView listView = findViewById(R.id.list_org);
        listView.setAdapter(mOrgAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            WsType.OrgItem orgItem = mOrgList.get(position);
            String ideOrg = orgItem.ideOrg;
            String nazOrg = orgItem.nazOrg;
            int nOrg = orgItem.nOrg;

            WakscanDb db = new WakscanDb(this);
            // The choice is stored before navigating, so it is saved even though this screen is
            // finished right after.
            db.setAppStateOrg(orgItem.nOrg, ideOrg);

            // The checks are separate ifs on orderType; only the one that matches starts an
            // activity, and any other value leaves this screen open.
            if (orderType == WsType.OrderType_zakazka) {
                Intent intent = new Intent(OrgDotazActivity.this, ZakazkaActivity.class);
                intent.putExtra("ideOrg", ideOrg);
                intent.putExtra("nazOrg", nazOrg);
                intent.putExtra("nOrg", nOrg);
                startActivity(intent);
                finish();
            }
            if (orderType == WsType.OrderType_objednavka) {
                Intent intent = new Intent(OrgDotazActivity.this, ObjednavkaActivity.class);
                intent.putExtra("ideOrg", ideOrg);
                intent.putExtra("nazOrg", nazOrg);
                intent.putExtra("nOrg", nOrg);
                startActivity(intent);
                finish();
            }
            if (orderType == WsType.OrderType_skldoklad) {
                Intent intent = new Intent(OrgDotazActivity.this, SkldokladActivity.class);
                intent.putExtra("ideOrg", ideOrg);
                intent.putExtra("nazOrg", nazOrg);
                intent.putExtra("nOrg", nOrg);
                startActivity(intent);
                finish();
            }

        });

        // Restored after recreation; onResume overwrites it when extras are present, and getInt
        // gives 0 if the key is missing.
        if (savedInstanceState != null) {
            orderType = savedInstanceState.getLong("orderType", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WakscanDb db = new WakscanDb(this);
        NastaveniRec nastaveniRec = db.nastaveniRec();
        TextView textView = findViewById(R.id.user);
        textView.setText(nastaveniRec.UserName);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderType = extras.getInt("orderType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("orderType", orderType);
    }

    /**
     * Handles back here instead of through the superclass, opening the target activity for the
     * current orderType without organization extras and closing this screen.
     */
    @Override
    public void onBackPressed() {
        if (orderType == WsType.OrderType_zakazka) {
            Intent intent = new Intent(OrgDotazActivity.this, ZakazkaActivity.class);
            startActivity(intent);
            finish();
        }
        if (orderType == WsType.OrderType_objednavka) {
            Intent intent = new Intent(OrgDotazActivity.this, ObjednavkaActivity.class);
            startActivity(intent);
            finish();
        }
        if (orderType == WsType.OrderType_skldoklad) {
            Intent intent = new Intent(OrgDotazActivity.this, SkldokladActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the name and mIco text with an empty first argument. An OK result replaces the list
     * and refreshes the adapter; a failure shows the message and keeps the previous results.
     */
    private void vyhledat() {
        String nazorg = mNazOrg.getText().toString();
        String ico = mIco.getText().toString();
        ServiceData serviceData = new ServiceData(this);
        serviceData.getOrg("", nazorg, ico,
                result -> {
                    if (result.getResultCode() == ServiceResult.OK) {
                        mOrgList = result.getResultValue();
                        mOrgAdapter.clear();
                        mOrgAdapter.addAll(mOrgList);
                    } else {
                        Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

}
