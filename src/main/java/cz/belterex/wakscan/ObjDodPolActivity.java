/*
 * Shows the lines that getObjDodPol returns for the organisation, item and IdeZak passed in the
 * intent extras, and lets the user pick one. Tapping a row hands nObjDodPol, ideObjDod, ideZak and
 * mnoRoz back to the caller through setResult, with SkldokladPolActivity.rqCode_GetObjDodPol as
 * the result code, and closes the screen.
 */
package cz.belterex.wakscan;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ObjDodPolActivity extends BaseAppActivity {
    private ObjDodPolAdapter mObjDodPolAdapter;
    private ArrayList<WsType.ObjDodPolItem> mObjDodPolList = new ArrayList<>();
    private int mNOrg, mNPol;
    private String mIdeZak;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objdodpol);
        mObjDodPolAdapter = new ObjDodPolAdapter(this, mObjDodPolList);

        final ListView listView = findViewById(R.id.list_objdodpol);
        listView.setAdapter(mObjDodPolAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Indexes mObjDodPolList, which fillObjDodPol fills with the same items in the same
            // order as the adapter, so the tapped position matches.
            WsType.ObjDodPolItem obj = mObjDodPolList.get(position);

            Intent intent = new Intent();
            intent.putExtra("nObjDodPol", obj.nObjDodPol.intValue());
            intent.putExtra("ideObjDod", obj.ideObjDod);
            intent.putExtra("ideZak", obj.ideZak);
            intent.putExtra("mnoRoz", obj.mnoRoz);
            setResult(SkldokladPolActivity.rqCode_GetObjDodPol, intent);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        WakscanDb wakscanDb = new WakscanDb(this);
        NastaveniRec nastaveniRec = wakscanDb.nastaveniRec();
        TextView tv = findViewById(R.id.user);
        tv.setText(nastaveniRec.UserName);

        Bundle bundle = getIntent().getExtras();
        // Without extras the previous values stay, which on first start are 0 and null.
        if (bundle != null) {
            mNOrg = bundle.getInt("nOrg");
            mNPol = bundle.getInt("nPol");
            mIdeZak = bundle.getString("IdeZak");
        }
        fillObjDodPol();
    }

    private void fillObjDodPol() {
        ServiceData svc = new ServiceData(this);
        svc.getObjDodPol(mNOrg, mNPol, mIdeZak, result -> {
            if (result.getResultCode() == ServiceResult.OK) {
                // The field is pointed at the returned list, while the adapter keeps its own
                // backing list and is refilled through clear and addAll in the same order.
                mObjDodPolList = result.getResultValue();
                mObjDodPolAdapter.clear();
                mObjDodPolAdapter.addAll(mObjDodPolList);
            } else {
                Toast.makeText(ObjDodPolActivity.this, result.getResultString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
