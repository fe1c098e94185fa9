package com.qualanor.airbuddy.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.qualanor.airbuddy.log.DebugLog;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.List;
import java.util.Set;

/**
 * Wrapper for Amazon In-App-Purchases.
 * Provides inventory for products.
 */
public class AmazonIabHelper extends BasePurchasingObserver {
    /**
     * Recreated by every inventory query and filled page by page from purchase updates responses.
     * Handed to the inventory listener when the query ends.
     */
    Inventory inventory;

    // Is setup done?
    boolean setupDone = false;

    // Has this helper been disposed of?
    boolean disposed = false;

    boolean subscriptionsEnabled = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    boolean asyncInProgress = false;

    // (for logging/debugging)
    // if asyncInProgress == true, what asynchronous operation is in progress?
    String asyncOperationName = "";

    // Developer id passed in at construction
    String developerId = null;

    /**
     * Default value until onSdkAvailable reports the real mode; passed to the setup listener with
     * the result.
     */
    boolean sandboxMode = true;

    // Enables debug logging
    boolean loggingEnabled = false;

    AmazonSetupListener setupListener;

    InventoryListener inventoryListener;

    AmazonPurchaseListener purchaseListener;

    /**
     * Holds the application context rather than the one passed in.
     */
    Context appContext;

    String logTag = "AmazonIabHelper";

    /**
     * The SDK observer base receives the passed context. Nothing is registered until startSetup.
     */
    public AmazonIabHelper(Context ctx, String developerId) {
        super(ctx);

        appContext = ctx.getApplicationContext();
        this.developerId = developerId;

        logDebug("IAB helper created.");
    }

    /**
     * Starts set-up process.
     *
     * @param listener The listener notified when setup is complete
     */
    public void startSetup(final AmazonSetupListener listener) {
        // Can't use this object once disposed
        checkNotDisposed();

        // setupDone is only set by notifySetupResult, which runs from onGetUserIdResponse, so
        // setup finishes after this method returns.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        // Register this observer with the SDK
        PurchasingManager.registerObserver(this);

        setupListener = listener;
    }

    /**
     * After this, every call guarded by checkNotDisposed throws IllegalStateException. Only
     * purchaseListener is cleared, so a purchase result that still arrives is dropped. Setup and
     * inventory listeners still receive their results.
     */
    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        disposed = true;
        appContext = null;
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Starts an in-app purchase for the given SKU.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   AmazonPurchaseListener listener, String extraData) {
        // Defaults the item type to "inapp".
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    /**
     * Starts a purchase request for the given SKU. The activity, item type, request code and
     * extra data are not passed to the Amazon SDK.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   AmazonPurchaseListener listener, String extraData) {
        // Both checks throw before startAsyncOperation sets the flag, so a rejected call leaves no
        // operation marked in progress. The flag is cleared in onPurchaseResponse.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        startAsyncOperation("launchPurchaseFlow");
        // Replaces any earlier listener; only the latest one receives the purchase result.
        purchaseListener = listener;
        PurchasingManager.initiatePurchaseRequest(sku);
    }

    void logDebug(final String message) {
        if (loggingEnabled) {
            Log.d(logTag, message);
        }
    }

    /**
     * Unlike logDebug, this always logs, whatever loggingEnabled says.
     */
    void logError(final String message) {
        Log.e(logTag, "In-app billing error: " + message);
    }

    /**
     * Called when the SDK is available. Records the sandbox mode and requests the current userId.
     * @param isSandbox 'true' if the SDK is installed in its sandbox mode
     * @see com.amazon.inapp.purchasing.PurchasingObserver#onSdkAvailable(boolean)
     */
    @Override
    public void onSdkAvailable(final boolean isSandbox) {
        DebugLog.logFiltered("AmazonIABHelper", "onSdkAvailable: isSandboxMode: " + isSandbox);
        // Stored so notifySetupResult can pass it to the setup listener.
        sandboxMode = isSandbox;

        // The result arrives in the onGetUserIdResponse callback.
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * On a getUserId request, the current user of the application can be obtained.
     * Completes the setup process.
     */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        final String currentUserId;
        GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                currentUserId = getUserIdResponse.getUserId();
                DebugLog.logFiltered("AmazonIABHelper", "onGetUserIdResponse: save userId (" + currentUserId
                                    + ") as current user");
                // The result is only logged; isUserChanged always returns true.
                final boolean userChanged = isUserChanged(currentUserId);
                DebugLog.logFiltered("AmazonIABHelper", "onGetUserIdResponse: call onGetUserIdResponseSuccess for userId ("
                                    + currentUserId + ") userChanged (" + userChanged + ")");

                // Only success passes a user id. Both failure branches pass null, with the
                // response text as the message.
                notifySetupResult(true, currentUserId, null);
                break;

            case FAILED:
                final StringBuilder sb = new StringBuilder();
                sb.append("onGetUserIdResponse: FAILED, response=").append(getUserIdResponse);
                DebugLog.logFiltered("AmazonIABHelper", sb.toString());
                notifySetupResult(false, null, sb.toString());
                break;

            default:
                final StringBuilder bsb = new StringBuilder();
                bsb.append("onGetUserIdResponse: ").append(status).append(", response=");
                bsb.append(getUserIdResponse);
                DebugLog.logFiltered("AmazonIABHelper", bsb.toString());
                notifySetupResult(false, null, bsb.toString());
                break;
        }
    }

    /**
     * Notifies the setup result.
     * @param success Whether the setup was successful.
     * @param currentUserId The current userId of the application.
     * @param message The failure detail appended to the failure result.
     */
    void notifySetupResult(final boolean success, final String currentUserId, final String message) {
        // Set on failure as well, so checkSetupDone passes even after a failed setup.
        setupDone = true;
        if (setupListener != null) {

            // Built as a failure first and replaced on success. Here 0 is the success code, and 6
            // is used for every failure.
            IabResult result = new IabResult(6, "Setup failed. " + message);
            if (success) {
                result = new IabResult(0, "Setup successful.");
            }
            setupListener.onAmazonSetupFinished(result, sandboxMode, currentUserId);
        }
    }

    /**
     * Always reports the user as changed.
     * @param currentUserId the current userId
     * @return true
     */
    private boolean isUserChanged(final String currentUserId) {
        boolean userChanged = true;
        return userChanged;
    }

    /**
     * Logs the outcome of an item data request.
     * */
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        final ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
        switch(status) {
            // valid SKUs are available, and one or more invalid SKUs in request
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: {
                final Set unavailableSkus = itemDataResponse.getUnavailableSkus();
                if (unavailableSkus.isEmpty()) {
                    //all SKU's requested in getItemData were valid
                }
            }
            // successful, item data is in the itemDataResponse object
            case SUCCESSFUL: {
                Log.d("AmazonIABHelper", "onItemDataResponse: successful.  The item data map in " +
                        "this response includes the valid SKUs");
                break;
            }

            case FAILED: {
                Log.d("AmazonIABHelper", "onItemDataResponse: failed, should retry request");
                break;
            }
        }
    }

    /**
     * Queries the inventory. This will query all items and subscriptions
     *
     * @see InventoryListener
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus, final InventoryListener listener) {
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        startAsyncOperation("refresh inventory");
        inventoryListener = listener;

        // create a new inventory to be returned upon completion
        createInventory();

        // makes a purchaseUpdatesRequest which will have a callback for 'onPurchaseUpdatesResponse'
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    /**
     * Queries the inventory. This will query all items and subscriptions
     *
     * @see InventoryListener
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }


    /***
     * Ensures that a setup has been done and will throw an IllegalStateException otherwise
     * @param operation The operation
     */
    void checkSetupDone(final String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void startAsyncOperation(final String opName) {
        // Only one operation may run at a time. A second start before endAsyncOperation throws,
        // naming both operations.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + opName + ") because another " +
                    "async operation(" + asyncOperationName + ") is in progress.");
        }
        asyncOperationName = opName;
        asyncInProgress = true;
        logDebug("Starting async operation: " + opName);
    }

    /**
     * Clears the flag whichever operation is running; called from notifyInventoryResult and
     * onPurchaseResponse.
     */
    void endAsyncOperation() {
        logDebug("Ending async operation: " + asyncOperationName);
        asyncOperationName = "";
        asyncInProgress = false;
    }

    /**
     * Creates an empty inventory.
     */
    void createInventory() {
        inventory = new Inventory();
    }

    void notifyInventoryResult(boolean success) {
        // Cleared before the listener runs, so the listener can start another operation.
        endAsyncOperation();
        if (inventoryListener != null) {
            IabResult result = new IabResult(6,
                    "Query Inventory failed.");
            if (success) {
                result = new IabResult(0, "Query Inventory successful.");
            }
            // The inventory is handed over on failure too, holding whatever pages were added
            // before the failing response.
            inventoryListener.onAmazonInventoryFinished(result, inventory);
        }
    }

    /**
     * Called after the device sends a {@link PurchasingManager#initiatePurchaseUpdatesRequest(Offset)}
     * call. This provides the receipts and revoked SKUs and a status of the {@link PurchaseUpdatesResponse#getPurchaseUpdatesRequestStatus()}
     *
     * @param purchaseUpdatesResponse
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        purchaseUpdatesResponse.getUserId();
        final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
        switch(status) {
            // Any Purchases or revoked SKUs are in the response, process them
            case SUCCESSFUL: {
                // Process receipts
                final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();

                // Get the revoked skus
                final Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
                // When both sets are empty, nothing is added, but the offset handling below still
                // runs.
                if (!receipts.isEmpty() || !revokedSkus.isEmpty()) {
                    for (String revokedSku : revokedSkus) {
                        DebugLog.logFiltered("AmazonIABHelper","onPurchaseUpdatesResponse: Revoked SKU " + revokedSku);
                    }

                    for (Receipt receipt : receipts) {
                        DebugLog.logFiltered(
                                "AmazonIABHelper",
                                "onPurchaseUpdatesResponse: receipt itemType (" + receipt.getItemType() + ")"
                                        + " SKU (" + receipt.getSku() + ") purchaseToken ("
                                        + receipt.getPurchaseToken() + ")"
                        );

                        String skuType = "";
                        // Consumables and entitlements map to "inapp" and subscriptions to "subs".
                        // Any other type keeps an empty string.
                        switch(receipt.getItemType()) {
                            case CONSUMABLE:
                            case ENTITLED:
                                skuType = "inapp";
                                break;
                            case SUBSCRIPTION:
                                skuType = "subs";
                                break;
                        }

                        // Check if the sku is revoked.
                        boolean isSkuRevoked = false;

                        /*
                         * Only add Entitlement items to the inventory if the sku is not revoked
                         * A revoked entitlement item for a user, should remove the entitlement item
                         * from that user's inventory
                         */
                        if (receipt.getItemType() == Item.ItemType.ENTITLED) {
                            // Check if the entitlement is revoked.
                            String sku = receipt.getSku();
                            // An entitled receipt is dropped when its SKU appears anywhere in the
                            // revoked set.
                            for (String revokedSku : revokedSkus) {
                                if (revokedSku.equals(sku)) {
                                    isSkuRevoked = true;
                                }
                            }
                        }
                        // Consumable and subscription receipts are always added, even when their
                        // SKU is listed as revoked.
                        if (!isSkuRevoked) {
                            final Purchase purchase = new Purchase(skuType, receipt.getSku(),
                                                                   receipt.getPurchaseToken(),
                                                                   purchaseUpdatesResponse.getUserId());
                            // Each page adds to the same inventory created in queryInventoryAsync.
                            inventory.addPurchase(purchase);
                        }
                    }
                }

                final Offset newOffset = purchaseUpdatesResponse.getOffset();

                // More purchase updates are available. Initiate another purchase updates request
                // with the new offset in case the set is too large to return in a single request
                if (purchaseUpdatesResponse.isMore()) {
                    DebugLog.logFiltered("AmazonIABHelper", "onPurchaseUpdatesResponse: more updates, call initiatePurchaseUpdatesRequest with offset: "
                                        + newOffset);

                    // The async operation is not ended here; the next response continues the same
                    // query.
                    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);

                } else {
                    // all done, notify listener
                    notifyInventoryResult(true);
                }
                break;
            }

            case FAILED: {
                final StringBuilder sb = new StringBuilder();
                sb.append("onPurchaseUpdatesResponse: FAILED, response=").append(purchaseUpdatesResponse);
                DebugLog.logFiltered("AmazonIABHelper", sb.toString());
                // A failure on any page ends the whole query.
                notifyInventoryResult(false);
                break;
            }

            default: {
                final StringBuilder bsb = new StringBuilder();
                bsb.append("onPurchaseUpdatesResponse: ").append(status).append(", response=");
                bsb.append(purchaseUpdatesResponse);
                DebugLog.logFiltered("AmazonIABHelper", "onPurchaseUpdatesResponse: " + status);
                notifyInventoryResult(false);
                break;
            }
        }
    }

    /**
     * Callback when a purchase started by
     * {@link com.amazon.inapp.purchasing.PurchasingManager#initiatePurchaseRequest(String)}
     * is finished.
     *
     * @param purchaseResponse Information about the purchase flow
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId();
        final String userId = purchaseResponse.getUserId();
        final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();

        DebugLog.logFiltered("AmazonIABHelper", "onPurchaseResponse: requestId (" + requestId
                            + ") userId (" + userId + ") purchaseRequestStatus (" + status
                            + ")");

        // result is set in every branch. purchase is set only on SUCCESSFUL and ALREADY_ENTITLED;
        // otherwise the listener gets null.
        IabResult result = null;
        Purchase purchase = null;
        switch (status) {
            case SUCCESSFUL: {
                final Receipt receipt = purchaseResponse.getReceipt();
                DebugLog.logFiltered(
                        "AmazonIABHelper",
                        "onPurchaseResponse: receipt itemType (" + receipt.getItemType() + ")"
                                + " SKU (" + receipt.getSku() + ") purchaseToken ("
                                + receipt.getPurchaseToken() + ")");
                String itemType = "";
                switch(receipt.getItemType()) {
                    case CONSUMABLE:
                    case ENTITLED:
                        itemType = "inapp";
                        break;
                    case SUBSCRIPTION:
                        itemType = "subs";
                        break;
                }

                purchase = new Purchase(itemType, receipt.getSku(), receipt.getPurchaseToken(), purchaseResponse.getUserId());
                result = new IabResult(0, "Success");
                break;
            }
            case ALREADY_ENTITLED: {
                DebugLog.logFiltered("AmazonIABHelper", "onPurchaseResponse: already entitled");
                // This purchase has an empty SKU and token. Code 7 rather than 0 separates it from
                // a new purchase.
                purchase = new Purchase("inapp", "", "", purchaseResponse.getUserId());
                result = new IabResult(7,
                        "Already owned");
                break;
            }
            case INVALID_SKU: {
                DebugLog.logFiltered("AmazonIABHelper", "onPurchaseResponse: Invalid SKU!");
                result = new IabResult(6,
                            "onPurchaseResponse: Invalid SKU!");
                break;
            }
            case FAILED: {
                final StringBuilder sb = new StringBuilder();
                sb.append("onPurchaseResponse: FAILED, response = ").append(purchaseResponse);
                DebugLog.logFiltered("AmazonIABHelper", sb.toString());
                result = new IabResult(6, sb.toString());
                break;
            }
            default: {
                final StringBuilder bsb = new StringBuilder();
                bsb.append("onPurchaseResponse: ").append(status).append(", response = ");
                bsb.append(purchaseResponse);
                DebugLog.logFiltered("AmazonIABHelper", bsb.toString());
                result = new IabResult(6, bsb.toString());
                break;
            }
        }
        // Ended for every status and before the listener runs, so the listener may start a new
        // purchase.
        endAsyncOperation();
        if (purchaseListener != null) purchaseListener.onAmazonPurchaseFinished(result, purchase);
    }
}
