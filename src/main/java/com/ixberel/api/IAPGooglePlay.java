/*
 * Connects to the Play Store in-app billing service (API version 3) and uses it to look up product
 * details, start purchases and recover purchases the store still holds as unconsumed.
 * createInstance must run first, then onCallbackReady binds the service; once connected, the held
 * purchases are fetched and validated. Lookups and purchases report code 3 while no service is
 * bound. Each purchase, live or recovered, goes to NativeSupport.NativePayment.validatePurchase
 * tagged "google". Recovered purchases sit in a queue and are sent one at a time: the next goes
 * out only after consumeProduct finishes the previous one.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class IAPGooglePlay
{
    /**
     * Single shared instance; onCallbackReady dereferences it directly, so createInstance must
     * have been called before it.
     */
    private static IAPGooglePlay _instance = null;
    private Context _context;
    /**
     * Null until onServiceConnected runs and null again after a disconnect; getCashProducts and
     * purchaseProduct test it before touching the service.
     */
    private IInAppBillingService _mService;
    private ServiceConnection _mServiceConnection;
    private final int kInAppBillingApiVersion = 3;
    /**
     * Turns billing response codes into names for failure messages; -999 is the value
     * getResponseCode falls back to when a bundle carries no RESPONSE_CODE.
     */
    private SparseArray<String> kResponseCodes = new SparseArray<String>();
    private JSONObject _products = null;
    /**
     * Queue of recovered purchase data and signature pairs, filled by getPurchases and drained
     * from the head by validateRemainPurchaseResult.
     */
    private ArrayList<NativeSupport.NativePayment.PurchaseResult> _purchaseResults;

    /**
     * Always returns true; a later call keeps the first instance and ignores its context.
     */
    public static boolean createInstance(Context context)
    {
        if (_instance == null)
            _instance = new IAPGooglePlay(context);

        return true;
    }

    public static IAPGooglePlay getInstance()
    {
        return _instance;
    }

    public static void onCallbackReady()
    {
        _instance.onReady();
    }

    public IAPGooglePlay(Context context)
    {
        kResponseCodes.put(0, "BILLING_RESPONSE_RESULT_OK");
        kResponseCodes.put(1, "BILLING_RESPONSE_RESULT_USER_CANCELED");
        kResponseCodes.put(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
        kResponseCodes.put(4, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
        kResponseCodes.put(5, "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
        kResponseCodes.put(6, "BILLING_RESPONSE_RESULT_ERROR");
        kResponseCodes.put(7, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
        kResponseCodes.put(8, "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
        kResponseCodes.put(-999, "BILLING_RESPONSE_RESULT_UNKOWN_ERROR");

        _context = context;
    }

    /**
     * The connection callbacks are built before bindService, so the service is only usable once
     * onServiceConnected has run asynchronously.
     */
    public void onReady()
    {
        _mServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clearing the reference makes later lookups and purchases fail fast with code 3
                // instead of calling a dead binder.
                _mService = null;

                //Google play billing service disconnected.
                NativeSupport.NativePayment.callPurchaseResultFailure("3",
                        getResponseResultString(3));
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service)
            {
                _mService = IInAppBillingService.Stub.asInterface(service);

                // Each new connection immediately fetches the unconsumed purchases so they get
                // validated.
                getPurchases();
            }
        };

        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Fixing the package makes the bind intent explicit, which Android requires for
        // bindService on newer versions.
        serviceIntent.setPackage("com.android.vending");

        _context.bindService(serviceIntent, _mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Only request code 60001, the code purchaseProduct launches the buy flow with, is claimed;
     * resultCode is ignored and the RESPONSE_CODE in the returned extras decides the outcome.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {

        boolean hasHandledIntentResult;

        switch(requestCode)
        {
            case 60001:
                onRequestPurchaseProductResult(data);
                hasHandledIntentResult = true;
                break;

            default:
                hasHandledIntentResult = false;
                break;
        }

        return hasHandledIntentResult;
    }

    public void onDestroy()
    {
        // Unbinds only while a service is held, so after a disconnect or before any connection
        // nothing is unbound.
        if (_mService != null)
            _context.unbindService(_mServiceConnection);
    }

    public int getResponseCode(Bundle bundle)
    {
        return bundle.getInt("RESPONSE_CODE", -999);
    }

    public String getResponseResultString(int responseCode)
    {
        // Unmapped codes get a generated name, for example 2 gives
        // "BILLING_RESPONSE_RESULT_UNKOWN_CODE_2".
        return kResponseCodes.get(responseCode, "BILLING_RESPONSE_RESULT_UNKOWN_CODE_"+String.valueOf(responseCode));
    }

    /**
     * Groups local product ids by store SKU, asks the store which SKUs exist, and returns the
     * local entries whose SKU came back. Example:
     * {"gem_a":{"productid":"sku1"},"gem_b":{"productid":"sku1"}} queries [sku1]; if sku1 is
     * returned, both gem_a and gem_b are passed to onSuccess.
     */
    public void getCashProducts(Context context, JSONObject products, Callback.GetCashProducts callback)
    {

        if (_mService == null)
        {
            //Billing service not bind.

            callback.onFailure("3",
                    getResponseResultString(3), null);
        }
        else
        {
            final ArrayList<String> skuList = new ArrayList<String>();
            final HashMap<String, ArrayList<String>> productListBysku = new HashMap<String, ArrayList<String>>();

            Iterator<String> keys = products.keys();

            while( keys.hasNext() )
            {
                String productid = keys.next();
                JSONObject product = products.optJSONObject(productid);

                if (product != null)
                {
                    // optString yields an empty string rather than null when the key is missing,
                    // so such entries are grouped and queried under "".
                    String sku = product.optString("productid");

                    if (sku != null)
                    {
                        ArrayList<String> productList = productListBysku.get(sku);

                        if (productList == null)
                        {
                            productList = new ArrayList<String>();
                        }

                        productList.add(productid);

                        productListBysku.put(sku, productList);

                        // Several local ids may share one SKU; the query list keeps each SKU once.
                        if (!skuList.contains(sku)) skuList.add(sku);
                    }
                }
            }

            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Log.d("libpatisdk", "GooglePlayStore query ITEM_ID_LIST : "+ Arrays.toString(skuList.toArray()));

            Log.d("libpatisdk", "gomz test-0");

            // The cast requires the context given to the constructor to be an Activity.
            Activity activity = (Activity)_context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {

                        Log.d("libpatisdk", "gomz test-1");

                        Bundle detailBundle = _mService.getSkuDetails(
                                kInAppBillingApiVersion,
                                context.getPackageName(),
                                "inapp",
                                querySkus);

                        int responseCode = getResponseCode(detailBundle);
                        if (responseCode == 0)
                        {
                            // query inventory
                            ArrayList<String> responseList = detailBundle.getStringArrayList("DETAILS_LIST");

                            Log.d("libpatisdk", "GooglePlayStore response : "+ Arrays.toString(responseList.toArray()));

                            // Rebuilt on every successful query, so a product that is missing from
                            // this answer also disappears from the stored set.
                            _products = new JSONObject();

                            // Each DETAILS_LIST entry is a JSON string; its productId maps back to
                            // every local id registered for that SKU.
                            for (String response : responseList) {
                                JSONObject json      = new JSONObject(response);
                                String     sku       = json.getString("productId");
                                ArrayList<String> productList = productListBysku.get(sku);

                                for (String productId : productList)
                                {
                                    // The local product object is copied unchanged, so store
                                    // details such as price are not merged in.
                                    JSONObject pProduct = products.optJSONObject(productId);

                                    if (pProduct != null)
                                    {
                                        _products.put(productId, pProduct);
                                    }

                                }
                            }

                            Log.d("libpatisdk", "gomz test-2");
                            callback.onSuccess(_products);
                            Log.d("libpatisdk", "gomz test-3");
                        }
                        else
                        {
                            Log.d("libpatisdk", "gomz test-4");
                            callback.onFailure(String.valueOf(responseCode),
                                    getResponseResultString(responseCode), null);
                            Log.d("libpatisdk", "gomz test5");
                        }
                    }
                    catch (JSONException je)
                    {
                        // On a JSON or remote exception only a log line is written, and neither
                        // onSuccess nor onFailure is invoked.
                        Log.e("libpatisdk", "[PATI] json exception : " + je.getMessage());
                    }
                    catch (RemoteException re)
                    {
                        Log.e("libpatisdk", "[PATI] remote exception : " + re.getMessage());
                    }

                    Log.d("libpatisdk", "gomz test6");
                }
            });
        }
    }


    /**
     * paymentSN is passed as the developer payload of the buy intent. The purchase screen is
     * started with request code 60001, so its outcome comes back through onActivityResult to
     * onRequestPurchaseProductResult; callback is only used for failures before the screen opens.
     */
    public void purchaseProduct(final String productId, final String paymentSN, Callback.PurchaseCashProductFailure callback)
    {
        Activity activity = (Activity)_context;

        if (_mService == null)
        {
            callback.onFailure("3",
                    getResponseResultString(3), null);
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Bundle buyBundle = _mService.getBuyIntent(
                                kInAppBillingApiVersion,
                                _context.getPackageName(),
                                productId,
                                "inapp",
                                paymentSN);

                        int responseCode = getResponseCode(buyBundle);
                        if (responseCode == 0)
                        {
                            //success
                            PendingIntent pendingIntent = buyBundle.getParcelable("BUY_INTENT");
                            //startIntentSenderForResult should running in activity (need object of intent result)
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 60001,
                                    new Intent(), 0, 0, 0);
                        }
                        else
                        {
                            callback.onFailure(String.valueOf(responseCode),
                                    getResponseResultString(responseCode), null);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception here, including a missing BUY_INTENT, is only logged and
                        // the callback is not called.
                        Log.e("libpatisdk", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Null data and response code 1 are both reported as user cancel with code -709. Code 0 sends
     * the purchase data and signature for validation with failure reporting on, and any other code
     * is reported with its name.
     */
    public void onRequestPurchaseProductResult(Intent data)
    {
        if (data == null)
        {
            //user canceled
            NativeSupport.NativePayment.callPurchaseResultFailure("-709",
                    "user cancel purchase item");
        }
        else
        {
            Bundle bundle = data.getExtras();
            int code = getResponseCode(bundle);
            if (code == 1)
            {
                //success but user canceled
                NativeSupport.NativePayment.callPurchaseResultFailure("-709",
                        "user cancel purchase item");
            }
            else if (code == 0)
            {
                //success
                prepareAndValidatePurchase(bundle.getString("INAPP_PURCHASE_DATA"), bundle.getString("INAPP_DATA_SIGNATURE"), true);
            }
            else
            {
                NativeSupport.NativePayment.callPurchaseResultFailure(String.valueOf(code),
                        getResponseResultString(code));
            }
        }
    }

    /**
     * Fetches held in-app purchases with a null continuation token and pairs each data string with
     * the signature at the same position, stopping at the end of the shorter list.
     */
    private void getPurchases()
    {
        Activity activity = (Activity)_context;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Bundle ownedItems = _mService.getPurchases(kInAppBillingApiVersion, _context.getPackageName(), "inapp", null);
                    int responseCode = getResponseCode(ownedItems);

                    if (responseCode == 0)
                    {

                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // If either list is absent, nothing is queued and no failure is reported.
                        if (purchaseDataList != null && signatureList != null)
                        {
                            //retrieve unconsumed purchase item succeed.
                            _purchaseResults = new ArrayList<NativeSupport.NativePayment.PurchaseResult>();

                            Iterator<String> dataIter = purchaseDataList.iterator();
                            Iterator<String> sigIter = signatureList.iterator();

                            //dataList and sigList should have same count.
                            while (dataIter.hasNext() && sigIter.hasNext())
                            {
                                _purchaseResults.add(new NativeSupport.NativePayment.PurchaseResult(dataIter.next(), sigIter.next()));
                            }

                            // Sends only the first queued purchase; the rest wait for
                            // consumeProduct.
                            validateRemainPurchaseResult();
                        }
                    }
                    else
                    {
                        NativeSupport.NativePayment.callPurchaseResultFailure(String.valueOf(responseCode),
                                getResponseResultString(responseCode));
                    }

                }
                catch (Exception e)
                {
                    Log.e("libpatisdk", "[PATI] retrieve google purchases failed. see detail error msg below");
                    if (e.getMessage() != null)
                    {
                        Log.e("libpatisdk", "[PATI] " + e.getMessage());
                    }
                }
            }
        });

    }

    /**
     * The head entry is removed before validation, so each recovered purchase is sent once; an
     * empty or null queue does nothing.
     */
    private void validateRemainPurchaseResult()
    {


        if (_purchaseResults != null && _purchaseResults.size() > 0)
        {
            Iterator<NativeSupport.NativePayment.PurchaseResult> iter = _purchaseResults.iterator();
            NativeSupport.NativePayment.PurchaseResult result = iter.next();
            iter.remove();
            //from inventory record, no failure callback.
            prepareAndValidatePurchase(result.getData(), result.getSignature(), false);
        }
    }

    /**
     * Wraps data and signature as {"data":…,"signature":…}. A JSONException is reported as code
     * -800 only when reportFailOnPrepare is true, which is the case for live purchases and not for
     * recovered ones.
     */
    private void prepareAndValidatePurchase(String data, String signature, boolean reportFailOnPrepare)
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("data", data);
            jsonObj.put("signature", signature);
            NativeSupport.NativePayment.validatePurchase(jsonObj, "google");
        } catch (JSONException e) {
            if (reportFailOnPrepare)
                NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());

            Log.e("libpatisdk", e.getMessage());
        }
    }

    /**
     * Consumes by purchase token and then sends the next queued purchase whatever the response
     * code was; the code is only logged.
     */
    public void consumeProduct(final String purchaseToken)
    {
        Activity activity = (Activity)_context;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int response = _mService.consumePurchase(kInAppBillingApiVersion, _context.getPackageName(), purchaseToken);

                    validateRemainPurchaseResult();

                    Log.i("libpatisdk", "[PATI] in app purchase consume state : " + String.valueOf(response));
                }
                catch (Exception e)
                {
                    Log.e("libpatisdk", e.getMessage());
                }
            }
        });


    }


}
