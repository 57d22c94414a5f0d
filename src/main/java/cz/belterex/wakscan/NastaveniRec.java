package cz.belterex.wakscan;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;

/**
 * Row of the Nastaveni table: the service address, the user's login and the warehouse picked on
 * the Nastavit screen. The table holds one row.
 */
public class NastaveniRec {

    static final String TABLE_NAME = "Nastaveni";
    /**
     * Length of the FormApi column; Nastavit refuses a longer address.
     */
    static final int COL_FORMAPI_LEN = 240;
    /**
     * This one length applies to both UserName and UserPsw.
     */
    static final int COL_USER_LEN = 40;
    static final int COL_IDESKLADU_LEN = 40;
    static final int COL_NAZSKLADU_LEN = 255;

    /**
     * Apart from _id, nSkladu is the only NOT NULL column. Its field default of 0 lets a fresh
     * record be inserted before any warehouse is picked.
     */
    public static final String CREATE_NASTAVENI =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    BaseColumns._ID + " integer primary key autoincrement NOT NULL," +
                    "FormApi varchar(" + COL_FORMAPI_LEN + ") NULL," +
                    "UserName varchar(" + COL_USER_LEN + ") NULL," +
                    "UserPsw varchar(" + COL_USER_LEN + ") NULL," +
                    "nSkladu integer NOT NULL," +
                    "IdeSkladu varchar(" + COL_IDESKLADU_LEN + ") NULL," +
                    "NazSkladu varchar(" + COL_NAZSKLADU_LEN + ") NULL" +
                    ");";

    /**
     * Text fields default to "" rather than null, matching what setByCursor produces for NULL
     * columns.
     */
    public String FormApi = "";
    public String UserName = "";
    public String UserPsw = "";
    public int nSkladu = 0;
    public String IdeSkladu = "";
    public String NazSkladu = "";

    /**
     * Barcode formats handed to IntentIntegrator.setDesiredBarcodeFormats; all code types.
     */
    public Collection<String> barCodeMode = IntentIntegrator.ALL_CODE_TYPES;

    /**
     * True until the record is read from the table.
     */
    public Boolean _Empty = true;

    /**
     * Puts every column except _id, so the same values serve insert and update.
     */
    public void setValues(ContentValues values) {
        values.put("FormApi", FormApi);
        values.put("UserName", UserName);
        values.put("UserPsw", UserPsw);
        values.put("nSkladu", nSkladu);
        values.put("IdeSkladu", IdeSkladu);
        values.put("NazSkladu", NazSkladu);
    }

    /**
     * NULL text columns read as "", so callers can compare the strings directly.
     */
    public void setByCursor(Cursor cursor) {
        FormApi = getString(cursor, "FormApi");
        UserName = getString(cursor, "UserName");
        UserPsw = getString(cursor, "UserPsw");
        // nSkladu is NOT NULL, so it needs no null mapping.
        nSkladu = cursor.getInt(cursor.getColumnIndex("nSkladu"));
        IdeSkladu = getString(cursor, "IdeSkladu");
        NazSkladu = getString(cursor, "NazSkladu");
    }

    /**
     * The cursor must contain the named column; getColumnIndex returns -1 for a missing one.
     */
    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value != null ? value : "";
    }
}
