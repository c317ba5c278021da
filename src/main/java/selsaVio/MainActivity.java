/*
 * A single screen runs an in-app billing flow through IabHelper. onCreate builds the helper and
 * starts setup. If setup succeeds, the callback logs the inventory synchronously, then queries it
 * asynchronously and consumes any ITEM_SKU purchase. The buttons start purchase or subscription
 * flows. Their results return through onActivityResult, which hands them to the helper and so to
 * the finished listeners. The shared state is mHelper plus the buttons: a successful consume
 * enables clickButton, clicking it re-enables buying, and a completed ITEM_SKU purchase disables
 * buying again, repeating the check and consume.
 */
package selsaVio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import air.com.alisacasino.bingo.R;
import com.dravevel.inAppBilling.utils.IabException;
import com.dravevel.inAppBilling.utils.IabHelper;
import com.dravevel.inAppBilling.utils.IabResult;
import com.dravevel.inAppBilling.utils.Inventory;
import com.dravevel.inAppBilling.utils.Purchase;

import java.util.List;

public class MainActivity extends Activity
{
	private Button clickButton;
	private Button buyButton;
	private Button subscribeButton;
	
    /**
     * ITEM_SKU is the product that checkItem logs, that buyClick buys and that the inventory
     * listener consumes; ITEM_SKU_SUBSCRIBE is bought by buttonSubscribe and matched in
     * mSubscribeFinishedListener.
     */
    static final String ITEM_SKU 				= "android.test.purchased";
    static final String ITEM_SKU_SUBSCRIBE 		= "test03";
	/**
	 * Created in onCreate, used by every billing method and set to null in onDestroy.
	 */
	IabHelper mHelper;
	
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);
	        clickButton = findViewById(R.id.clickButton);
	        buyButton = findViewById(R.id.buyButton);
	        
	        // Only a successful consume in mConsumeFinishedListener turns this button back on.
	        clickButton.setEnabled(false);
	        
	        /* base64EncodedPublicKey is the application's public key from the Google Play developer console. */
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

         // Setup finishes asynchronously, so checkItem and consumeItem run only from this callback
         // and only after a successful setup.
         mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
          @Override
          public void onIabSetupFinished(IabResult result) {
          if (!result.isSuccess()) {
          // Oh noes, there was a problem.
        	  Log.d(ExConsts.TAG, "In-app Billing setup failed: " + result);
          } else {
          // Hooray, IAB is fully set up. 
        	  Log.d(ExConsts.TAG, "In-app Billing is set up OK");
        	  
        	  Log.d(ExConsts.TAG, "mHelper.subscriptionsSupported() = " + mHelper.subscriptionsSupported());
        	  
        	  checkItem();
        	  consumeItem();
        	  
          }
	          }
	          });
         

	 }

	 /**
	  * Disables itself and re-enables buying, so each consumed purchase unlocks a single click.
	  */
	 public void buttonClicked ( View view )
	 {
		 clickButton.setEnabled(false);
		 buyButton.setEnabled(true);
 }
	 
	 public void buyClick (View view )
	 {
         try {
			// Request code 10001 tags this flow so the result passed to mHelper in
			// onActivityResult reaches mPurchaseFinishedListener. If another async helper
			// operation is running, the exception is caught and no purchase starts.
			mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,   
			    mPurchaseFinishedListener, "mypurchasetoken");
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	  
	 }
	 

		 public void buttonSubscribe (View view )
		 {
			 try {
				// The same pattern with request code 10002, whose result goes to
				// mSubscribeFinishedListener.
				mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_SUBSCRIBE, 10002,
						   mSubscribeFinishedListener, "mySubscribe");
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
		 }
	 
			 		 
	 /**
	  * Queries inventory synchronously with details requested (true) and no extra SKU list (null),
	  * then logs every field of the ITEM_SKU purchase and the SKU of each owned purchase.
	  */
	 public void checkItem( )
	 {
		 try {
			 Inventory  mInventory  = mHelper.queryInventory(true, null);
			 Purchase purchase = mInventory.getPurchase(ITEM_SKU);
			 
			 
			 // A null result means the inventory has no entry for ITEM_SKU; this is logged, not
			 // treated as an error.
			 if(purchase != null )
			  {
			  Log.d(ExConsts.TAG, "purchase.getDeveloperPayload() = " + purchase.getDeveloperPayload());
				Log.d(ExConsts.TAG, "purchase.getItemType() = " + purchase.getItemType());
				Log.d(ExConsts.TAG, "purchase.getOrderId() = " + purchase.getOrderId());
				Log.d(ExConsts.TAG, "purchase.getOriginalJson() = " + purchase.getOriginalJson());
				Log.d(ExConsts.TAG, "purchase.getSku() = " + purchase.getSku());
				Log.d(ExConsts.TAG, "purchase.getToken() = " + purchase.getToken());
				Log.d(ExConsts.TAG, "purchase.getPurchaseState() = " + purchase.getPurchaseState());
				Log.d(ExConsts.TAG, "purchase.getPurchaseTime() = " + purchase.getPurchaseTime());
				Log.d(ExConsts.TAG, "purchase.getSignature() = " + purchase.getSignature());
			 }
			 else
			 {
				 Log.d(ExConsts.TAG, "purchase is null!");
			 }
			 
			 
			 Log.d(ExConsts.TAG, "-----------------------");
			 // With an empty list, the size logs as 0 and the loop logs nothing.
			 List<Purchase> allPurchases = mInventory.getAllPurchases();
			 Log.d(ExConsts.TAG, "allPurchases.size() = " + allPurchases.size());
			 
			 for (int i=0; i<allPurchases.size(); i++)
			 {
				 Purchase value = allPurchases.get(i);
			 Log.d(ExConsts.TAG, "purchase.getSku() = " + value.getSku());

			 }
			 
			 Log.d(ExConsts.TAG, "-----------------------");
		} catch (IabException e) {
			Log.d(ExConsts.TAG, "no inventory");
			e.printStackTrace();
		}
	 }
	 
	 
	 /**
	  * Only starts the query; the actual consume happens in mReceivedInventoryListener.
	  */
	 public void consumeItem( )
	 {
		 // Consume the purchase
		 try {
			 mHelper.queryInventoryAsync(true, mReceivedInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	 }
	 
	    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	    {
	      @Override
	      public void onQueryInventoryFinished(IabResult result,  Inventory inventory) 
	     {
	        // On failure the inventory is never read, so nothing is consumed.
	        if (result.isFailure()) {
	         // Handle failure
	    	  Log.d(ExConsts.TAG, "mReceivedInventoryListener Handle error");
	        } else 
	        
	        {
	        
	        Purchase purchase = inventory.getPurchase(ITEM_SKU);
			if(purchase != null )
			{
			try {
	        // Consuming is also asynchronous, and its outcome reaches mConsumeFinishedListener.
	        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
		 	}
	    }
	      }
	     };
	     
	     
 
		 /**
		  * Only logs; a failure returns before info is read, so getSku is called only on success.
		  */
		 IabHelper.OnIabPurchaseFinishedListener mSubscribeFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		 {
		   @Override
		   public void onIabPurchaseFinished(IabResult result, Purchase info) 
		   {
		      if (result.isFailure()) 
		      {
		        	  Log.d(ExConsts.TAG, "mSubscribeFinishedListener Handle error");
		           return;
		      } 
		      else if (info.getSku().equals(ITEM_SKU_SUBSCRIBE)) 
		      {
						Log.d(ExConsts.TAG, "mSubscribeFinishedListener OK! :D");
		      
		    }
		   }
		   };
		 
		   /**
		    * After a successful ITEM_SKU purchase, it logs the inventory, starts the asynchronous
		    * consume and disables buying until the consume succeeds and clickButton is clicked.
		    */
		   IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
		    {
		    	
		        @Override
		        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		        {
		            if (result.isFailure()) 
		            {
		            	  Log.d(ExConsts.TAG, "mPurchaseFinishedListener Handle error");
		                // Handle error
		                return;
		            }      
		            else if (purchase.getSku().equals(ITEM_SKU)) 
		            {
		                // Purchased: log it, consume it and disable buying
		                checkItem();
		            	consumeItem();
		                buyButton.setEnabled(false);
		            }
		        }
		    };
		    

		 
		    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
		    {
		            @Override
		            public void onConsumeFinished(Purchase purchase, IabResult result) 
		            {
		            	
		                // A failed consume leaves clickButton disabled and the purchase still
		                // owned.
		                if (result.isSuccess()) 
		                {
		                	clickButton.setEnabled(true);
		                }
		            }
		      }; 
	     
	     
	     
	 /**
	  * The purchase listeners are reached only through this forwarding, which passes results for
	  * request codes 10001 and 10002 to mHelper; results it does not claim go to the default
	  * Activity handling.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
	     // Pass on the activity result to the helper for handling
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing... 
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	 }
	 
	 @Override
	 public void onDestroy(){
		super.onDestroy();
	
		 // dispose throws while an async operation is still running; the helper is then disposed
		 // when it ends. The field is cleared either way.
		 if(mHelper != null ) 
			 try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				mHelper.disposeWhenFinished();
			}
		 mHelper = null;
		 
		}
	 
}
