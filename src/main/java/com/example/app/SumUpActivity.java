package com.example.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sumup.merchant.reader.api.SumUpCheckout;

import java.math.BigDecimal;

/**
 * 刷卡支付: takes the card payment for the amount the page asked, with the order's uuid as the
 * foreign transaction id, and hands the result to MainActivity.button_back.
 */
public class SumUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("charge".equals(intent.getStringExtra("action"))) {
            String uuid = intent.getStringExtra("uuid");
            SumUpCheckout.Result result = SumUpCheckout.checkout(new BigDecimal(intent.getStringExtra("total")),
                    intent.getStringExtra("title"), intent.getStringExtra("email"), intent.getStringExtra("sms"), uuid);
            MainActivity.instance.button_back(result.code, result.message, uuid, result.transactionCode);
        }
        finish();
    }
}
