/*
 * Maps one row of the AppState SQLite table to public fields and back. CREATE_APPSTATE and
 * DROP_APPSTATE define the schema. setValues copies the fields into ContentValues for an insert or
 * update, and setByCursor fills them from the cursor's current row. The form type is stored as its
 * enum ordinal, so both directions depend on the declaration order of FormType.
 */
package cz.belterex.wakscan;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class AppStateRec {

    static final String TABLE_NAME = "AppState";
    static final String COLNAME_FORMTYPE = "formType";
    static final String COLNAME_NORG = "nOrg";
    static final String COLNAME_IDEORG = "IdeOrg";
    static final String COLNAME_NTYPUDOKL = "nTypuDokl";
    static final String COLNAME_NDOKLSKL = "nDoklSkl";
    static final String COLNAME_IDEDOKLSKL = "IdeDoklSkl";

    /**
     * These lengths appear only in the varchar declarations of the two identifier columns. The
     * fields are not checked against them.
     */
    static final int COL_IDEORG_LEN = 40;
    static final int COL_IDEDOKLSKL_LEN = 40;

    public static final String CREATE_APPSTATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    BaseColumns._ID + " integer primary key autoincrement NOT NULL," +
                    COLNAME_FORMTYPE + " integer NOT NULL," +
                    COLNAME_NORG + " integer NOT NULL," +
                    COLNAME_IDEORG + " varchar(" + COL_IDEORG_LEN + ") NULL," +
                    COLNAME_NTYPUDOKL + " integer NOT NULL," +
                    COLNAME_NDOKLSKL + " integer NOT NULL," +
                    COLNAME_IDEDOKLSKL + " varchar(" + COL_IDEDOKLSKL_LEN + ") NULL" +
                    ");";

    public static final String DROP_APPSTATE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public int _id;
    public FormType formType;
    public int nOrg;
    public String ideOrg;
    public int nTypuDokl;
    public int nDoklSkl;
    public String ideDoklSkl;

    public AppStateRec() {
        _id = 0;
        reset();
    }

    /**
     * Clears everything except _id, so the record keeps its row identity while its form state
     * returns to none.
     */
    public void reset()
    {
        formType = FormType.none;
        nOrg = 0;
        ideOrg = null;
        nTypuDokl = 0;
        nDoklSkl = 0;
        ideDoklSkl = null;
    }

    public void setValues(ContentValues values)
    {
        // Stored as an ordinal: with the order below, skldokl is saved as 3.
        int formIdxType = formType.ordinal();

        values.put(BaseColumns._ID, _id);
        values.put(COLNAME_FORMTYPE, formIdxType);
        values.put(COLNAME_NORG, nOrg);
        values.put(COLNAME_IDEORG, ideOrg);
        values.put(COLNAME_NTYPUDOKL, nTypuDokl);
        values.put(COLNAME_NDOKLSKL, nDoklSkl);
        values.put(COLNAME_IDEDOKLSKL, ideDoklSkl);
    }

    public void setByCursor(Cursor cursor)
    {
        _id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

        int formIdxType = cursor.getInt(cursor.getColumnIndex(COLNAME_FORMTYPE));
        // Reverses the ordinal mapping. A stored value outside 0..5 makes the array index throw.
        formType = FormType.values()[formIdxType];

        nOrg = cursor.getInt(cursor.getColumnIndex(COLNAME_NORG));

        ideOrg = cursor.getString(cursor.getColumnIndex(COLNAME_IDEORG));

        nTypuDokl = cursor.getInt(cursor.getColumnIndex(COLNAME_NTYPUDOKL));

        nDoklSkl = cursor.getInt(cursor.getColumnIndex(COLNAME_NDOKLSKL));

        ideDoklSkl = cursor.getString(cursor.getColumnIndex(COLNAME_IDEDOKLSKL));
    }


    /**
     * Adding or reordering constants changes what already stored ordinals mean.
     */
    public enum FormType {
        none,
        zakazka,
        objdod,
        skldokl,
        sklkontrola,
        expedice
    }
}
