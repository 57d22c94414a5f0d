/*
 * Holds one serial-number row of a document item, with its owning item's _polID and its quantity,
 * plus the SQL that creates and drops the VyrCisl table.
 */
package cz.belterex.wakscan;

/**
 * Vyr Cisl record
 */
public class VyrCislRec {
    public int _id = 0;
    public int _polID = 0;
    /**
     * Used as the varchar length in the table definition below.
     */
    public static final int IDE_VYR_CISL_LEN = 40;
    public String IdeVyrCisl = "";
    public Double MnoPol = 0.0;

    public static final String CREATE_VYRCISL =
            "CREATE TABLE VyrCisl (" +
                    "_id integer primary key autoincrement NOT NULL," +
                    "_polID integer NOT NULL," +
                    "IdeVyrCisl varchar(" + Integer.toString(IDE_VYR_CISL_LEN) + ") NOT NULL," +
                    "MnoPol double NOT NULL" +
                    ");";

    public static final String DROP_VYRCISL = "DROP TABLE IF EXISTS VyrCisl";

}
