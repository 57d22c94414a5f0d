/*
 * Wraps the app's SQLite database: settings (Nastaveni), document items (Polozky) with their
 * serial-number rows (VyrCisl) linked by _polID, and the app-state row (AppState). A single
 * SQLiteDatabase handle is held in db. open() opens it only when it is null and reports whether it
 * was already open, so nastaveniRec, getAppStateRec and the setAppState methods close it only if
 * they opened it themselves. Plain query methods such as getPolozky and getVyrCisl use db as it
 * is, so the caller must call open() first and read the cursors before close().
 */
package cz.belterex.wakscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WakscanDb {

	public static final String COLNAME_ID = "_id";
	
	private static final String DB_NAME = "Wakscan";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
	 */
	private static final int DB_VERSION = 32;	//db version

	private final DbOpenHelper dbOpenHelper;

	/**
	 * Null whenever the database is closed; open() tests this field to decide whether to open.
	 */
	private SQLiteDatabase db = null;

	public WakscanDb(Context context) {
		dbOpenHelper = new DbOpenHelper(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Returns true when the handle was already open. For example, nastaveniRec called while a
	 * caller holds the handle open gets true back and therefore leaves it open.
	 */
	public boolean open() throws SQLException {
        boolean alreadyOpen = db != null;
        if (!alreadyOpen)
		    db = dbOpenHelper.getWritableDatabase();
        return alreadyOpen;
	}

	/**
	 * Can be called repeatedly; db is reset to null so the next open() opens again.
	 */
	public void close() {
		if (db != null)
			db.close();
		db = null;
	}
    
    //Table Nastaveni
    public void insertNastaveni(NastaveniRec settingData) {
        ContentValues values = new ContentValues();
        settingData.setValues(values);
        // The handle is opened and then closed unconditionally, so a caller that had it open finds
        // it closed afterwards.
        open();
        db.insert("Nastaveni", null, values);
        close();
    }

    public void updateNastaveni(long id, NastaveniRec settingData) {
        ContentValues values = new ContentValues();
        settingData.setValues(values);
        open();
        db.update("Nastaveni", values, COLNAME_ID + "=" + id, null);
        close();
    }

    public Cursor getNastaveni() {
        // Uses the current handle; the database must be open.
        return db.query("Nastaveni", null, null, null, null, null, null);
    }

    public NastaveniRec nastaveniRec() {
        NastaveniRec settingData = new NastaveniRec();
        boolean bOpenIn = open();
        Cursor cursor = getNastaveni();
        // Only the first settings row is read; _Empty is cleared only when such a row exists, so
        // an empty table yields a default record with _Empty left as set by NastaveniRec.
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            settingData.setByCursor(cursor);
            settingData._Empty = false;
        }
        //
        cursor.close();
        if (!bOpenIn)
            close();
        return settingData;
    }
    
    //Table Polozka
    public void insertPolozka(PolozkaRec polozkaData) {
        ContentValues values = new ContentValues();
        polozkaData.setPolValues(values);
        open();
        // insert returns -1 when the row cannot be written; updateVyrCisl skips negative ids, so
        // no serial rows are written for a failed insert.
        long _polID = db.insert("Polozky", null, values);
        updateVyrCisl(_polID, polozkaData);
        close();
    }

    public void insertPolozky(WsType.Dokl dokl) {
        // All items and serial rows of the previous document are deleted first. deletePolozky()
        // opened the handle itself and has closed it again, which is why it is opened here.
        deletePolozky();
        open();
        // Each document item becomes one Polozky row followed by its serial rows under the new
        // _id.
        for (int i = 0; i < dokl.items.size(); i++) {
            WsType.DoklItem item = dokl.items.get(i);
            PolozkaRec data = new PolozkaRec();
            data.setByDoklItem(item);
            //polozky

            ContentValues values = new ContentValues();
            data.setPolValues(values);
            long _polID = db.insert("Polozky", null, values);
            updateVyrCisl(_polID, data);
        }
        close();
    }

    public void deletePolozky(long _polID) {
        open();
        // The serial rows are deleted under the same id as the item, and before it.
        final String[] arrPolID = new String[]{String.valueOf(_polID)};
        String selection = "_polID=?";
        db.delete("VyrCisl", selection, arrPolID);
        selection = COLNAME_ID + "=?";
        db.delete("Polozky", selection, arrPolID);
        close();
    }

    public void deletePolozky() {
        boolean bOpenIn = open();
        // Everything in both tables is removed, serial rows first; the handle stays open if the
        // caller had it open.
        db.delete("VyrCisl", null, null);
        db.delete("Polozky", null, null);
        if (!bOpenIn)
            close();
    }

    public void updatePolozka(long _polID, PolozkaRec polozkaData) {
        ContentValues values = new ContentValues();
        polozkaData.setPolValues(values);
        open();
        final String[] arrPolID = new String[]{String.valueOf(_polID)};
        String selection = COLNAME_ID + "=?";
        db.update("Polozky", values, selection, arrPolID);
        // Like insertPolozka, this also rewrites the serial rows and then closes the handle
        // unconditionally.
        updateVyrCisl(_polID, polozkaData);
        close();
    }

    //Table VyrCisl
    private void updateVyrCisl(long _polID, PolozkaRec polozkaData) {
        // Negative ids, such as the -1 from a failed insert, are skipped.
        if (_polID >= 0) {
            final String[] arrPolID = new String[]{String.valueOf(_polID)};
            String selection = "_polID=?";
            // The existing serial rows are deleted and the list is inserted again: an item with 2
            // stored serials and a list of 3 ends with exactly those 3 rows, and a null list
            // leaves it with none.
            db.delete("VyrCisl", selection, arrPolID);
            if (polozkaData.VyrCisl != null) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < polozkaData.VyrCisl.size(); i++) {
                    // A single ContentValues instance is reused for each serial row, so it is
                    // cleared first.
                    values.clear();
                    VyrCislRec rec = polozkaData.VyrCisl.get(i);
                    values.put("IdeVyrCisl", rec.IdeVyrCisl);
                    values.put("MnoPol", rec.MnoPol);
                    values.put("_polID", _polID);
                    db.insert("VyrCisl", null, values);
                }
            }
        }
    }

    public Cursor getPolozkuForIdePolBC(String idePolBC) {
        final String[] arrIdePolBC = new String[]{idePolBC};
        String selection = "IdePolBC=?";
        // Exact match on the barcode column; the database must be open.
        return db.query("Polozky", null, selection, arrIdePolBC, null, null, null);
    }

    public Cursor getPolozkuForIdePolBCAndIdeVyrCisl(String idePolBC, String ideVyrCisl) {
        final String[] arrSelectionArgs = new String[]{idePolBC, ideVyrCisl};
        // Returns only item columns, with one row per serial row that matches, so the same item
        // can appear more than once.
        String querySQL = "SELECT p.* " +
                "FROM Polozky p " +
                "INNER JOIN VyrCisl vc ON p._id=vc._polID " +
                "WHERE p.idePolBC=? AND vc.IdeVyrCisl=?";
        return db.rawQuery(querySQL, arrSelectionArgs);
    }

    public Cursor getPolozky() {
        // Ordered by _id.
        return db.query("Polozky", null, null, null, null, null, COLNAME_ID);
    }

    public Cursor getPolozkyNoOK() {
        // The value is passed as the string "0"; a row whose JeOK is NULL does not match JeOK=?.
        final String[] arrJeOK = new String[]{"0"};
        String selection = "JeOK=?";
        return db.query("Polozky", null, selection, arrJeOK, null, null, COLNAME_ID);
    }

    public Cursor getVyrCisl(long _polID) {
        final String[] arrPolID = new String[]{String.valueOf(_polID)};
        String selection = "_polID=?";
        return db.query("VyrCisl", null, selection, arrPolID, null, null, null);
    }

    /**
     * Reads the item with the lowest _id; _Empty is cleared only when one exists. The handle is
     * always closed on return.
     */
    public PolozkaRec polozkaRec() {
        PolozkaRec polozkaData = new PolozkaRec();
        open();
        Cursor cursor = getPolozky();
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            polozkaData.setByCursor(cursor);
            polozkaData._Empty = false;
        }
        //
        cursor.close();
        close();
        return polozkaData;
    }

    //AppState
    public Cursor getAppState() {
        return db.query("AppState", null, null, null, null, null, COLNAME_ID);
    }

    /**
     * Reads the first AppState row by _id; with an empty table the default AppStateRec is
     * returned.
     */
    public AppStateRec getAppStateRec() {
        boolean bOpenIn = open();
        AppStateRec appState = new AppStateRec();
        Cursor cursor = getAppState();
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            appState.setByCursor(cursor);
        }
        //
        cursor.close();
        if (!bOpenIn)
            close();
        return appState;
    }

    /**
     * When a row exists it is loaded, reset() is applied and only the form type is set; when the
     * table is empty, a new row holding just the form type is inserted. This is the only method
     * here that inserts an AppState row.
     */
    public void setAppStateForm(AppStateRec.FormType formType) {
        AppStateRec appState = new AppStateRec();
        ContentValues values = new ContentValues();
        boolean bOpenIn = open();
        Cursor cursor = getAppState();
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            appState.setByCursor(cursor);
            appState.reset();
            appState.formType = formType;
            appState.setValues(values);
            db.update("AppState", values, COLNAME_ID + "=?",  new String[] {String.valueOf(appState._id)});
        }
        else {
            appState.formType = formType;
            appState.setValues(values);
            db.insert("AppState", null, values);
        }
        //
        cursor.close();
        if (!bOpenIn)
            close();
    }

    public void setAppStateOrg(int nOrg, String ideOrg) {
        boolean bOpenIn = open();
        // The handle is already open at this point, so getAppStateRec leaves it open. The update
        // matches the row by the _id read here, so it changes only an AppState row that already
        // exists.
        AppStateRec appState = getAppStateRec();
        appState.nOrg = nOrg;
        appState.ideOrg = ideOrg;
        ContentValues values = new ContentValues();
        appState.setValues(values);
        db.update("AppState", values, COLNAME_ID + "=?",  new String[] {String.valueOf(appState._id)});
        if (!bOpenIn)
            close();
    }

    public void setAppStateTypDokl(int nTypuDokl) {
        boolean bOpenIn = open();
        // Same read-modify-write as setAppStateOrg, changing only the document type.
        AppStateRec appState = getAppStateRec();
        appState.nTypuDokl = nTypuDokl;
        ContentValues values = new ContentValues();
        appState.setValues(values);
        db.update("AppState", values, COLNAME_ID + "=?",  new String[] {String.valueOf(appState._id)});
        if (!bOpenIn)
            close();
    }

    public void setAppStateKontrola(int nDoklSkl, String ideDoklSkl, int nOrg) {
        boolean bOpenIn = open();
        // Same read-modify-write, storing the document being checked and its organisation.
        AppStateRec appState = getAppStateRec();
        appState.nDoklSkl = nDoklSkl;
        appState.ideDoklSkl = ideDoklSkl;
        appState.nOrg = nOrg;
        ContentValues values = new ContentValues();
        appState.setValues(values);
        db.update("AppState", values, COLNAME_ID + "=?",  new String[] {String.valueOf(appState._id)});
        if (!bOpenIn)
            close();
    }

    // SQLiteOpenHelper Class (Inner)
    private static class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs on the first open of a new database and creates all four tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create Nastaveni
            db.execSQL(NastaveniRec.CREATE_NASTAVENI);
            // Create Polozka
            String createPolozka =
                    "CREATE TABLE Polozky (" +
                    "_id integer primary key autoincrement NOT NULL," +
                    "IdePol varchar(40) NULL," +
                    "IdePolBC varchar(255) NULL," +
                    "NazPol varchar(255) NULL," +
                    "IdeZak varchar(40) NULL," +
                    "MnoPol double NOT NULL," +
                    "CenPolB double NULL," +
                    "CenPolD double NULL," +
                    "nPol integer NOT NULL," +
                    "nPolMJAlt integer NULL," +
                    "JeOK integer NULL," +
                    "nObjDodPol integer NULL," +
                    "IdeObjDod varchar(40) NULL" +
                    ");";
            db.execSQL(createPolozka);
            db.execSQL(VyrCislRec.CREATE_VYRCISL);
            // Create AppState
            String createAppState =
                "CREATE TABLE AppState(" +
                "_id integer primary key autoincrement NOT NULL," +
                "formType integer NOT NULL," +
                "nOrg integer NOT NULL," +
                "IdeOrg varchar(40) NULL," +
                "nTypuDokl integer NOT NULL," +
                "nDoklSkl integer NOT NULL," +
                "IdeDoklSkl varchar(40) NULL" +
                ");";
            db.execSQL(createAppState);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 25 onwards, AppState, VyrCisl and Polozky are rebuilt while Nastaveni
            // is kept, so an upgrade from 31 to 32 keeps the settings and loses only document
            // data. Older databases, for example version 20, have every table dropped and
            // recreated by onCreate, including the settings.
            if (oldVersion >= 25) {
                // Upgrade version >= 25
                db.execSQL("DROP TABLE IF EXISTS AppState");
                db.execSQL(VyrCislRec.DROP_VYRCISL);
                db.execSQL("DROP TABLE IF EXISTS Polozky");
                //
                String createPolozka =
                        "CREATE TABLE Polozky (" +
                                "_id integer primary key autoincrement NOT NULL," +
                                "IdePol varchar(40) NULL," +
                                "IdePolBC varchar(255) NULL," +
                                "NazPol varchar(255) NULL," +
                                "IdeZak varchar(40) NULL," +
                                "MnoPol double NOT NULL," +
                                "CenPolB double NULL," +
                                "CenPolD double NULL," +
                                "nPol integer NOT NULL," +
                                "nPolMJAlt integer NULL," +
                                "JeOK integer NULL," +
                                "nObjDodPol integer NULL," +
                                "IdeObjDod varchar(40) NULL" +
                                ");";
                db.execSQL(createPolozka);
                db.execSQL(VyrCislRec.CREATE_VYRCISL);
                //
                String createAppState =
                    "CREATE TABLE AppState(" +
                            "_id integer primary key autoincrement NOT NULL," +
                            "formType integer NOT NULL," +
                            "nOrg integer NOT NULL," +
                            "IdeOrg varchar(40) NULL," +
                            "nTypuDokl integer NOT NULL," +
                            "nDoklSkl integer NOT NULL," +
                            "IdeDoklSkl varchar(40) NULL" +
                            ");";
                db.execSQL(createAppState);
            }
            else {
                // Old version DROP all tables
                db.execSQL(VyrCislRec.DROP_VYRCISL);
                db.execSQL("DROP TABLE IF EXISTS Polozky");
                db.execSQL("DROP TABLE IF EXISTS Nastaveni");
                db.execSQL("DROP TABLE IF EXISTS AppState");
                // create new tables
                onCreate(db);
            }
        }
    }
}
