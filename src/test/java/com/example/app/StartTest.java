package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class StartTest extends TillTestBase {

    @Test
    public void startsWithTheAndroidInterfaceAnsweringTheEmptyCart() {
        assertNotNull(android);
        JSONObject cart = JSON.parseObject(android.getShoppingCart());
        JSONObject cartList = cart.getJSONArray("cartList").getJSONObject(0);
        assertTrue(cartList.getJSONArray("skuList").isEmpty());
        assertEquals("0.00", cart.getJSONObject("priceDetailDTO").getString("flowPrice"));
        System.out.println("MainActivity is up: the \"Android\" interface answers on the WebView");
    }
}
