/*
 * Carries the outcome of a service call as an int code, a message and a typed value. Codes of zero
 * and above are lookup outcomes (found, not found, several found) and negative codes are failures.
 * One constructor reads the code and message from a JSON reply, two others wrap a thrown exception
 * or a Volley error as GENERIC_ERROR. No constructor fills the value from the reply; it stays null
 * until setResultValue is called.
 */
package cz.belterex.wakscan;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResult<T> {
    private final int resultCode;
    private String resultString;
    private T resultValue;
    public static final int OK = 0;
    public static final int NOT_FOUND = 1;
    public static final int MULTIPLE_FOUND = 2;
    public static final int GENERIC_ERROR = -1;
    public static final int INVALID_RESPONSE = -2;

    public ServiceResult(JSONObject jo) throws JSONException {
        // Two key spellings are accepted, checked in this order, so a reply with both uses
        // resultCode and resultString; a message equal to the text null is replaced by the default
        // message for the code.
        if (!jo.isNull("resultCode")) {
            this.resultCode = jo.getInt("resultCode");
            this.resultString = jo.getString("resultString");
            if (this.resultString.equals("null")) {
                setResultString();
            }
        } else if (!jo.isNull("ResultValue")) {
            this.resultCode = jo.getInt("ResultValue");
            this.resultString = jo.getString("ResultMessage");
            if (this.resultString.equals("null")) {
                setResultString();
            }
        }
        else {
            // Neither code key is present or both are null, so the reply is marked
            // INVALID_RESPONSE with a fixed message.
            this.resultCode = INVALID_RESPONSE;
            this.resultString = "Server vrátil neznámou odpověď.";
            this.resultValue = null;
        }
    }

    public ServiceResult(Exception ex) {
        // getMessage can return null, so this result's message may be null.
        this.resultString = ex.getMessage();
        this.resultCode = GENERIC_ERROR;
        this.resultValue = null;
    }

    public ServiceResult(VolleyError error) {
        // Example: a TimeoutError without a message gives only the timeout text; with message m it
        // gives m, a CRLF, then the timeout text. Other VolleyError kinds keep just the message
        // and CRLF, or an empty string.
        String msg = error.getMessage();
        if (msg != null) {
            msg += "\r\n";
        }
        else {
            msg = "";
        }
        if (error instanceof TimeoutError) {
            msg += "Překročen časový limit!";
        }
        else if (error instanceof NetworkError) {
            msg += "Chyba na síti!";
        }
        else if (error instanceof ServerError) {
            msg += "Chyba serveru!";
        }
        this.resultString = msg;
        this.resultCode = GENERIC_ERROR;
        this.resultValue = null;
    }

    public String getResultString() {
        return resultString;
    }

    public int getResultCode() {
        return resultCode;
    }

    public T getResultValue()
    {
        return resultValue;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public void setResultValue(T resultValue) {
        this.resultValue = resultValue;
    }

    /**
     * Fills the message for NOT_FOUND and MULTIPLE_FOUND; OK and any other code get an empty
     * string.
     */
    private void setResultString() {
        switch (resultCode) {
            case NOT_FOUND:
                this.resultString = "Položka nenalezena!";
                break;
            case MULTIPLE_FOUND:
                this.resultString = "Nalezena více než jedna položka!";
                break;
            default:
                this.resultString = "";
        }
    }
}
