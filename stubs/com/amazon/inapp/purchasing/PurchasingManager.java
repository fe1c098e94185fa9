/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing.PurchasingManager), which no registry serves.
 * No Amazon Appstore can be had, so this stand-in answers unpaid, each answer posted to the main
 * thread: the SDK is available (not sandbox), the user id is known, the purchase history is empty and
 * a purchase request fails. Only a test's own call to setOwnedReceipt puts a receipt into the history.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingManager {
    static final String USER_ID = "stand-in-user";

    private static BasePurchasingObserver observer = null;
    private static Receipt ownedReceipt = null;
    private static int requestCount = 0;

    /**
     * Test hook: the receipt that later purchase updates report, or null for none.
     */
    public static synchronized void setOwnedReceipt(Receipt receipt) {
        ownedReceipt = receipt;
    }

    public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        post(new Runnable() {
            @Override
            public void run() {
                purchasingObserver.onSdkAvailable(false);
            }
        });
    }

    public static synchronized String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        final BasePurchasingObserver target = observer;
        post(new Runnable() {
            @Override
            public void run() {
                target.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static synchronized String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = nextRequestId();
        final BasePurchasingObserver target = observer;
        final Set<Receipt> receipts = new HashSet<Receipt>();
        if (ownedReceipt != null) {
            receipts.add(ownedReceipt);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // The offset passed in comes back unchanged and more is always false, so a caller
                // that pages through updates stops after this single response, while the SDK
                // returns the offset of the next page.
                target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
                        Collections.<String>emptySet(), offset, false));
            }
        });
        return requestId;
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        final BasePurchasingObserver target = observer;
        post(new Runnable() {
            @Override
            public void run() {
                target.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String nextRequestId() {
        requestCount++;
        return "request-" + requestCount;
    }
}
