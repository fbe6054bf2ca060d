/*
 * Connects the app to the Naver app store billing helper for looking up products, paying, and
 * recovering and consuming unconsumed purchases. createInstance reads the store public key from
 * the app's meta-data and builds the helper, which starts initializing at once. onCallbackReady
 * fetches held purchases into a queue that is validated one entry at a time, and each successful
 * consumePurchase moves on to the next entry. Purchases are validated through
 * NativeSupport.NativePayment tagged "nstore", and helper errors become codes of the form NSTnnn.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.naver.android.appstore.iap.InvalidProduct;
import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.NIAPHelperErrorType;
import com.naver.android.appstore.iap.Product;
import com.naver.android.appstore.iap.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPNaver
{
    private static IAPNaver _instance = null;
    private Context _context;
    private NIAPHelper _niapHelper;
    private ArrayList<NativeSupport.NativePayment.PurchaseResult> _purchaseResults;
    /**
     * Running total of store codes answered across the chunked queries of one requestProductInfos
     * call; it is reset at the start of each call.
     */
    private int _productVerifiedCount;

    /**
     * Any exception while reading the key or building the helper returns false and leaves
     * _instance null, so a later call tries again.
     */
    public static boolean createInstance(Context context)
    {
        if (_instance == null)
        {
            try
            {
                String publicKey = Utility.getApplicationMetaData(context, "com.ixberel.api.nstorepublickey");

                _instance = new IAPNaver(context, publicKey);
            }
            catch (Exception e)
            {
                Log.e("libpatisdk", "[PATI] create instance IAPNaver fail, error:" + e.getMessage());

                return false;
            }
        }

        return true;
    }

    public static IAPNaver getInstance()
    {
        return _instance;
    }

    /**
     * Requires createInstance to have succeeded, since _instance is dereferenced directly.
     */
    public static void onCallbackReady()
    {
        _instance.getPurchases();
    }

    public IAPNaver(Context context, String publicKey)
    {
        _context = context;
        // Initialization finishes asynchronously; when the store app needs installing or updating,
        // the user is prompted, which requires the context to be an Activity.
        _niapHelper = new NIAPHelper(_context, publicKey);
        // initialize NIapHelper
        _niapHelper.initialize(new NIAPHelper.OnInitializeFinishedListener() {
            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                // 초기화 실패
                if (errorType == NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE) {
                    _niapHelper.updateOrInstallAppstore((Activity) _context);
                }
                Log.e("libpatisdk", String.format("[PATI] Failed to initialize NIAPHelper, %d, %s",
                        errorType.getNiapServiceResultCode(),
                        errorType.getErrorDetails()));
            }

            @Override
            public void onSuccess() {
                // 초기화 성공
                Log.d("libpatisdk", "[PATI] initialize NIAPHelper Success");
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results are passed to the helper, and its answer says whether it handled the
        // result.
        return _niapHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy()
    {
        if (_niapHelper != null)
        {
            _niapHelper.terminate();
            // Clearing the field makes a second onDestroy a no-op.
            _niapHelper = null;
        }
    }

    public void CallNIAPPurchaseResultFailure(NIAPHelperErrorType errorType)
    {
        // The store result code is zero-padded to three digits, for example 5 gives "NST005", and
        // the error type's name is used as the message.
        NativeSupport.NativePayment.callPurchaseResultFailure(String.format("NST%03d", errorType.getNiapServiceResultCode()),
                errorType.name());
    }

    /**
     * The caller's request code goes to the helper, which receives the activity result via
     * onActivityResult. Success validates the purchase with failure reporting on, cancel reports
     * -709, and a failure reports its NSTnnn code.
     */
    public void requestPayment(final int requestCode, final String productId, final String transactionId)
    {
        Activity activity = (Activity)_context;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _niapHelper.requestPayment((Activity) _context, productId, transactionId, requestCode,
                new NIAPHelper.RequestPaymentListener() {
                    @Override
                    public void onFail(NIAPHelperErrorType errorType) {
                        CallNIAPPurchaseResultFailure(errorType);
                    }

                    @Override
                    public void onCancel() {
                        NativeSupport.NativePayment.callPurchaseResultFailure("-709", "user cancel purchase item.");
                    }

                    @Override
                    public void onSuccess(Purchase purchase) {
                        // 결제 요청이 성공하였습니다.
                        Log.i("libpatisdk", "requestPayment onSuccess: " + purchase.getOriginalPurchaseAsJsonText());
                        prepareAndValidatePurchase(purchase.getOriginalPurchaseAsJsonText(), purchase.getSignature(), true);
                    }
                });
            }
        });
    }

    /**
     * Groups local product ids by store code, skipping missing or empty codes, queries the codes
     * in chunks, and deletes from the caller's products object every local id whose code the store
     * does not know. The same object, trimmed, is passed to onSuccess.
     */
    public void requestProductInfos(JSONObject products, Callback.GetCashProducts callback)
    {
        _productVerifiedCount = 0;

        try
        {
            final ArrayList<String> storeCodes = new ArrayList<String>();
            final HashMap<String, ArrayList<String>> pidsByStoreCodes = new HashMap<String, ArrayList<String>>();

            Iterator<String> keys = products.keys();

            while( keys.hasNext() )
            {
                final String productid = keys.next();
                JSONObject product = products.optJSONObject(productid);

                if (product != null)
                {
                    String storeCode = product.optString("productid");

                    if (storeCode != null && !storeCode.isEmpty())
                    {
                        ArrayList<String> pids = pidsByStoreCodes.get(storeCode);

                        if (pids == null)
                        {
                            pids = new ArrayList<String>();
                        }

                        pids.add(productid);

                        pidsByStoreCodes.put(storeCode, pids);

                        if (!storeCodes.contains(storeCode)) storeCodes.add(storeCode);
                    }
                }
            }

            //query the store codes in chunks of split count
            int split = 9;
            // Chunks of 9; for example 20 codes give the ranges 0–9, 9–18 and 18–20.
            for (int i = 0; i < storeCodes.size(); i += split)
            {
                int end = (i + split) < storeCodes.size() ? i + split : storeCodes.size();
                final ArrayList<String> codes = new ArrayList<String>();
                codes.addAll(storeCodes.subList(i, end));

                Activity activity = (Activity) _context;
                // Each chunk is posted and answered separately, so responses may arrive in any
                // order; progress is tracked only through _productVerifiedCount.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _niapHelper.getProductDetailsAsync(codes,
                        new NIAPHelper.GetProductDetailsListener() {
                            @Override
                            public void onFail(NIAPHelperErrorType errorType) {
                                callback.onFailure(String.format("NST%03d", errorType.getNiapServiceResultCode()),
                                        errorType.name(),
                                        null);
                            }

                            @Override
                            public void onSuccess(List<Product> validProducts, List<InvalidProduct> nonRegisteredProducts) {

                                for (int i = 0; i < nonRegisteredProducts.size(); i++)
                                {
                                    String storeCode = nonRegisteredProducts.get(i).getProductCode();
                                    Log.e("libpatisdk", String.format("[PATI] storeCode not registered on NStore, code:%s", storeCode));

                                    ArrayList<String> pids = pidsByStoreCodes.get(storeCode);
                                    if (pids != null)
                                    {
                                        for (int j = 0; j < pids.size(); j++)
                                        {
                                            String pid = pids.get(j);
                                            Log.e("libpatisdk", String.format("[PATI] product removed on product list, id:%s", pid));
                                            // Removal happens in place on the caller's JSONObject,
                                            // so the object is changed even if a later chunk
                                            // fails.
                                            products.remove(pid);
                                        }
                                    }
                                }

                                _productVerifiedCount += validProducts.size() + nonRegisteredProducts.size();

                                // onSuccess fires once valid plus unregistered answers cover every
                                // store code. A failing chunk calls onFailure and adds nothing, so
                                // success is then not reported; with no store codes at all, no
                                // query runs and neither callback is called.
                                if (_productVerifiedCount >= storeCodes.size())
                                {
                                    //Checking product id done.
                                    callback.onSuccess(products);
                                }
                            }
                        });
                    }
                });
            }
        }
        catch(Exception e)
        {
            // Exceptions while grouping or posting are reported as -999 with the exception
            // message.
            callback.onFailure("-999", "unknown exception in native interface, " + e.getLocalizedMessage(), null);
        }
    }

    /**
     * An empty purchase list leaves the queue untouched and nothing is validated.
     */
    public void getPurchases()
    {
        //retrieve unconsumed purchases.
        Activity activity = (Activity)_context;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _niapHelper.getPurchasesAsync(new NIAPHelper.GetPurchasesListener() {
                    @Override
                    public void onFail(NIAPHelperErrorType errorType) {
                        CallNIAPPurchaseResultFailure(errorType);
                    }

                    @Override
                    public void onSuccess(List<Purchase> purchases) {
                        if (purchases.size() > 0)
                        {
                            //retrieve unconsumed purchase item succeed.
                            _purchaseResults = new ArrayList<NativeSupport.NativePayment.PurchaseResult>();

                            for (int i = 0; i < purchases.size(); i++)
                            {
                                Purchase p = purchases.get(i);
                                _purchaseResults.add(new NativeSupport.NativePayment.PurchaseResult(p.getOriginalPurchaseAsJsonText(),
                                        p.getSignature()));
                            }

                            validateRemainPurchases();
                        }
                    }
                });
            }
        });

    }

    /**
     * Looks up the purchase by paymentSeq and then consumes it. Only a successful consume sends
     * the next queued purchase; a failure at either step is reported as NSTnnn and the queue stays
     * where it is.
     */
    public void consumePurchase(final String paymentSeq)
    {
        Activity activity = (Activity)_context;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _niapHelper.getSinglePurchaseAsync(paymentSeq, new NIAPHelper.GetSinglePurchaseListener()
                {
                    @Override
                    public void onFail(NIAPHelperErrorType errorType)
                    {
                        CallNIAPPurchaseResultFailure(errorType);
                    }

                    @Override
                    public void onSuccess(Purchase purchase)
                    {
                        _niapHelper.consumeAsync(purchase, new NIAPHelper.ConsumeListener()
                        {
                            @Override
                            public void onFail(NIAPHelperErrorType errorType)
                            {
                                CallNIAPPurchaseResultFailure(errorType);
                            }

                            @Override
                            public void onSuccess(Purchase purchase)
                            {
                                Log.d("libpatisdk", "purchase consume succeed, " + purchase.getOriginalPurchaseAsJsonText());
                                validateRemainPurchases();
                            }
                        });
                    }
                });
            }
        });


    }


    /**
     * The head entry is removed before validation, so each recovered purchase is sent once and the
     * next waits for a consume.
     */
    public void validateRemainPurchases()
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
     * Same wrapping as for live purchases; the "nstore" tag selects the store for validation, and
     * a JSONException is reported as -800 only when reportFailOnPrepare is true.
     */
    public void prepareAndValidatePurchase(String data, String signature, boolean reportFailOnPrepare)
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("data", data);
            jsonObj.put("signature", signature);
            NativeSupport.NativePayment.validatePurchase(jsonObj, "nstore");

        } catch (JSONException e) {
            if (reportFailOnPrepare)
                NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());

            Log.e("libpatisdk", "[PATI] " + e.getMessage() );
        }
    }

}
