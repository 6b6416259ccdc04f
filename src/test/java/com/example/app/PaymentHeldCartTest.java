/*
 * Tests held carts, payments and page-facing helpers through the "Android" interface. Carts are
 * held, resumed, deleted and searched with pendingPage, whose query filters by hold number,
 * operator text, type, time and page. Cash and card payments are checked against the saved order
 * JSON, the JavaScript last evaluated by the activity and the receipt data from printOrder,
 * including VAT taken out of gross prices. A card payment starts a separate activity, which each
 * card test builds by hand, and the checkout's static approving switch is reset after use. The
 * last tests cover network state, the second display, toasts and the goods timer.
 */
package com.example.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.app.sql.GoodsDataSyncService;
import com.example.app.sql.PendingCartService;
import com.example.app.sql.ShoppingCartService;
import com.example.app.sql.SyncOrderDataService;
import com.example.app.sql.bean.PendingCartVO;
import com.sumup.merchant.reader.api.SumUpCheckout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PaymentHeldCartTest extends TillTestBase {

    /** 1001 Mineral Water 2.50 x2 = 5.00 (vat .19), 1002 Green Tea 3.20 x1 (vat .07): 8.20 */
    private void fillCart() throws Exception {
        // Goods are loaded only when no backend exists yet, so a second call in one test only adds
        // the lines again.
        if (backend == null) loadGoods();
        android.addOrderItem("1001", 2);
        android.addOrderItem("1002", 1);
    }

    private JSONObject cart() {
        return JSON.parseObject(android.getShoppingCart());
    }

    private int lines(JSONObject cart) {
        return cart.getJSONArray("cartList").getJSONObject(0).getJSONArray("skuList").size();
    }

    private JSONObject page(String json) {
        // pendingPage wraps its page in a result object; the queries use fastjson's lenient syntax
        // with single quotes and bare keys.
        return JSON.parseObject(android.pendingPage(json)).getJSONObject("result");
    }

    private JSONObject order(String uuid) {
        // Reads the saved order back from the database by its uuid and parses its stored JSON.
        return JSON.parseObject(SyncOrderDataService.getInstance().findById(MainActivity.dataBase, uuid).getJsonStr());
    }

    private String lastJs() {
        // This is the JavaScript last run in the activity's WebView, which is how the till passes
        // results to the page.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private void startSumUp() {
        // Charging only starts the card activity, so the test checks the intent's target and
        // builds that activity from it to let the checkout run.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(SumUpActivity.class.getName(), i.getComponent().getClassName());
        Robolectric.buildActivity(SumUpActivity.class, i).setup();
    }

    @Test
    public void pendingHoldsTheCartAndResumeBringsItBack() throws Exception {
        fillCart();
        // Holding answers code 200 and empties the cart, and the hold keeps the cart itself, at
        // 8.20, as its content.
        assertEquals(200, JSON.parseObject(android.pending()).getIntValue("code"));
        assertEquals(0, lines(cart()));
        JSONObject p = page("{}");
        assertEquals(1, p.getIntValue("total"));
        JSONObject rec = p.getJSONArray("records").getJSONObject(0);
        assertEquals("PENDING", rec.getString("type"));
        assertEquals("8.20", rec.getJSONObject("content").getJSONObject("priceDetailDTO").getString("flowPrice"));
        String id = rec.getString("id");

        // An unknown id answers code 4001 instead of "ok", and a resumed cart leaves the held
        // list.
        assertEquals(4001, JSON.parseObject(android.pendingResumeCart("99")).getIntValue("code"));
        assertEquals("ok", android.pendingResumeCart(id));
        JSONObject c = cart();
        assertEquals(2, lines(c));
        assertEquals("8.20", c.getJSONObject("priceDetailDTO").getString("flowPrice"));
        assertEquals(0, page("{}").getIntValue("total"));

        // A second hold gets a new id, read from the page, and deletePending removes it without
        // resuming.
        android.pending();
        android.deletePending(page("{}").getJSONArray("records").getJSONObject(0).getString("id"));
        assertEquals(0, page("{}").getIntValue("total"));
    }

    @Test
    public void pendingPageFiltersByNumberOperatorTypeTimeAndPages() throws Exception {
        loadGoods();
        // The first operator makes hold 1 through pending. The second makes hold 2 through
        // pendingfromService with the cart's JSON, and hold 3 is a REVERSAL of that same cart.
        android.setOperator("Anna", "1", "J07");
        fillCart();
        android.pending();
        android.setOperator1("Ben", "2", "J08");
        fillCart();
        String ben = JSON.toJSONString(ShoppingCartService.shoppingCartBean);
        assertEquals(200, JSON.parseObject(android.pendingfromService(ben, "PENDING")).getIntValue("code"));
        assertEquals(0, lines(cart()));
        android.reversalOrder(ben);
        assertEquals(3, page("{}").getIntValue("total"));
        // hold 1 was made long ago
        PendingCartVO first = PendingCartService.getInstance().getPendingCartVOList().get(0);
        first.setCreateTime("2025-01-10T08:00:00.000Z");

        // The operator filter matches text inside either the name or the job number: a name prefix
        // finds hold 1, and the second job number finds holds 2 and 3.
        assertIds("[2]", "{pendingNumber:'2'}");
        assertIds("[1]", "{operator:'Ann'}");
        assertIds("[2,3]", "{operator:'J08'}");
        assertIds("[3]", "{type:'REVERSAL'}");
        assertIds("[1,2]", "{type:'PENDING'}");
        // Only hold 1 was created before the cut time, so start and end bounds split it from the
        // rest, and a start far ahead finds nothing.
        assertIds("[2,3]", "{startPaymentTime:'2025-06-01T00:00:00.000Z'}");
        assertIds("[1]", "{endPaymentTime:'2025-06-01T00:00:00.000Z'}");
        assertIds("[1]", "{startPaymentTime:'2025-01-01T00:00:00.000Z',endPaymentTime:'2025-06-01T00:00:00.000Z'}");
        assertIds("[]", "{startPaymentTime:'2099-01-01T00:00:00.000Z'}");
        assertIds("[2]", "{operator:'Ben',type:'PENDING'}");
        // Pages count from 1 in id order, and page 3 of size 2 lies past the end.
        assertIds("[1,2]", "{pageNumber:1,pageSize:2}");
        assertIds("[3]", "{pageNumber:2,pageSize:2}");
        assertIds("[]", "{pageNumber:3,pageSize:2}");

        // A hold keeps the operator's name, job number and member id from the time it was made.
        JSONObject p = page("{type:'REVERSAL'}");
        assertEquals(1, p.getIntValue("total"));
        JSONObject rec = p.getJSONArray("records").getJSONObject(0);
        assertEquals("Ben", rec.getString("operator"));
        assertEquals("J08", rec.getString("jobNum"));
        assertEquals("2", rec.getString("operatorMemberId"));
        assertEquals("8.20", rec.getJSONObject("content").getJSONObject("priceDetailDTO").getString("flowPrice"));
        assertEquals("Anna", page("{pendingNumber:'1'}").getJSONArray("records").getJSONObject(0).getString("operator"));
    }

    private void assertIds(String ids, String query) {
        JSONObject p = page(query);
        JSONArray got = new JSONArray();
        for (int i = 0; i < p.getJSONArray("records").size(); i++) got.add(p.getJSONArray("records").getJSONObject(i).getIntValue("id"));
        assertEquals(query, ids, got.toJSONString());
    }

    @Test
    public void setOperatorClearsTheCartSetOperator1KeepsItAndTheOrderCarriesTheOperator() throws Exception {
        fillCart();
        // setOperator empties the cart while setOperator1 keeps it, and the paid order's memberId
        // is the operator member id given, 2.
        android.setOperator("Anna", "1", "J07");
        assertEquals(0, lines(cart()));
        fillCart();
        android.setOperator1("Ben", "2", "J08");
        assertEquals(2, lines(cart()));
        android.paymentSuccessful("CASH", "op-1", "");
        assertEquals("2", order("op-1").getString("memberId"));
        JSONObject print = JSON.parseObject(android.printOrder());
        assertEquals("Ben", print.getJSONObject("order").getString("operator"));
        assertEquals("J08", print.getString("jobNum"));
    }

    @Test
    public void cardPaymentNotPaidKeepsTheCartAndTellsThePage() throws Exception {
        fillCart();
        // Charging saves the order before any card work, marked as processing and not successful,
        // with the charged amount as its total.
        android.charge("8.20", "Till", "", "", "card-1");
        JSONObject o = order("card-1");
        assertEquals("payment processing", o.getString("paymentResult"));
        assertEquals("8.20", o.getString("totalPrice"));
        assertFalse(o.getBoolean("success"));
        startSumUp();
        // Without a reader the checkout ends with code 2; the order records the failure, and the
        // page learns of it through sumupPay.
        await(() -> order("card-1").getIntValue("paymentResultCode") == 2);
        o = order("card-1");
        assertFalse(o.getBoolean("success"));
        assertEquals("Transaction failed: no card reader", o.getString("paymentResult"));
        assertEquals("javascript:sumupPay('2', 'Transaction failed: no card reader', '');", lastJs());
        // Once pending main-thread work has run, the failed payment must still have left the cart
        // intact.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lines(cart()));
    }

    @Test
    public void cardPaymentApprovedPaysTheOrderAndClearsTheCart() throws Exception {
        fillCart();
        // The approving switch is static, so finally turns it off even when the charge throws,
        // keeping other tests on the failing path.
        SumUpCheckout.setApproving(true);
        try {
            android.charge("8.20", "Till", "anna@example.com", "", "card-2");
            startSumUp();
        } finally {
            SumUpCheckout.setApproving(false);
        }
        // An approved payment clears the cart. The order gets success, code 1, a serial of M plus
        // 24 digits and a receivable number starting with T, and the receipt shows that serial.
        await(() -> lines(cart()) == 0);
        JSONObject o = order("card-2");
        assertTrue(o.getBoolean("success"));
        assertEquals(1, o.getIntValue("paymentResultCode"));
        assertTrue(o.getString("orderSerialId"), o.getString("orderSerialId").matches("M\\d{24}"));
        assertTrue(o.getString("receivableNo").startsWith("T"));
        assertNotNull(o.getString("createTime"));
        assertNotNull(o.getString("createTimeStr"));
        assertTrue(lastJs().startsWith("javascript:sumupPay('1', 'Transaction successful: 8.20 for card-2'"));
        JSONObject print = JSON.parseObject(android.printOrder());
        assertEquals(o.getString("orderSerialId"), print.getJSONObject("order").getString("orderSerialId"));
        assertEquals("SumUp", print.getString("paymentMethodValue"));
    }

    @Test
    public void checkPaymentResultAnswersOnceThenEmpty() throws Exception {
        fillCart();
        android.charge("8.20", "Till", "", "", "card-3");
        startSumUp();
        // The first check returns the stored result with code, uuid and message; a second check,
        // or a check for an unknown uuid, answers "{}".
        JSONObject r = JSON.parseObject(android.checkPaymentResult("card-3"));
        assertEquals(2, r.getIntValue("resultCode"));
        assertEquals("card-3", r.getString("uuid"));
        assertEquals("Transaction failed: no card reader", r.getString("message"));
        assertEquals("{}", android.checkPaymentResult("card-3"));
        assertEquals("{}", android.checkPaymentResult("nobody"));
    }

    @Test
    public void cashPaymentSavesAPaidOrderAndReadiesTheReceipt() throws Exception {
        // With no paid order yet there is no receipt, so printOrder answers "-1".
        assertEquals("-1", android.printOrder());
        fillCart();
        assertEquals("0", android.getOrderDataCount());
        // The receivable number passed in is kept on the order, and the paid order raises the
        // upload count from 0 to 1.
        assertEquals("1", android.paymentSuccessful("CASH", "cash-1", "R-9"));
        assertEquals("1", android.getOrderDataCount());
        JSONObject o = order("cash-1");
        assertTrue(o.getBoolean("success"));
        assertEquals("CASH", o.getString("paymentMethod"));
        assertEquals("R-9", o.getString("receivableNo"));
        assertEquals("8.20", o.getString("totalPrice"));
        assertEquals(0, lines(cart()));
        JSONObject print = JSON.parseObject(android.printOrder());
        assertEquals("Cash", print.getString("paymentMethodValue"));
        JSONArray items = print.getJSONArray("orderItems");
        assertEquals("Mineral Water", items.getJSONObject(0).getString("goodsNameEn"));
        assertEquals(2, items.getJSONObject(0).getIntValue("num"));
        assertEquals("5.00", items.getJSONObject(0).getJSONObject("priceDetailDTO").getString("goodsPrice"));
        assertEquals("3.20", items.getJSONObject(1).getJSONObject("priceDetailDTO").getString("goodsPrice"));
        JSONObject total = print.getJSONObject("order").getJSONObject("priceDetailDTO");
        assertEquals("8.20", total.getString("goodsPrice"));
        assertEquals(8.20, total.getDoubleValue("flowPrice"), 1e-9);
        // VAT is taken out of gross prices: 5.00 x 0.19/1.19 = 0.7983 plus 3.20 x 0.07/1.07 =
        // 0.2093 makes 1.0077, shown as 1.01.
        assertEquals("1.01", print.getString("vatAmount"));
        // an order that can't be recorded is no success
        backend.goods.get(0).remove("price");
        // The reload leaves 1001 without a price, so a cart with a new line of it must make the
        // payment answer "-1".
        GoodsDataSyncService.getInstance().sendGetRequestGoodsAsync(MainActivity.dataBase);
        android.addOrderItem("1001", 1);
        assertEquals("-1", android.paymentSuccessful("CASH", "cash-2", ""));
    }

    /** VAT per line = (line - its share of the order-wide reductions) * vat/(1+vat); the last line takes the rest. */
    @Test
    public void printOrderSpreadsOrderWideReductionsOverTheLinesForVat() throws Exception {
        // whole-order discount to 6.56: 1.64 off 8.20; 5.00 -> 4.00 (0.638655), 3.20 -> 2.56 (0.167477)
        assertEquals("0.81", paidVat("{adjustType:'TRADE_DISCOUNT',adjustValue:6.56}"));
        // 1001 repriced to 4.00 (lines 7.20), order to 5.40, clerk halves it to 2.70: 4.50 off 7.20;
        // 4.00 -> 1.50 (0.239496), 3.20 -> 1.20 (0.078505)
        assertEquals("0.32", paidVat("{adjustType:'SKU_PRICE',skuId:'1001',adjustValue:4.00,singleAdjustValue:2.00}",
                "{adjustType:'TRADE_PRICE',adjustValue:5.40}", "{adjustType:'CLERK_DISCOUNT',adjustValue:0.5}"));
        // printOrder reads the latest paid order, the second one here, whose flow price is the
        // 2.70 worked out above.
        assertEquals(2.70, JSON.parseObject(android.printOrder()).getJSONObject("order").getJSONObject("priceDetailDTO").getDoubleValue("flowPrice"), 1e-9);
    }

    /**
     * Each call fills the cart anew after the previous payment cleared it, and naming the uuid
     * after the adjustment count keeps the two orders apart.
     */
    private String paidVat(String... adjustments) throws Exception {
        fillCart();
        for (String a : adjustments) android.adjustPrice(a);
        android.paymentSuccessful("CASH", "vat-" + adjustments.length, "");
        return JSON.parseObject(android.printOrder()).getString("vatAmount");
    }

    @Test
    public void checkNetAndConnectivityChangesReachThePage() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed manager decides what checkNet reports: a connected Wi-Fi network gives "1",
        // no network gives "0".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("1", android.checkNet());
        // Each connectivity broadcast must reach the page as getNetFlag once the main looper has
        // run.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getNetFlag('1');", lastJs());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", android.checkNet());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getNetFlag('0');", lastJs());
        // A full cycle from pause to resume must leave exactly one network receiver registered,
        // not one per resume.
        controller.pause().stop().start().resume();
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof NetworkChangeReceiver).count());
    }

    @Test
    public void showContentUsesTheSecondDisplayOnlyWhenThereIsOne() {
        // With one display, showContent shows nothing; after a second display is added, it shows a
        // Presentation whose WebView loads the given HTML.
        android.showContent("<p>one</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        android.showContent("<p>Summe 8,20</p>");
        shadowOf(Looper.getMainLooper()).idle();
        Presentation p = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        WebView shown = (WebView) ((ViewGroup) p.findViewById(Window.ID_ANDROID_CONTENT)).getChildAt(0);
        assertEquals("<p>Summe 8,20</p>", shadowOf(shown).getLastLoadData().data);
    }

    @Test
    public void showToastShowsItsText() {
        android.showToast("Bon gedruckt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bon gedruckt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goodsTimerPullsChangedPrices() throws Exception {
        loadGoods();
        backend.goods.get(0).put("price", "2.80");
        // goodsTimer must bring the backend's new price into the in-memory goods list.
        android.goodsTimer();
        await(() -> GoodsDataSyncService.goodsSkuListParam.stream().anyMatch(g -> g.getId().equals("1001") && "2.80".equals(g.getPrice())));
    }
}
