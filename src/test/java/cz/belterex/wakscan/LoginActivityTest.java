package cz.belterex.wakscan;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void opensWithFieldsAndButtons() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.user_name));
        assertFalse(((Button) activity.findViewById(R.id.zakazka_button)).isEnabled());
    }
}
