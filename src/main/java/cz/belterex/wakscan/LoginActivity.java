/*
 * Drives the login screen: the name field is prefilled from the settings row, a click saves name
 * and password into that row and calls ServiceData.login, and onLogin handles an ok, a fail or any
 * other result. The five task buttons are disabled in onCreate and again at each login attempt,
 * and only an ok result enables them. A task button stores its form type in the app state before
 * starting its form and finishing this activity. After an ok login reopenTask reads that state
 * back and, if it names one of the five forms, starts it with the stored document values and
 * finishes as well.
 */
package cz.belterex.wakscan;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's start: logs the user in against the web service, opens the settings, starts a task,
 * and after login reopens the task left unfinished in the app state.
 */
public class LoginActivity extends BaseAppActivity {

    private EditText mUserName;
    private EditText mPassword;
    /**
     * Held in an array so setTasksEnabled can switch all five at once; the indexes match the
     * listeners set below.
     */
    private View[] mTaskButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserName = findViewById(R.id.user_name);
        mPassword = findViewById(R.id.password);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(view -> attemptLogin());

        // The service address must be set before the first login, so the settings are always open.
        Button nastavitButton = findViewById(R.id.nastavit_button);
        nastavitButton.setOnClickListener(view -> startActivity(new Intent(this, Nastavit.class)));

        mTaskButtons = new View[]{
                findViewById(R.id.zakazka_button),
                findViewById(R.id.objednavka_button),
                findViewById(R.id.skldoklad_button),
                findViewById(R.id.sklkontrola_button),
                findViewById(R.id.expedice_button)};
        mTaskButtons[0].setOnClickListener(view -> startTask(AppStateRec.FormType.zakazka, new Intent(this, ZakazkaActivity.class)));
        mTaskButtons[1].setOnClickListener(view -> startTask(AppStateRec.FormType.objdod, new Intent(this, ObjednavkaActivity.class)));
        mTaskButtons[2].setOnClickListener(view -> startTask(AppStateRec.FormType.skldokl, new Intent(this, SkldokladActivity.class)));
        // Both the stock control and the dispatch task open SklkontrolaActivity; only the formType
        // extra tells them apart.
        mTaskButtons[3].setOnClickListener(view -> startTask(AppStateRec.FormType.sklkontrola, kontrolaIntent(0)));
        mTaskButtons[4].setOnClickListener(view -> startTask(AppStateRec.FormType.expedice, kontrolaIntent(1)));
        setTasksEnabled(false);

        // Only the name is prefilled; the password field starts empty, so each login needs it
        // typed again.
        NastaveniRec nastaveni = new WakscanDb(this).nastaveniRec();
        mUserName.setText(nastaveni.UserName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a name saved while another screen was in front shows in the
        // user label on return.
        NastaveniRec nastaveni = new WakscanDb(this).nastaveniRec();
        TextView userName = findViewById(R.id.user);
        userName.setText(nastaveni.UserName);
    }

    private void setTasksEnabled(boolean enabled) {
        for (View button : mTaskButtons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * The value 0 goes with FormType.sklkontrola and 1 with FormType.expedice, both here and in
     * reopenTask.
     */
    private Intent kontrolaIntent(int formType) {
        Intent intent = new Intent(this, SklkontrolaActivity.class);
        intent.putExtra("formType", formType);
        return intent;
    }

    /**
     * Stores the user name and password into the settings row (inserted when there is none), then
     * asks the service whether they are valid.
     */
    private void attemptLogin() {
        // Old errors are cleared first so a retry does not keep the previous message.
        mUserName.setError(null);
        mPassword.setError(null);
        String userName = mUserName.getText().toString();
        // An empty name returns before anything is written, so the stored row keeps its earlier
        // name; an empty password is not checked.
        if (TextUtils.isEmpty(userName)) {
            mUserName.setError(getString(R.string.error_field_required));
            mUserName.requestFocus();
            return;
        }
        // Locked again while the request runs, so a refused second login leaves the tasks
        // disabled.
        setTasksEnabled(false);

        WakscanDb db = new WakscanDb(this);
        NastaveniRec nastaveni = new NastaveniRec();
        // The value -1 means no settings row was found; an autoincrement id from SQLite starts at
        // 1, so a real id is never negative.
        long id = -1;
        db.open();
        Cursor cursor = db.getNastaveni();
        if (cursor.moveToFirst()) {
            // The whole row is copied so the address and warehouse survive; only name and password
            // are overwritten below.
            nastaveni.setByCursor(cursor);
            id = cursor.getLong(cursor.getColumnIndex(WakscanDb.COLNAME_ID));
        }
        cursor.close();
        db.close();
        nastaveni.UserName = userName;
        nastaveni.UserPsw = mPassword.getText().toString();
        // Choosing between insert and update keeps the table at one row; a new row holds empty
        // defaults apart from the login.
        if (id < 0) {
            db.insertNastaveni(nastaveni);
        } else {
            db.updateNastaveni(id, nastaveni);
        }

        hideKeyboard();
        // The call passes only the context and the onLogin callback, no user name or password, and
        // it runs after the row has been written.
        new ServiceData(this).login(this::onLogin);
    }

    private void onLogin(ServiceResult<ServiceData.LoginResult> result) {
        if (result.getResultValue() == ServiceData.LoginResult.ok) {
            ((TextView) findViewById(R.id.user)).setText(mUserName.getText());
            setTasksEnabled(true);
            reopenTask();
        } else if (result.getResultValue() == ServiceData.LoginResult.fail) {
            // A refused login marks the password field and leaves the tasks disabled.
            mPassword.setError(getString(R.string.msg_login_fail));
            Toast.makeText(this, R.string.msg_login_fail, Toast.LENGTH_LONG).show();
        } else {
            // Any result other than ok or fail shows the result text as it is; a stopped service
            // gives the network error text checked in LoginActivityTest.
            Toast.makeText(this, result.getResultString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the form recorded in the app state with the values the forms read from their extras.
     */
    private void reopenTask() {
        // The app state is stored in the database, so an unfinished form outlives this activity;
        // any form type outside the five cases returns without navigating.
        AppStateRec appState = new WakscanDb(this).getAppStateRec();
        Intent intent;
        switch (appState.formType) {
            case zakazka:
                intent = new Intent(this, ZakazkaActivity.class);
                break;
            case objdod:
                intent = new Intent(this, ObjednavkaActivity.class);
                break;
            case skldokl:
                intent = new Intent(this, SkldokladActivity.class);
                break;
            case sklkontrola:
                intent = kontrolaIntent(0);
                break;
            case expedice:
                intent = kontrolaIntent(1);
                break;
            default:
                return;
        }
        // The same five extras are put whichever form is opened.
        intent.putExtra("ideOrg", appState.ideOrg);
        intent.putExtra("nOrg", appState.nOrg);
        intent.putExtra("nTypuDokl", appState.nTypuDokl);
        intent.putExtra("ideDoklSkl", appState.ideDoklSkl);
        intent.putExtra("nDoklSkl", appState.nDoklSkl);
        startActivity(intent);
        // Finishing takes the login screen off the back stack, so Back from the reopened form does
        // not return here.
        finish();
    }

    private void startTask(AppStateRec.FormType formType, Intent intent) {
        WakscanDb db = new WakscanDb(this);
        // The form type is stored before the start, so reopenTask can bring this form back after
        // the next login.
        db.setAppStateForm(formType);
        startActivity(intent);
        finish();
    }
}
