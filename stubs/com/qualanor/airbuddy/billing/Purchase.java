/*
 * Stand-in for the Google Play in-app billing helper's Purchase: one owned item. The token is the
 * order id; the last field is what the buyer's side attached: the developer payload on Google Play,
 * the user id on Amazon (AmazonIabHelper).
 */
package com.qualanor.airbuddy.billing;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String itemType, String sku, String token, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
