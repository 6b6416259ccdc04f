/*
 * Checks that a freshly started MainActivity exposes its "Android" interface, keeps the WebView
 * from loading mixed content, and reports an empty cart whose total is 0.00.
 */
package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class StartTest extends TillTestBase {

    @Test
    public void startsWithTheAndroidInterfaceAnsweringTheEmptyCart() {
        assertNotNull(android);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        JSONObject cart = JSON.parseObject(android.getShoppingCart());
        // Only the first cartList entry is checked; its skuList must be empty right after
        // start-up.
        JSONObject cartList = cart.getJSONArray("cartList").getJSONObject(0);
        assertTrue(cartList.getJSONArray("skuList").isEmpty());
        assertEquals("0.00", cart.getJSONObject("priceDetailDTO").getString("flowPrice"));
        System.out.println("MainActivity is up: the \"Android\" interface answers on the WebView");
    }
}
