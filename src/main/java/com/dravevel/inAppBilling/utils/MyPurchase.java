/*
 * Runs one in-app purchase for the AIR side and reports how it ended. onCreate reads the item
 * type, SKU, payload and request code from the intent extras and takes the shared billing helper
 * from AirCommand. It then starts either a one-time or a subscription purchase flow, with
 * onPurchaseFinished as the callback. The store's result comes back through onActivityResult,
 * which hands it to the helper, and the helper calls the listener. The listener sends an
 * "onPurchaseFailed" status event to the AIR context, or asks AirCommand for the purchase details,
 * and then closes the activity.
 */
package com.dravevel.inAppBilling.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravevel.inAppBilling.AirCommand;
import com.dravevel.inAppBilling.MyExtension;

public class MyPurchase extends Activity
{
    /**
     * Set in onCreate before any early exit, because onActivityResult forwards every result
     * through it.
     */
    private IabHelper _billing;
    /**
     * The SKU that was requested; the listener counts a purchase as successful only if the
     * returned item carries this same SKU.
     */
    private String _sku;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AirCommand.PURCHASE_ACTIVITY = this;

        Bundle bundle = getIntent().getExtras();

        _billing = AirCommand.billing();
        // When TYPE is true, the flow for a one-time product is started; when it is false, the
        // subscription flow is started.
        boolean type             = bundle.getBoolean("TYPE");
        _sku                     = bundle.getString("SKU");
        String developerPayload  = bundle.getString("PAYLOAD");
        int    requestCode       = bundle.getInt("REQUEST_CODE");

        toTrace("onCreate");

        // Without an AIR context there is nothing to report a result to, so the activity closes at
        // once, and finishActivity also closes any activity started under the same request code.
        if (MyExtension.AS3_CONTEXT == null)
        {
            toTrace("MyExtension.AS3_CONTEXT == null, requestCode = " + requestCode);
            finishActivity(requestCode);
            finish();
        }
        else
        {
            toTrace("starting purchase flow...");

            if (type)
            {
                // If another billing operation is still running, the helper throws; the exception
                // is only traced and the activity stays open with no event sent.
                try
                {
                    _billing.launchPurchaseFlow(this, _sku, requestCode, onPurchaseFinished, developerPayload);
                    toTrace("launchPurchaseFlow payload = \"" + developerPayload + "\"");

                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    toTrace(e.getMessage());
                }
            }
            else
            {
                try
                {
                    _billing.launchSubscriptionPurchaseFlow(this, _sku, requestCode, onPurchaseFinished, developerPayload);
                    toTrace("launchSubscriptionPurchaseFlow payload = \"" + developerPayload + "\"");


                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    toTrace(e.getMessage());
                }
            }
        }
    }
    /**
     * Called by the billing helper once the result has been passed on in onActivityResult, and
     * only then.
     */
    IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info)
        {
            toTrace("onPurchaseFinished isFailure = " + result.isFailure());

            if (result.isFailure())
            {
                // Handle failure
                toTrace("onPurchaseFinished getResponse = " + result.getResponse());

                // response 7 means the user already owns this item
                if (result.getResponse() == 7)
                {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseFailed", "This item is already purchased, you should let user use this item.");
                }
                else
                {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseFailed", result.getMessage());
                }
            }
            else if (info.getSku().equals(_sku))
            {
                toTrace("getPurchaseInfo _sku = " + _sku);
                // On success no event is sent from here; AirCommand looks up the details for the
                // requested SKU.
                AirCommand.getPurchaseInfo(_sku);
            }
            else
            {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseFailed", "UNKNOWN ERROR!");
            }

            // Runs on every one of the three outcomes, so the activity never outlives its purchase
            // result.
            finish();
        }
    };

    /**
     * The helper returns true when it has taken the result and called onPurchaseFinished, and
     * false for other results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!_billing.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sends messages to the shared trace helper, tagged with the billing extension id and this
     * class's simple name.
     */
    private void toTrace(String message)
    {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace("com.myflashlab.air.extensions.billing", getClass().getSimpleName(), message);
    }
}
