/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (com.amazon.inapp.purchasing.Offset), which no registry serves.
 * The position of a purchase updates request in the user's purchase history.
 */
package com.amazon.inapp.purchasing;

public final class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String position;

    private Offset(String position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return position;
    }
}
