package com.sumup.merchant.reader.api;

import android.content.Context;

/**
 * Stand-in for the SumUp card-reader SDK's start-up (the SDK is not served): it remembers that the
 * app started it, which SumUpCheckout needs before it takes a payment.
 */
public final class SumUpState {
    private static volatile Context context;

    private SumUpState() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static boolean isInitialized() {
        return context != null;
    }
}
