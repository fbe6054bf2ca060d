/*
 * Runs T store purchases for the SDK. requestPayment opens the store's payment on the UI thread. A
 * paid purchase becomes a JSON object (sn, productid, txid, receipt), is stored as pending, and is
 * then passed to NativePayment.validatePurchase with market "tstore". Pending purchases are kept
 * as one JSON object, keyed by serial, in a single string of Pati's shared preferences. Add,
 * remove and replay are synchronized on the instance, so their read-modify-write steps never
 * interleave.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.tstore.payment.TstorePayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T store counterpart to IAPGooglePlay and IAPNaver. A paid purchase is kept as pending under its
 * payment serial in the SDK's shared preferences until the server's validation answers with that
 * serial, so a purchase whose validation did not finish is validated again on the next
 * onCallbackReady.
 */
public class IAPTstore
{
    private static IAPTstore _instance = null;
    private static final String kPendingPurchasesKey = "PatiTstorePendingPurchases";
    private Activity _activity;
    private TstorePayment _payment;

    /**
     * Keeps the first instance, so a later call with another Activity changes nothing; the result
     * is true in every case.
     */
    public static boolean createInstance(Activity activity)
    {
        if (_instance == null)
            _instance = new IAPTstore(activity);

        return true;
    }

    public static IAPTstore getInstance()
    {
        return _instance;
    }

    public static void onCallbackReady()
    {
        // _instance is used without a check, so createInstance must have run before this is
        // called.
        _instance.validatePendingPurchases();
    }

    public IAPTstore(Activity activity)
    {
        _activity = activity;
        _payment = new TstorePayment(activity);
    }

    /**
     * The serial goes to the store with the payment and comes back from the server's validation,
     * which then clears the pending purchase through removePendingPurchaseSerial.
     */
    public void requestPayment(final String productId, final String serial)
    {
        // The store's payment screen is started from the UI thread, and each listener callback
        // reports to NativePayment.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _payment.requestPayment(productId, serial, new TstorePayment.PaymentListener()
                {
                    @Override
                    public void onSuccess(String txId, String receipt)
                    {
                        JSONObject purchase = new JSONObject();
                        // If building the JSON fails, the payment is reported as -800 and is
                        // neither stored nor validated.
                        try
                        {
                            purchase.put("sn", serial);
                            purchase.put("productid", productId);
                            purchase.put("txid", txId);
                            purchase.put("receipt", receipt);
                        }
                        catch (JSONException e)
                        {
                            NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());
                            return;
                        }
                        // The purchase is stored before validation is sent, so an answer that
                        // arrives quickly can already find and remove the serial. A validation
                        // that never finishes is replayed from storage.
                        addPendingPurchase(serial, purchase);
                        NativeSupport.NativePayment.validatePurchase(purchase, "tstore");
                    }

                    @Override
                    public void onCancel()
                    {
                        NativeSupport.NativePayment.callPurchaseResultFailure("-709", "user cancel purchase item.");
                    }

                    @Override
                    public void onFail(String code, String message)
                    {
                        // The store's own code and message are passed to native unchanged.
                        NativeSupport.NativePayment.callPurchaseResultFailure(code, message);
                    }
                });
            }
        });
    }

    /**
     * Called from the validation's pool thread; a serial that is not pending changes nothing.
     */
    public synchronized void removePendingPurchaseSerial(String sn)
    {
        JSONObject pending = getPendingPurchases();

        // JSONObject.remove returns null for an absent key, and that is what skips the write.
        if (pending.remove(sn) != null)
            savePendingPurchases(pending);
    }

    private synchronized void addPendingPurchase(String serial, JSONObject purchase)
    {
        JSONObject pending = getPendingPurchases();
        try
        {
            // A second purchase under the same serial replaces the first entry.
            pending.put(serial, purchase);
            savePendingPurchases(pending);
        }
        catch (JSONException e)
        {
            Log.e("libpatisdk", "[PATI] " + e.getMessage());
        }
    }

    private synchronized void validatePendingPurchases()
    {
        JSONObject pending = getPendingPurchases();
        Iterator<String> serials = pending.keys();

        while (serials.hasNext())
        {
            // Entries whose value is not a JSON object are skipped rather than sent.
            JSONObject purchase = pending.optJSONObject(serials.next());

            // Nothing is removed here, so each entry stays stored until its validation answer
            // clears it.
            if (purchase != null)
                NativeSupport.NativePayment.validatePurchase(purchase, "tstore");
        }
    }

    private JSONObject getPendingPurchases()
    {
        // An absent key reads as "{}", an empty object, so replay on a first run sends nothing.
        String saved = Pati.getInstance().getSharedPreferences().getString(kPendingPurchasesKey, "{}");
        try
        {
            return new JSONObject(saved);
        }
        catch (JSONException e)
        {
            Log.e("libpatisdk", "[PATI] unreadable T store pending purchases dropped : " + e.getMessage());
            // The unreadable string stays stored until the next add or remove overwrites it with
            // the contents of this object.
            return new JSONObject();
        }
    }

    private void savePendingPurchases(JSONObject pending)
    {
        SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
        editor.putString(kPendingPurchasesKey, pending.toString());
        // commit writes synchronously, so the pending entry is saved before validatePurchase is
        // called.
        editor.commit();
    }
}
