/*
 * Turns server lookups and order submission from ServiceData into pairs of success and error
 * callbacks, and loads the locally stored items for the item list. Each find method and potvrdit
 * create a ServiceData, pass their arguments through and, when its callback returns, route the
 * ServiceResult to onFinish or onError by its result code. fillPol instead reads items and their
 * serial numbers from WakscanDb on a background thread and hands the list, and optionally two
 * counts, to the main thread. Every method is static and no state is kept between calls.
 */
package cz.belterex.wakscan;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class ServiceFindItem {

    /**
     * Unlike the other find methods, any code of OK or above counts as success, so NOT_FOUND (1)
     * and MULTIPLE_FOUND (2) reach onFinish with the whole ServiceResult, and only negative codes
     * such as GENERIC_ERROR (-1) go to onError.
     */
    public static void findPol(Context context, Consumer<ServiceResult<WsType.PolItem>> onFinish, Consumer<ServiceResult<WsType.PolItem>> onError,
                               int nDoklPol, String idePolBC, String barCode) {
        ServiceData service = new ServiceData(context);
        service.getPol(nDoklPol, idePolBC, barCode, polItemServiceResult -> {
            if (polItemServiceResult.getResultCode() >= ServiceResult.OK) {
                onFinish.accept(polItemServiceResult);
            }
            else {
                onError.accept(polItemServiceResult);
            }
        });
    }

    /**
     * Only a code equal to OK delivers the list; NOT_FOUND, MULTIPLE_FOUND and the error codes all
     * go to onError with just the result message.
     */
    public static void findOrg(Context context, Consumer<ArrayList<WsType.OrgItem>> onFinish, Consumer<String> onError, String orgName, String id, String searchMode) {
        ServiceData service = new ServiceData(context);
        service.getOrg(orgName, id, searchMode, listServiceResult -> {
            if (listServiceResult.getResultCode() == ServiceResult.OK) {
                onFinish.accept(listServiceResult.getResultValue());
            }
            else {
                onError.accept(listServiceResult.getResultString());
            }
        });
    }

    /**
     * Passing null for either count callback loads every item; passing both loads only the items
     * from getPolozkyNoOK and also reports counts. All four callbacks run on the main thread, and
     * on success the count callbacks run before onFinish.
     */
    public static void fillPol(Context context, Consumer<ArrayList<PolozkaRec>> onFinish, Consumer<String> onError, Consumer<Integer> onFillCountCompleted, Consumer<Integer> onFillNoOKCompleted) {
            // A new single-thread executor per call, shut down once its one task is given.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                //Background work here
                ArrayList<PolozkaRec> list = new ArrayList<>();
                int nFillCount = 0;
                int nFillNoOKCount = 0;
                String errMsg = "";
                try {
                    // The counting branch needs both callbacks; if only one of them is given, this
                    // branch runs and that callback later receives 0.
                    if (onFillCountCompleted == null || onFillNoOKCompleted == null) {
                        WakscanDb db = new WakscanDb(context);
                        db.open();
                        Cursor polCursor = db.getPolozky();
                        while (polCursor.moveToNext()) {
                            PolozkaRec polozkaRec = new PolozkaRec();
                            polozkaRec.setByCursor(polCursor);
                            // Each item gets its serial numbers from a second cursor keyed by its
                            // _id, closed right after reading so at most one such cursor is open
                            // at a time.
                            Cursor vyrTCursor = db.getVyrCisl(polozkaRec._id);
                            polozkaRec.VyrCisl = polozkaRec.getVyrCisl(vyrTCursor);
                            vyrTCursor.close();
                            list.add(polozkaRec);
                        }
                        polCursor.close();
                        db.close();
                    } else {
                        WakscanDb db = new WakscanDb(context);
                        db.open();
                        Cursor polCursorAll = db.getPolozky();
                        // The total counts every item while only the not-OK ones are loaded: with
                        // 10 items of which 3 are not OK, nFillCount is 10, nFillNoOKCount is 3
                        // and the list holds 3 records.
                        nFillCount = polCursorAll.getCount();
                        Cursor polCursor = db.getPolozkyNoOK();
                        nFillNoOKCount = polCursor.getCount();
                        while (polCursor.moveToNext()) {
                            PolozkaRec polozkaRec = new PolozkaRec();
                            polozkaRec.setByCursor(polCursor);
                            Cursor vyrTCursor = db.getVyrCisl(polozkaRec._id);
                            polozkaRec.VyrCisl = polozkaRec.getVyrCisl(vyrTCursor);
                            vyrTCursor.close();
                            list.add(polozkaRec);
                        }
                        polCursor.close();
                        polCursorAll.close();
                        db.close();
                    }
                } catch (Exception e) {
                    // Any failure ends in onError only; records gathered before the failure are
                    // not passed on.
                    e.printStackTrace();
                    // An exception without a message is reported by its name, never as success.
                    errMsg = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
                }

                //UI work here
                int finalNFillCount = nFillCount;
                // Copies are needed because the counts and the message are reassigned above, and a
                // lambda can only capture effectively final locals.
                int finalNFillNoOKCount = nFillNoOKCount;
                String finalErrMsg = errMsg;
                // Posting through the main-looper handler lets the callbacks touch views; an empty
                // message is the only sign of success.
                handler.post(() -> {
                    if (TextUtils.isEmpty(finalErrMsg)) {
                        if (onFillCountCompleted != null) {
                            onFillCountCompleted.accept(finalNFillCount);
                        }
                        if (onFillNoOKCompleted != null) {
                            onFillNoOKCompleted.accept(finalNFillNoOKCount);
                        }
                        onFinish.accept(list);
                    } else {
                        onError.accept(finalErrMsg);
                    }
                });
            });
            // shutdown stops new tasks but neither cancels nor waits for the queued one, so this
            // method returns at once while the work goes on in the background.
            executor.shutdown();
    }

    /**
     * Loads the document types for the given base type number; only OK delivers the list, any
     * other code gives its message to onError.
     */
    public static void findTypy(Context context, Consumer<ArrayList<WsType.TypyItem>> onFinish, Consumer<String> onError, int nTyp) {
        ServiceData service = new ServiceData(context);
        service.getTypy(nTyp, listServiceResult -> {
            if (listServiceResult.getResultCode() == ServiceResult.OK) {
                onFinish.accept(listServiceResult.getResultValue());
            }
            else {
                onError.accept(listServiceResult.getResultString());
            }
        });
    }

    /**
     * Sends the order; on OK the result value string reaches onFinish, which the caller shows in
     * its confirmation toast.
     */
    public static void potvrdit(Context context, Consumer<String> onFinish, Consumer<String> onError, WsType.OrderData orderData) {
        ServiceData service = new ServiceData(context);
        service.makeOrder(orderData, stringServiceResult -> {
            if (stringServiceResult.getResultCode() == ServiceResult.OK) {
                onFinish.accept(stringServiceResult.getResultValue());
            }
            else {
                onError.accept(stringServiceResult.getResultString());
            }
        });
    }

}
