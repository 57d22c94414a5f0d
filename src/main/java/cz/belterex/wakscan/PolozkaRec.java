/*
 * Holds one item row of the Polozky table in memory and moves it between three sources: a
 * web-service document item, a database cursor row, and ContentValues for writing back.
 * setByCursor and setPolValues map the same twelve data columns in both directions. Serial-number
 * records are read separately through getVyrCisl and kept in VyrCisl. getTotalMno lets list views
 * show the serial-number quantity sum instead of the item's own quantity. CREATE_POLOZKY and
 * DROP_POLOZKY define the table whose column sizes the length constants repeat.
 */
package cz.belterex.wakscan;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PolozkaRec {
    /**
     * Each limit equals the varchar size of the matching column in CREATE_POLOZKY, e.g. IdePol is
     * varchar(40) and NazPol varchar(255).
     */
    public static final int IDE_POL_LEN = 40;
    public static final int IDE_POL_BC_LEN = 255;
    public static final int NAZ_POL_LEN = 255;
    public static final int IDE_ZAK_LEN = 40;
    public static final int IDE_OBJDOD_LEN = 40;

    public Integer _id;
    public String IdePol;
    public String IdePolBC;
    public String NazPol;
    public String IdeZak;
    public Double MnoPol;   // Množství
    public Double CenPolB;
    public Double CenPolD;
    public Integer nPol;
    public Integer nPolMJAlt;
    public Integer JeOK;
    public String IdeObjDod;
    public Integer nObjDodPol;
    public ArrayList<VyrCislRec> VyrCisl;

    public Boolean _Empty = true;

    /**
     * Sets every scalar to an empty string or zero, so setPolValues can write a fresh record
     * without nulls; VyrCisl alone stays null until setByDoklItem or a caller fills it.
     */
    public PolozkaRec() {
        _id = 0;
        IdePol = "";
        IdePolBC = "";
        NazPol = "";
        IdeZak = "";
        MnoPol = 0.0;
        CenPolB = 0.0;
        CenPolD = 0.0;
        nPol = 0;
        nPolMJAlt = 0;
        JeOK = 0;
        IdeObjDod = "";
        nObjDodPol = 0;
        VyrCisl = null;
    }

    /**
     * Copies the twelve data columns into values for an insert or update. _id and VyrCisl are not
     * written here, so on insert the row key comes from the table's autoincrement _id.
     */
    public void setPolValues(ContentValues values) {
        values.put("IdePol", IdePol);
        values.put("IdePolBC", IdePolBC);
        values.put("NazPol", NazPol);
        values.put("IdeZak", IdeZak);
        values.put("MnoPol", MnoPol);
        values.put("CenPolB", CenPolB);
        values.put("CenPolD", CenPolD);
        values.put("nPol", nPol);
        values.put("nPolMJAlt", nPolMJAlt);
        values.put("JeOK", JeOK);
        values.put("nObjDodPol", nObjDodPol);
        values.put("IdeObjDod", IdeObjDod);
    }

    /**
     * Fills the record with exactly one serial-number entry that carries the item's full quantity,
     * so getTotalMno afterwards equals dit.mnoPol. The job, order and price fields are reset to
     * empty or zero.
     */
    public void setByDoklItem(WsType.DoklItem dit) {
        this.IdePol = dit.idePol;
        this.IdePolBC = dit.idePolBC;
        this.NazPol = dit.nazPol;
        this.IdeZak = "";
        this.MnoPol = dit.mnoPol;
        this.CenPolB = this.CenPolD = 0.0;
        this.nPol = dit.nPol;
        this.nPolMJAlt = dit.nPolMJAlt;
        this.JeOK = this.nObjDodPol = 0;
        this.IdeObjDod = "";
        this.VyrCisl = new ArrayList<VyrCislRec>();
        VyrCislRec vrc = new VyrCislRec();
        vrc.IdeVyrCisl = dit.ideVyrCisl;
        vrc.MnoPol = dit.mnoPol;
        this.VyrCisl.add(vrc);
    }

    /**
     * Reads the cursor's current row without moving the cursor. VyrCisl is left as it was, because
     * serial numbers are read by getVyrCisl.
     */
    public void setByCursor(Cursor cursor) {
        _id = PolozkaRec.getID(cursor);
        IdePol = PolozkaRec.getStringByCursor(cursor, "IdePol");
        IdePolBC = PolozkaRec.getStringByCursor(cursor, "IdePolBC");
        NazPol = PolozkaRec.getStringByCursor(cursor, "NazPol");
        IdeZak = PolozkaRec.getStringByCursor(cursor, "IdeZak");
        MnoPol = PolozkaRec.getDoubleByCursor(cursor, "MnoPol");
        CenPolB = PolozkaRec.getDoubleByCursor(cursor, "CenPolB");
        CenPolD = PolozkaRec.getDoubleByCursor(cursor, "CenPolD");
        nPol = PolozkaRec.getIntByCursor(cursor, "nPol");
        nPolMJAlt = PolozkaRec.getIntByCursor(cursor, "nPolMJAlt");
        JeOK = PolozkaRec.getIntByCursor(cursor, "JeOK");
        nObjDodPol = PolozkaRec.getIntByCursor(cursor, "nObjDodPol");
        IdeObjDod = PolozkaRec.getStringByCursor(cursor, "IdeObjDod");
    }

    /**
     * Rewinds the cursor and turns every row into a VyrCislRec, leaving the cursor past its last
     * row; an empty cursor yields an empty list. The list is returned, not stored in VyrCisl.
     */
    public ArrayList<VyrCislRec> getVyrCisl(Cursor cursor) {
        ArrayList<VyrCislRec> arrayReturn = new ArrayList<VyrCislRec>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VyrCislRec rec = new VyrCislRec();
            rec.IdeVyrCisl = PolozkaRec.getStringByCursor(cursor, "IdeVyrCisl");
            rec.MnoPol = PolozkaRec.getDoubleByCursor(cursor, "MnoPol");
            rec._polID = PolozkaRec.getIntByCursor(cursor, "_polID");
            rec._id = PolozkaRec.getIntByCursor(cursor, "_id");
            arrayReturn.add(rec);
            cursor.moveToNext();
        }
        return arrayReturn;
    }

    /**
     * When serial entries exist the result is their quantity sum and the item's own MnoPol is
     * ignored, e.g. entries of 2.0 and 3.5 give 5.5; with an empty list MnoPol is returned.
     */
    public Double getTotalMno() {
        if (this.VyrCisl.size() > 0) {
            // A lambda cannot reassign a local variable, so the running sum is held in an
            // AtomicReference.
            AtomicReference<Double> atomicMno = new AtomicReference<>(0.0);
            VyrCisl.forEach((VyrCislRec e) -> {
                atomicMno.updateAndGet((Double t) -> t + e.MnoPol);
            });
            return atomicMno.get();
        } else
            return this.MnoPol;
    }

    public static int getID(Cursor cursor) {
        return getIntByCursor(cursor, "_id");
    }

    /**
     * Columns are looked up by name, so the cursor's query must include every column these helpers
     * read.
     */
    private static int getIntByCursor(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    private static String getStringByCursor(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static Double getDoubleByCursor(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    /**
     * Besides _id, only MnoPol and nPol are NOT NULL; the constructor's zero defaults keep both
     * filled.
     */
    public static final String CREATE_POLOZKY =
            "CREATE TABLE Polozky ("
                    + "_id integer primary key autoincrement NOT NULL,"
                    + "IdePol varchar(40) NULL,"
                    + "IdePolBC varchar(255) NULL,"
                    + "NazPol varchar(255) NULL,"
                    + "IdeZak varchar(40) NULL,"
                    + "MnoPol double NOT NULL,"
                    + "CenPolB double NULL,"
                    + "CenPolD double NULL,"
                    + "nPol integer NOT NULL,"
                    + "nPolMJAlt integer NULL,"
                    + "JeOK integer NULL,"
                    + "nObjDodPol integer NULL,"
                    + "IdeObjDod varchar(40) NULL);";

    public static final String DROP_POLOZKY =
            "DROP TABLE IF EXISTS Polozky";


}
