/*
 * Gives the app's activities shared helpers for the soft keyboard, organisation-code input, Enter
 * or Next handling on text fields, a yes/no dialog and focus toggling. setIdeOrg links a code
 * field to its name label: typing clears the label, and Next or Enter runs checkOrg. checkOrg
 * requires a non-empty code and calls findNazOrg only when the label is still empty. wasChanged is
 * neither read nor set here.
 */
package cz.belterex.wakscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.Consumer;

public class BaseAppActivity extends AppCompatActivity {

    protected boolean wasChanged = false;

    /**
     * Uses the focused view's window token. With no focused view, the keyboard is left as it is.
     */
    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Empty in this class. checkOrg calls it when a code has no name in the label yet.
     */
    protected void findNazOrg()
    {
    }

    protected void checkOrg(EditText ideOrg, TextView nazOrg) {

        // Reset errors.
        ideOrg.setError(null);

        String strIdeOrg = ideOrg.getText().toString();

        if (TextUtils.isEmpty(strIdeOrg)) {
            ideOrg.setError(getString(R.string.error_field_required));
            return;
        }

        String strNazOrg = nazOrg.getText().toString();

        // A filled label means the name for the current code is already known, because any edit of
        // the code clears it.
        if (!strNazOrg.isEmpty())
            return;

        findNazOrg();
    }

    protected void setIdeOrg(EditText ideOrg, TextView nazOrg) {

        ideOrg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the name on every edit makes checkOrg look the name up again for the
                // new code.
                nazOrg.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        ideOrg.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {
                checkOrg(ideOrg, nazOrg);
                hideKeyboard();
                return true;
            }
            return false;
        });

        ideOrg.requestFocus();
    }

    protected void setInputActionListener(TextView textView, Consumer<String> lambda)
    {
        textView.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL)  {
                // A hardware Enter arrives as a key event for both down and up. Acting only on
                // ACTION_UP runs the consumer once per press, while the down event is still
                // consumed.
                if (keyEvent != null) {
                    int action = keyEvent.getAction();
                    int key = keyEvent.getKeyCode();

                    if ((action==KeyEvent.ACTION_UP) && (key==KeyEvent.KEYCODE_ENTER))  {
                        String kod = String.valueOf(textView.getText());
                        lambda.accept(kod);
                    }
                }
                else
                {
                    // With no key event, the action came from the soft keyboard, so the text is
                    // passed on directly.
                    String kod = String.valueOf(textView.getText());
                    lambda.accept(kod);
                }
                return true;
            }
            return false;
        });

    }

    protected void confirmDialog(String title, String message, Runnable onYes, Runnable onNo)
    {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
        builderAlert.setTitle(title);
        builderAlert.setMessage(message);
        // onYes must not be null. onNo may be null, and then the negative button only closes the
        // dialog.
        builderAlert.setPositiveButton("Ano", (dialog, id) -> onYes.run());
        builderAlert.setNegativeButton("Ne", (dialog, id) -> {
            if (onNo != null) onNo.run();
        });

        AlertDialog alert = builderAlert.create();
        alert.show();
    }

    protected void setFocusable(View view, boolean flag)
    {
        view.setFocusable(flag);
        // Touch-mode focus is turned on only when enabling, so the view can then take focus from a
        // touch as well as from keys.
        if (flag) view.setFocusableInTouchMode(true);
    }
}
