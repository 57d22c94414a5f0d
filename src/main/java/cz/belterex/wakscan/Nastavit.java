/*
 * Edits the app's stored settings: the form API text and a chosen warehouse. On each resume,
 * getNastaveni reads the settings row on a worker thread. Back on the main thread it fills
 * recNastaveni, id and emptyNastaveni, then calls getSklady, whose callback fills the warehouse
 * spinner and preselects the stored warehouse. The save button first checks the text. ulozitZmeny
 * then runs on a worker thread, copies both fields into recNastaveni and inserts or updates the
 * row, after which the screen finishes. onStop uses isUlozeno to report whether a save happened.
 */
package cz.belterex.wakscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Nastavit extends Activity {

    /**
     * Row key read from the "_id" column; ulozitZmeny uses it for the update when a row exists,
     * and it stays 0 otherwise.
     */
    private long id;
    private NastaveniRec recNastaveni;
    /**
     * True when no settings row was found, which makes ulozitZmeny insert a new row instead of
     * updating row id.
     */
    private boolean emptyNastaveni;
    /**
     * Set only by ulozitZmeny after the insert or update; onStop reads it to choose its message.
     */
    private boolean isUlozeno;
    /**
     * Warehouses from the last successful service call, in the same order as the spinner items, so
     * a spinner position indexes straight into this list.
     */
    ArrayList<WsType.SkladyItem> skladyList;

    private EditText formApi;
    private Spinner ideSkladu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastavit);

        isUlozeno = false;
        emptyNastaveni = true;
        id = 0;
        recNastaveni = new NastaveniRec();

        formApi = findViewById(R.id.valueFormApi);
        // The field becomes focusable on the first touch; returning false leaves the touch to the
        // EditText itself, so the caret and keyboard still work.
        formApi.setOnTouchListener((view, motionEvent) -> {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            return false;
        });

        final Button  ulozitButton = findViewById(R.id.ulozit);
        ulozitButton.setOnClickListener(ulozitNastaveniButtonClicked);

        ideSkladu = findViewById(R.id.valueIdeSkladu);
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also resets the field text to the stored value, so any edits
        // not yet saved are replaced.
        getNastaveni();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isUlozeno)
            Toast.makeText(this, "Nastavení nebylo uloženo!", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Nastavení bylo uloženo!", Toast.LENGTH_LONG).show();
    }

    private void getNastaveni() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            WakscanDb wakscanDb = new WakscanDb(this);
            wakscanDb.open();
            final Cursor cursor = wakscanDb.getNastaveni();
            handler.post(() -> {
                //UI Thread work here
                if (cursor.isAfterLast()) {
                    // A freshly returned cursor sits before its first row, so this branch runs
                    // only when the query returned no rows.
                    recNastaveni = new NastaveniRec();
                    emptyNastaveni = true;
                    id = 0;
                } else {
                    cursor.moveToFirst();
                    recNastaveni.setByCursor(cursor);
                    emptyNastaveni = false;
                    int columnIndex = cursor.getColumnIndex("_id");
                    id = cursor.getInt(columnIndex);
                }
                cursor.close();
                wakscanDb.close();
                // The warehouse list is requested only now because onGetSklady compares against
                // recNastaveni.IdeSkladu to preselect the stored warehouse.
                getSklady();
                formApi.setText(recNastaveni.FormApi);
            });
        });
        // The task above still runs; the executor's thread ends after it.
        executor.shutdown();
    }

    private void getSklady() {
        ServiceData svc = new ServiceData(this);
        svc.getSklady(this::onGetSklady);
    }

    private void onGetSklady(ServiceResult<ArrayList<WsType.SkladyItem>> skResult) {
        if (skResult.getResultCode() == ServiceResult.OK) {
            skladyList = skResult.getResultValue();
            List<String> s = new ArrayList<>();
            int selectIdx = -1;
            int i = 0;
            // Builds the spinner labels and remembers the last index whose ideSkladu equals the
            // stored one, e.g. stored "B" with the list A, B, C gives selectIdx 1. With no match
            // selectIdx stays -1 and the spinner keeps its default first entry.
            while (i < skladyList.size()) {
                if (recNastaveni.IdeSkladu.contentEquals(skladyList.get(i).ideSkladu))
                    selectIdx = i;
                s.add(skladyList.get(i).ideSkladu);
                i++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, s);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ideSkladu.setAdapter(adapter);
            if (selectIdx > -1)
                ideSkladu.setSelection(selectIdx);
        } else {
            Toast.makeText(this, skResult.getResultString(), Toast.LENGTH_LONG).show();
        }
    }

    private void ulozitNastaveni() {
        // Empty text and text longer than NastaveniRec.COL_FORMAPI_LEN each stop the save with a
        // dialog; only a length from 1 up to COL_FORMAPI_LEN reaches the worker thread.
        if (formApi.getText().length() == 0) {
            formApi.requestFocus();

            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setTitle(R.string.valid_title_musi_byt);
            alert_box.setMessage(R.string.valid_msg_form_uri);
            alert_box.setPositiveButton(R.string.ok_button, null);
            alert_box.show();
        } else if (formApi.getText().length() > NastaveniRec.COL_FORMAPI_LEN) {
            formApi.requestFocus();

            Resources res = getResources();
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setTitle(R.string.valid_title_musi_byt);
            alert_box.setMessage(String.format(res.getString(R.string.valid_msg_form_uri_len), NastaveniRec.COL_FORMAPI_LEN));
            alert_box.setPositiveButton(R.string.ok_button, null);
            alert_box.show();
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                //Background work here
                ulozitZmeny();
                // finish is posted back to the main thread, so the screen closes only after the
                // database write has returned.
                handler.post(() -> {
                    //UI Thread work here
                    finish();
                });
            });
            executor.shutdown();
        }
    }

    private void ulozitZmeny() {
        WakscanDb wakscanDb = new WakscanDb(this);

        recNastaveni.FormApi = formApi.getText().toString();
        int idx = ideSkladu.getSelectedItemPosition();
        // No valid position means the spinner has no items, for example when the warehouse call
        // failed. In that case the warehouse fields are cleared instead of indexing into
        // skladyList.
        if (idx == AdapterView.INVALID_POSITION) {
            recNastaveni.nSkladu = 0;
            recNastaveni.IdeSkladu = "";
            recNastaveni.NazSkladu = "";
        } else {
            recNastaveni.nSkladu = skladyList.get(idx).nSkladu;
            recNastaveni.IdeSkladu = skladyList.get(idx).ideSkladu;
            recNastaveni.NazSkladu = skladyList.get(idx).nazSkladu;
        }

        if (emptyNastaveni) {
            wakscanDb.insertNastaveni(recNastaveni);
        } else {
            wakscanDb.updateNastaveni(id, recNastaveni);
        }
        isUlozeno = true;
    }

    View.OnClickListener ulozitNastaveniButtonClicked = view -> ulozitNastaveni();

}
