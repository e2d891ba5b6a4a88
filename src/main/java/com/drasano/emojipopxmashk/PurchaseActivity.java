/*
 * Shows a store screen for one kind of consumable game item, picked by the "type" intent extra,
 * fills its rows with prices from in-app billing, and credits the user once a purchase is consumed
 * and accepted by a remote check. Control runs from onCreate through billing setup and an
 * inventory query to updateUI. A tapped row starts a purchase flow; its result comes back through
 * onActivityResult to mHelper. From there it runs to mPurchaseFinishedListener, then to
 * mConsumeFinishedListener, which posts the receipt and, on status 1, adds units to UserState. The
 * callbacks share itemList, itemMapping, type, refInventory and progressDialog.
 */
package com.drasano.emojipopxmashk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drasano.emojipopxmashk.utils.IabHelper;
import com.drasano.emojipopxmashk.utils.IabResult;
import com.drasano.emojipopxmashk.utils.Inventory;
import com.drasano.emojipopxmashk.utils.Purchase;
import com.drasano.emojipopxmashk.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
    private Button cancelButton;
    private TextView purchaseTitle;
    /**
     * SKUs in display order; position i drives row i of the five-row layout and the tag read back
     * by purchaseClickListener.
     */
    private List<String> itemList;
    /**
     * Maps each SKU to the number of units credited and shown as "+N" on its row.
     */
    private HashMap<String, Integer> itemMapping;
    private List<LinearLayout> rows;
    private List<TextView> rowItems;
    private List<TextView> rowPrices;
    /**
     * Set only by a successful inventory query; updateUI and the verification callback read prices
     * and currency from it.
     */
    private Inventory refInventory;
    private LinearLayout freeItem;
    private Dialog freeItemScreen;
    private ProgressDialog progressDialog;
    /**
     * Compared against "reveal", "skip" and "remove"; the UI treats any other value like "remove".
     */
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // The intent must carry extras with a "type" string, since later code calls type.equals
        // and would throw on null.
        type = getIntent().getExtras().getString("type");
        // initPackage must run before initIAB, because the billing callbacks it triggers iterate
        // itemList and read itemMapping.
        initPackage();
        initIAB();
        cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when the result belongs to its purchase flow (matched through
        // RC_REQUEST); anything else goes to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initPackage() {
        this.itemList = IAPHelper.getList(type);
        this.itemMapping = IAPHelper.getMap(type);
    }

    // IAB Stuff
    private IabHelper mHelper;

    public void initIAB() {
        // Billing setup is asynchronous; nothing else touches mHelper until the setup listener
        // fires.
        mHelper = new IabHelper(this, IAPHelper.IAP_BASE64_ENCODED_PUBLIC_KEY);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On setup failure no inventory query follows, so the loading dialog is dismissed
                // here.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing" + result);
                    progressDialog.dismiss();
                    return;
                } else {
                    // Passing true asks for SKU details (prices) as well as owned purchases, for
                    // the SKUs in IAPHelper.ITEM_LIST.
                    mHelper.queryInventoryAsync(true, IAPHelper.ITEM_LIST, mGotInventoryListener);
                }
            }
        });
    }

    /**
     * Gathers the five fixed rows into three parallel lists so one index addresses a row, its
     * amount label and its price label together.
     */
    private void updateUI() {
        purchaseTitle = (TextView)findViewById(R.id.purchase_title);
        LinearLayout rowItem1 = (LinearLayout)findViewById(R.id.row_item_1);
        LinearLayout rowItem2 = (LinearLayout)findViewById(R.id.row_item_2);
        LinearLayout rowItem3 = (LinearLayout)findViewById(R.id.row_item_3);
        LinearLayout rowItem4 = (LinearLayout)findViewById(R.id.row_item_4);
        LinearLayout rowItem5 = (LinearLayout)findViewById(R.id.row_item_5);
        TextView rowItem1Item = (TextView)findViewById(R.id.row_item_1_item);
        TextView rowItem1Price = (TextView)findViewById(R.id.row_item_1_price);
        TextView rowItem2Item = (TextView)findViewById(R.id.row_item_2_item);
        TextView rowItem2Price = (TextView)findViewById(R.id.row_item_2_price);
        TextView rowItem3Item = (TextView)findViewById(R.id.row_item_3_item);
        TextView rowItem3Price = (TextView)findViewById(R.id.row_item_3_price);
        TextView rowItem4Item = (TextView)findViewById(R.id.row_item_4_item);
        TextView rowItem4Price = (TextView)findViewById(R.id.row_item_4_price);
        TextView rowItem5Item = (TextView)findViewById(R.id.row_item_5_item);
        TextView rowItem5Price = (TextView)findViewById(R.id.row_item_5_price);
        rows = new ArrayList<LinearLayout>();
        rows.add(rowItem1);
        rows.add(rowItem2);
        rows.add(rowItem3);
        rows.add(rowItem4);
        rows.add(rowItem5);
        rowItems = new ArrayList<TextView>();
        rowItems.add(rowItem1Item);
        rowItems.add(rowItem2Item);
        rowItems.add(rowItem3Item);
        rowItems.add(rowItem4Item);
        rowItems.add(rowItem5Item);
        rowPrices = new ArrayList<TextView>();
        rowPrices.add(rowItem1Price);
        rowPrices.add(rowItem2Price);
        rowPrices.add(rowItem3Price);
        rowPrices.add(rowItem4Price);
        rowPrices.add(rowItem5Price);
        int backgroundResId;
        // Title text and row background follow type; any type other than "reveal" or "skip" gets
        // the remove-letter title and trash background.
        if (type.equals("reveal")) {
            purchaseTitle.setText(getString(R.string.reveal_letter));
            backgroundResId = R.drawable.purchase_star_button;
        } else if (type.equals("skip")) {
            purchaseTitle.setText(getString(R.string.skip));
            backgroundResId = R.drawable.purchase_skip_button;
        } else {
            purchaseTitle.setText(getString(R.string.remove_letter));
            backgroundResId = R.drawable.purchase_trash_button;
        }
        // i is declared outside the loop so that afterwards it equals itemList.size(), the first
        // row not used by a paid item.
        int i = 0;
        for (; i < itemList.size(); i++) {
            String itemID = itemList.get(i);
            SkuDetails details = refInventory.getSkuDetails(itemID);
            // A SKU with no details keeps its row's layout defaults and gets no click listener, so
            // it cannot be bought from here.
            if (details != null) {
                // The tag holds the list index; for example, row 2 tagged 2 makes
                // purchaseClickListener buy itemList.get(2).
                rows.get(i).setTag(i);
                rows.get(i).setOnClickListener(purchaseClickListener);
                rows.get(i).setBackgroundResource(backgroundResId);
                rowItems.get(i).setText("+" + String.valueOf(itemMapping.get(itemID)));
                rowPrices.get(i).setText(details.getPrice());
            }
        }
        // The first unused row offers a free item to non-paying users
        if (i < 5 && type.equals("remove") && UserState.sharedState().getUser().getPaidUser() == 0) {
            freeItem = rows.get(i);
            freeItem.setTag(i);
            freeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareAndShowFreeItemScreen();
                }
            });
            if (type.equals("reveal")) {
                freeItem.setBackgroundResource(R.drawable.free_star_button);
            } else {
                freeItem.setBackgroundResource(R.drawable.free_trash_button);
            }
            rowItems.get(i).setText("+1");
            rowPrices.get(i).setText("FREE");
            i++;
            // The free row is shown only while the game activity reports a cached video ad, since
            // claiming it plays a rewarded video.
            if (GameActivity._activity.ads.hasCachedVideoAds()) {
                freeItem.setVisibility(View.VISIBLE);
            } else {
                freeItem.setVisibility(View.GONE);
            }
        }
    }

    static final String TAG = "PurchaseActivity";

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        String hostname = "payval-mobile.publisher.example";
                        String url = "https://" + hostname + "/gp_verify.php";

                        // The appid, the raw purchase JSON and its signature are posted so the
                        // server can check the receipt before anything is credited.
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("appid", Config.SWAVES_APPID);
                        params.put("receipt", purchase.getOriginalJson());
                        params.put("signature", purchase.getSignature());

                        Log.i("purchase url", " url: " + url);
                        client.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                // Stays -1 when no SKU in itemList matches the purchase, so the
                                // log line below shows that nothing was credited.
                                int amount = -1;
                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    // Only a JSON status of 1 counts as verified; any other status
                                    // or unparsable response shows an error and credits nothing.
                                    if (jObj.getInt("status") == 1) {
                                        // The loop stops at the first SKU equal to the purchased
                                        // one, so the credit is applied once per response.
                                        for (String itemID : itemList) {
                                            if (!purchase.getSku().equals(itemID)) {
                                                continue;
                                            }
                                            amount = itemMapping.get(itemID);
                                            if (type.equals("reveal")) {
                                                // Example: 10 stars plus an amount of 5 gives 15,
                                                // and the user is marked as paid, which hides the
                                                // free row next time.
                                                long newStarCount = UserState.sharedState().getUser().getStarCount() + amount;
                                                UserState.sharedState().getUser().setStarCount(newStarCount);
                                                UserState.sharedState().getUser().setPaidUser(1L);
                                            } else if (type.equals("skip")) {
                                                long newSkipCount = UserState.sharedState().getUser().getSkipCount() + amount;
                                                UserState.sharedState().getUser().setSkipCount(newSkipCount);
                                                UserState.sharedState().getUser().setPaidUser(1L);
                                            } else if (type.equals("remove")) {
                                                long newDeleteCount = UserState.sharedState().getUser().getDeleteCount() + amount;
                                                UserState.sharedState().getUser().setDeleteCount(newDeleteCount);
                                                UserState.sharedState().getUser().setPaidUser(1L);
                                            }
                                            // State is saved before the game activity refreshes,
                                            // so the refresh reads the new counts.
                                            UserState.sharedState().saveState();
                                            GameActivity._activity.refreshItems();
                                            break;
                                        }
                                        // The purchase is reported with the price and currency
                                        // from refInventory, plus the androidId and fbId extras.
                                        Bundle extras = getIntent().getExtras();
                                        if (extras != null) {
                                            SkuDetails details = refInventory.getSkuDetails(purchase.getSku());
                                            String androidId = extras.getString("androidId");
                                            String fbId = extras.getString("fbId");
                                            RestAPIHelper.purchase(androidId, purchase.getSku(), details.getPrice(), details.getCurrency(), fbId);
                                        }
                                        // After finish, isFinishing returns true, so the dismiss
                                        // below runs only on the error paths.
                                        PurchaseActivity.this.finish();
                                    } else {
                                        complain("Error while verifying purchase");
                                    }
                                } catch (JSONException e) {
                                    complain("Error while verifying purchase");
                                }
                                Log.d(TAG, "Done with amount: " + amount);
                                if (!PurchaseActivity.this.isFinishing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    } else {
                        // Consumption failed, so no receipt is sent and the loading dialog is
                        // cleared unless the activity is already closing.
                        complain("Error while consuming: " + result);
                        if (!PurchaseActivity.this.isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            };

    /**
     * Receives owned purchases and SKU details; it is the only place refInventory is set and
     * updateUI is called.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                complain("Problem setting up in-app billing" + result);
                progressDialog.dismiss();
            } else {
                refInventory = inventory;
                // Clear all pending consumption
                for (String itemID : itemList) {
                    Purchase currentPurchase = inventory.getPurchase(itemID);
                    if (currentPurchase != null && verifyDeveloperPayload(currentPurchase)) {
                        mHelper.consumeAsync(inventory.getPurchase(itemID), mConsumeFinishedListener);
                    }
                }
                // The rows are filled only after refInventory is set, because updateUI reads SKU
                // details from it.
                updateUI();
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Reached through handleActivityResult after the billing purchase screen closes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                // A failed or cancelled purchase ends here with an error alert and the loading
                // dialog removed.
                complain("Error purchasing: " + result);
                progressDialog.dismiss();
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            } else {
                // Only SKUs in this screen's itemList are consumed and so verified and credited.
                for (String itemID : itemList) {
                    if (purchase.getSku().equals(itemID)) {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }
            }
        }
    };

    /**
     * Returns true for any purchase whose developer payload is non-null, whatever its content.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return (payload != null);
    }

    private void prepareAndShowFreeItemScreen() {
        // The dialog is built once and reused; the image and button listeners below are set again
        // on each call.
        if (freeItemScreen == null) {
            freeItemScreen = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            freeItemScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            freeItemScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            freeItemScreen.setContentView(R.layout.free_item_screen);
        }
        ImageView dialog = ((ImageView)freeItemScreen.findViewById(R.id.dialog));
        // For "reveal" or "remove" the matching image is set; any other type keeps the layout's or
        // the previous image.
        if (type.equals("reveal")) {
            dialog.setImageResource(R.drawable.free_star_dialog);
        } else if (type.equals("remove")) {
            dialog.setImageResource(R.drawable.free_trash_dialog);
        }
        Button watchBtn = ((Button)freeItemScreen.findViewById(R.id.watch_button));
        watchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rewarded video is played by the game activity, so this screen closes right
                // away rather than waiting for it.
                GameActivity._activity.showRewardedVideo();
                PurchaseActivity.this.finish();
            }
        });
        Button closeBtn = ((Button)freeItemScreen.findViewById(R.id.close_button));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeItemScreen.dismiss();
            }
        });
        freeItemScreen.show();
    }

    View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag is its index in itemList, set in updateUI.
            int idx = (Integer)v.getTag();
            String payload = "";
            // The loading dialog stays up until the purchase or consume callbacks dismiss it or
            // the activity finishes.
            progressDialog.show();
            mHelper.launchPurchaseFlow(PurchaseActivity.this, itemList.get(idx), RC_REQUEST, mPurchaseFinishedListener, payload);
        }
    };

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Logs under TAG and shows the same text in a modal alert prefixed with "Error: ".
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }

    /**
     * Request code passed to launchPurchaseFlow; mHelper uses it to recognise its own result in
     * onActivityResult.
     */
    private int RC_REQUEST = 1010;
}
