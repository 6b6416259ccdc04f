package com.sumup.merchant.reader.api;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Stand-in for the SumUp card-reader SDK's checkout (a payment service and a card reader, neither
 * to be had here). There is no reader, so every checkout answers "not paid" (code 2), unless a
 * test's own call to setApproving(true) made the stand-in approve: then it answers code 1 with a
 * new transaction code.
 */
public final class SumUpCheckout {
    public static final int RESULT_SUCCESSFUL = 1;
    public static final int RESULT_ERROR = 2;

    private static volatile boolean approving;

    private SumUpCheckout() {
    }

    /** For tests only: whether checkouts are approved. */
    public static void setApproving(boolean approve) {
        approving = approve;
    }

    public static final class Result {
        public final int code;
        public final String message;
        public final String transactionCode;

        Result(int code, String message, String transactionCode) {
            this.code = code;
            this.message = message;
            this.transactionCode = transactionCode;
        }
    }

    public static Result checkout(BigDecimal total, String title, String receiptEmail, String receiptSms, String foreignTransactionId) {
        if (!SumUpState.isInitialized()) {
            return new Result(RESULT_ERROR, "SumUp SDK not initialised", "");
        }
        if (!approving) {
            return new Result(RESULT_ERROR, "Transaction failed: no card reader", "");
        }
        String transactionCode = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
        return new Result(RESULT_SUCCESSFUL, "Transaction successful: " + total.setScale(2) + " for " + foreignTransactionId, transactionCode);
    }
}
