/*
 * Hosts the point-of-sale web page inside the Capacitor bridge WebView and exposes native cart,
 * pricing, member, pending-order, sync and printing logic to it through a JavaScript interface
 * registered as "Android". The page's calls read and mutate one shared cart,
 * ShoppingCartService.shoppingCartBean, together with the synced catalogue
 * GoodsDataSyncService.goodsSkuListParam and the member cache MemberService.memberListParam. A
 * card payment starts in charge(), which saves the order row through sumUpPaymentInit before
 * SumUpActivity opens. The outcome returns through button_back, which stores it in
 * SharedPreferences for polling, pushes it to the page's sumupPay function, and updates the saved
 * order on a background thread. Cart totals for display come from shoppingCartHandle, while
 * receipt totals and VAT are recomputed from Params.shoppingCartBeanPrintStr by
 * actuallyPaidFlowPrice and printOrderHandle.
 */
package com.example.app;

import android.app.Activity;
import android.app.Presentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.example.app.member.MemberService;
import com.example.app.sql.AppDatabase;
import com.example.app.sql.DateUtil;
import com.example.app.sql.GoodsDataSyncService;
import com.example.app.sql.GoodsSkuService;
import com.example.app.sql.PendingCartService;
import com.example.app.sql.ShoppingCartService;
import com.example.app.sql.SyncOfflineOrderDataService;
import com.example.app.sql.SyncOrderDataService;
import com.example.app.sql.bean.CartPriceDetailDTO;
import com.example.app.sql.bean.GoodsSkuVO;
import com.example.app.sql.bean.MonitorLogDTO;
import com.example.app.sql.bean.OrderItemBean;
import com.example.app.sql.bean.OrderItemVO;
import com.example.app.sql.bean.PaymentMethodEnum;
import com.example.app.sql.bean.PendingCartVO;
import com.example.app.sql.bean.PriceAdjustDTO;
import com.example.app.sql.bean.PriceDetailDTO;
import com.example.app.sql.bean.ResultCode;
import com.example.app.sql.bean.ResultUtil;
import com.example.app.sql.bean.ShoppingCartBean;
import com.example.app.sql.bean.SkuVO;
import com.example.app.sql.bean.TblCartMonitorLog;
import com.example.app.sql.bean.TblDiscountShortcut;
import com.example.app.sql.bean.TblGoodsSku;
import com.example.app.sql.bean.TblMember;
import com.example.app.sql.bean.TblOrder;
import com.example.app.sql.enums.PriceAdjustTypeEnum;
import com.example.app.timer.GoodsSkuTask;
import com.example.app.timer.LogTask;
import com.example.app.timer.OrderTask;
import com.example.app.utils.CurrencyUtil;
import com.example.app.utils.Params;
import com.example.app.utils.StringUtil;
import com.getcapacitor.BridgeActivity;
import com.sumup.merchant.reader.api.SumUpState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

/**
 * The activity is the Capacitor BridgeActivity whose WebView loads the page. The static fields
 * below let the nested interface class, background tasks and other classes reach the database and
 * the running activity without holding a Context.
 */
public class MainActivity extends BridgeActivity {



    /**
     * Assigned in onStart from AppDatabase.getInstance and read afterwards by the bridge methods,
     * the payment-result thread and the timers. It stays null until the first onStart has run.
     */
    public static AppDatabase dataBase;
    /**
     * Re-pointed at each start to the activity being shown. checkNet passes it to NetworkUtil as
     * the Context.
     */
    public static MainActivity instance;
    /**
     * Holds the same reference as instance, set together with it in onStart.
     */
    public Activity self = null;
    public WebView webView = null;
    // 副屏Presentation实例
    private Presentation secondaryPresentation;


    // 定义一个常量作为请求码
    private static final int REQUEST_CODE_LOGIN = 1;

    // 定义支付结果请求码
    private static final int REQUEST_CODE_PAYMENT = 2;

    // 读卡器页面请求码
    private static final int REQUEST_CODE_CARD_READER_PAGE = 4;
    // 当前正在进行的支付UUID
    private String currentPaymentUuid = null;
    public String sumupAccessToken = null;


    /**
     * A single worker thread runs the order-row updates posted by button_back. Successive payment
     * results are therefore written one after another in submission order, and none of them runs
     * on the UI thread.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    // 网络变化监听, registered while started
    private NetworkChangeReceiver receiver;

    /**
     * Runs every time the activity becomes visible. Each start re-applies the WebView settings,
     * registers a fresh network receiver, which onStop must release, and calls launchTimer again.
     */
    @Override
    public void onStart() {
        super.onStart();
        instance = this;
        self = this;

        Log.d("MyTag", "---MainActivity--->" + ZonedDateTime.now().toString());
        // 初始化 SumUp SDK
        SumUpState.init(this);

        // 不允许混合内容
        getBridge().getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 添加JavaScript接口
        getBridge().getWebView().addJavascriptInterface(new MyJavaScriptInterface(), "Android");


        // 获取WebView引用
        webView = getBridge().getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        // Must be assigned before launchTimer and before any bridge call, because the tasks and
        // interface methods read MainActivity.dataBase directly.
        MainActivity.dataBase = AppDatabase.getInstance(this);

        // Global hutool setting that makes DateTime.toString use the JDK style. It affects every
        // DateTime formatted afterwards, including the ones built by pendingPage.
        DateTime.setUseJdkToStringStyle(true);

        String uuid = UUID.randomUUID().toString();
        Log.d("UUID", uuid);


        // 获取本地 IP 地址
        GetLocalIP.getLocalIpAddress(this);


        // A new receiver object is created on every start, so the field always holds the instance
        // registered here. That is the one onStop unregisters.
        receiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Listens for both connectivity changes and Wi‑Fi on/off changes. Registration and the
        // unregister in onStop must stay paired, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.registerReceiver(receiver, filter);


        // Called on every onStart, so the three singleton tasks receive startTask once per visible
        // cycle.
        launchTimer();


    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the receiver registered in the matching onStart, so there is no registered
        // receiver while the activity is stopped.
        unregisterReceiver(receiver);
    }

    /**
     * Starts the goods, order and log background tasks through their singletons.
     */
    private void launchTimer() {
        GoodsSkuTask.getInstance().startTask();
        OrderTask.getInstance().startTask();
        LogTask.getInstance().startTask();
    }


    /**
     * 设置商城，订单和订单详情时候保存
     *
     * @param foreignId
     */
    public void sumUpPaymentInit(AppDatabase appDatabase, String foreignId, String paymentMethod) {
        // Saves the current cart as a pending order row before the card reader starts. The row
        // gets a total built from catalogue prices only (adjustments in priceAdjustDTOList are not
        // applied here), success=false, the payment method and the operator's member id.
        // sumUpPaymentResult later finds this row by the same uuid.
        currentPaymentUuid = foreignId;


        // 1. 首先计算总金额
        float totalValue = 0;
        // Each cart line is matched to the catalogue by skuId. A line with no catalogue match adds
        // nothing. Example: 2 × "3.50" + 1 × "1.25" gives 8.25, formatted as "8.25".
        for (OrderItemBean orderItem : ShoppingCartService.shoppingCartBean.getOrderItems()) {
            Optional<TblGoodsSku> optional = GoodsDataSyncService.goodsSkuListParam.stream()
                    .filter(item -> item.getId().equals(orderItem.getSkuId()))
                    .findAny();
            if (optional.isPresent()) {
                TblGoodsSku tblGoodsSku = optional.get();
                // The catalogue price is a string parsed as float. A non-numeric price throws
                // NumberFormatException out of this method.
                totalValue += Float.valueOf(tblGoodsSku.getPrice()) * orderItem.getNum();
            }
        }
        // 2. 处理总金额显示格式
        String formattedTotal = String.format("%.2f", totalValue);

        String uuid = foreignId;

        // A blank id falls back to a random UUID. charge() always passes a non-empty id, so the
        // fallback only matters for other callers.
        if(StringUtil.isNullOrBlank(foreignId)){
            uuid = UUID.randomUUID().toString();
        }


        ShoppingCartService.shoppingCartBean.setUuid(uuid);
        ShoppingCartService.shoppingCartBean.setTotalPrice(formattedTotal);
        // success=false marks the row as unfinished. sumUpPaymentResult fills in the serial
        // number, receivable number and creation time only while this flag is still false.
        ShoppingCartService.shoppingCartBean.setSuccess(false);
        ShoppingCartService.shoppingCartBean.setPaymentMethod(paymentMethod);
        ShoppingCartService.shoppingCartBean.setMemberId(Params.operatorMemberId);

        // Result code 0 and this message describe the in-progress state until a real result
        // overwrites them.
        ShoppingCartService.shoppingCartBean.setPaymentResult("payment processing");
        ShoppingCartService.shoppingCartBean.setPaymentResultCode(0);


        String shoppingCartBeanStr = JSONObject.toJSONString(ShoppingCartService.shoppingCartBean);

        // The whole cart bean is stored as JSON under uuid. This is the row sumUpPaymentResult
        // reads back and updates.
        SyncOrderDataService.getInstance().save(appDatabase, shoppingCartBeanStr, uuid);

    }

    public void sumUpPaymentResult(AppDatabase appDatabase, String message, int resultCode, boolean success, String uuid, String receivableNo) {
        // Looks up the row saved by sumUpPaymentInit. If no row exists for this uuid, the result
        // is dropped and nothing is written.
        TblOrder byId = SyncOrderDataService.getInstance().findById(appDatabase, uuid);

        if (byId == null) {
            return;
        }
        String jsonStr = byId.getJsonStr();
        ShoppingCartBean shoppingCartBean = JSONObject.parseObject(jsonStr, ShoppingCartBean.class);

        // The order identity is set only while the stored flag is false. A first failed attempt
        // keeps success=false, so a later result for the same uuid generates a new serial and
        // creation time. Once a success is stored, later results change only the code and message.
        if (Boolean.FALSE.equals(shoppingCartBean.getSuccess())) {
            shoppingCartBean.setSuccess(success);
            shoppingCartBean.setReceivableNo(receivableNo);
            // The serial is "M", then the current date in DateUtil.SERIAL_DATE_FORMAT, then
            // Params.randomNum(12).
            String orderSerialId = "M" + DateUtil.getDateStr(DateUtil.SERIAL_DATE_FORMAT) + Params.randomNum(12);
            shoppingCartBean.setOrderSerialId(orderSerialId);
            shoppingCartBean.setCreateTime(ZonedDateTime.now().toString());
            shoppingCartBean.setCreateTimeStr(DateUtil.getDateStr());
        }
        // Code and message are overwritten on every call, whatever the success state.
        shoppingCartBean.setPaymentResultCode(resultCode);
        shoppingCartBean.setPaymentResult(message);


        String shoppingCartBeanStr = JSONObject.toJSONString(shoppingCartBean);

        // The latest result becomes the source for printOrder. printOrderHandle,
        // actuallyPaidFlowPrice and updateDiscountTotalPrice all parse this string.
        Params.shoppingCartBeanPrintStr = JSON.toJSONString(shoppingCartBean);
        // Writes the updated JSON back under the same uuid, replacing the row saved at payment
        // start.
        SyncOrderDataService.getInstance().update(appDatabase, shoppingCartBeanStr, uuid);
    }






    // 通知网页支付结果
    public void notifyPaymentResult(String uuid, int resultCode, String message) {
        // 检查是否在主线程中运行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 不在主线程，切换到主线程执行
            runOnUiThread(() -> notifyPaymentResult(uuid, resultCode, message));
            // Looper.myLooper() is null on a plain thread and differs from the main looper on any
            // other looper thread. Every non-UI caller re-posts this same call to the UI thread
            // and returns, because the WebView may only be used from the thread it was created on.
            return;
        }

        // 这段代码已经在主线程中，可以安全地操作UI
        if (webView != null && !isFinishing() && !isDestroyed()) {
            // The push is skipped once the activity is finishing or destroyed. The page can still
            // read the stored result through checkPaymentResult.
            try {
                // Only the code and message reach the page; the transaction code argument is
                // passed as "" and the uuid is not sent.
                executeJavaScript(String.valueOf(resultCode), message, "");
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Log.e("NotifyPayment", "Error notifying payment result: " + e.getMessage());
            }
        }
    }

    // 保存支付结果，供网页查询
    private void savePaymentResult(String uuid, int resultCode, String message) {
        // Stores three keys per payment, named uuid + "_code", "_message" and "_timestamp". A
        // second result for the same uuid overwrites the first. apply() writes to disk
        // asynchronously, but later reads in this process see the new values at once.
        SharedPreferences sharedPref = getSharedPreferences("payment_results", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(uuid + "_code", resultCode);
        editor.putString(uuid + "_message", message);
        editor.putLong(uuid + "_timestamp", System.currentTimeMillis());
        editor.apply();
    }


    /**
     * Receives the card payment outcome, where resultCode 1 means success. The result is saved
     * first so the page can poll for it even if the JavaScript push fails. The page is notified
     * next, and the database work runs last on the scheduler thread.
     */
    public void button_back(int resultCode, String message, String foreignTransactionId, String transactionCode) {


        savePaymentResult(foreignTransactionId, resultCode, message);
        notifyPaymentResult(foreignTransactionId, resultCode, message);

        scheduler.execute(() -> {
            // The success flag comes only from resultCode == 1. The reader's transaction code is
            // stored as the order's receivable number.
            sumUpPaymentResult(MainActivity.dataBase, message, resultCode, resultCode == 1, foreignTransactionId, transactionCode);
            // Only a successful payment clears the current payment id and the cart. After a
            // failure the cart stays intact so the same items can be charged again.
            if (resultCode == 1) {
                // 支付成功时清空当前支付ID
                currentPaymentUuid = null;
                // 在主线程清空购物车
                runOnUiThread(() -> {
                    ShoppingCartService.getInstance().clearShoppingCartAll();
                });
            }
        });
    }




    /**
     * 把支付结果回调给网页
     *
     * @param resultCode
     * @param message
     * @param transactionCode
     */
    private void executeJavaScript(String resultCode, String message, String transactionCode) {
        // 回调商城
        Toast.makeText(this, "回调商城", Toast.LENGTH_SHORT).show();
        //  回调方法，把支付结果通知到网页前端
        String javascript = String.format("javascript:sumupPay('%s', '%s', '%s');", escapeJs(resultCode), escapeJs(message), escapeJs(transactionCode));
        // The values go inside single-quoted JavaScript strings after escapeJs. A null value is
        // formatted by String.format as the text null. Example: message "it's ok" becomes
        // sumupPay('1', 'it\'s ok', ''). The Toast above is shown before each call.
        webView.evaluateJavascript(javascript, value -> {
            // 不处理返回值
        });
    }


    public void executeJavaScriptNet(String flag) {
        //  回调方法，把网络状态通知到网页前端
        String javascript = String.format("javascript:getNetFlag('%s');", escapeJs(flag));
        // Passes a network flag to the page's getNetFlag function. Like executeJavaScript, it must
        // be called on the UI thread because it calls into the WebView.
        webView.evaluateJavascript(javascript, value -> {
            // 不处理返回值
        });
    }


    // 转义JavaScript单引号字符串中的特殊字符
    private static String escapeJs(String value) {
        // A null input stays null; String.format later prints it as null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added by the later replacements are not
        // doubled again. Example: a\b'c followed by a newline becomes a\\b\'c\n, which stays
        // inside one single-quoted literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }



    public void alertGo(String uuid) {


    }

    public class MyJavaScriptInterface {

        String sampleOrderJson="{\"createTime\":\"2025-04-16T15:09:21.051+08:00[Asia/Shanghai]\",\"memberId\":\"\",\"offlineMemberEmail\":\"\",\"orderItems\":[{\"num\":1,\"skuId\":\"1899408509149556737\"},{\"num\":1,\"skuId\":\"1899408554976522242\"},{\"num\":5,\"skuId\":\"1899408618994184194\"},{\"num\":1,\"skuId\":\"1899408725231710210\"}],\"orderSerialId\":\"2504161509212080797694\",\"paymentMethod\":\"CASH\",\"priceAdjustDTOList\":[{\"adjustType\":\"SKU_PRICE\",\"adjustValue\":2.0,\"singleAdjustValue\":0.0,\"skuId\":\"1899408509149556737\",\"voucherAmount\":null},{\"adjustType\":\"SKU_PRICE\",\"adjustValue\":20.0,\"singleAdjustValue\":0.0,\"skuId\":\"1899408554976522242\",\"voucherAmount\":null},{\"adjustType\":\"TRADE_PRICE\",\"adjustValue\":300.0,\"singleAdjustValue\":0.0,\"skuId\":\"\",\"voucherAmount\":null}],\"receivableNo\":\"\",\"success\":true,\"totalPrice\":\"101.58\",\"useFirstOrderDiscount\":false,\"uuid\":\"6561ea89-78db-4124-933c-3ab666e88aa4\"}";
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        // 检查特定uuid的支付结果
        @JavascriptInterface
        public String checkPaymentResult(String uuid) {
            // Reads a stored payment result once. A missing code is read as -1 and answered with
            // "{}", so a stored code of -1 cannot be told apart from no result.
            SharedPreferences sharedPref = getSharedPreferences("payment_results", Context.MODE_PRIVATE);
            int resultCode = sharedPref.getInt(uuid + "_code", -1);

            if (resultCode == -1) {
                // 没有找到此uuid的结果
                return "{}";
            }

            String message = sharedPref.getString(uuid + "_message", "");
            long timestamp = sharedPref.getLong(uuid + "_timestamp", 0);

            // 构造JSON字符串返回
            JSONObject result = new JSONObject();
            try {
                result.put("uuid", uuid);
                result.put("resultCode", resultCode);
                result.put("message", message);
                result.put("timestamp", timestamp);

                // 支付成功时清除当前支付ID
                if (resultCode == 1) {
                    // A successful result also ends the current payment, matching what button_back
                    // does on success.
                    currentPaymentUuid = null;
                }

            } catch (Exception e) {
                Log.e("CheckPayment", "Error creating JSON: " + e.getMessage());
            }

            // 清除已获取的结果
            SharedPreferences.Editor editor = sharedPref.edit();
            // The three keys are removed after being read, so a second call for the same uuid
            // returns "{}".
            editor.remove(uuid + "_code");
            editor.remove(uuid + "_message");
            editor.remove(uuid + "_timestamp");
            editor.apply();

            return result.toString();
        }

        @JavascriptInterface
        public void charge(String total, String title, String email, String sms, String uuidCustom) {
            // Starts a card charge in SumUpActivity with the amount, title and receipt contacts as
            // extras. The uuid comes from the page, or is a random UUID without dashes (32 hex
            // characters). The same uuid keys the saved order row and the payment result.
            Toast.makeText(MainActivity.this, "charge--start->", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MainActivity.this, SumUpActivity.class);
            intent.putExtra("action", "charge");
            intent.putExtra("total", total);
            intent.putExtra("title", title);
            intent.putExtra("email", email);
            intent.putExtra("sms", sms);

            String uuid = uuidCustom;
            // CharSequenceUtil.isEmpty is true only for null or ""; a whitespace-only id is kept
            // as given.
            if (CharSequenceUtil.isEmpty(uuidCustom)) {
                uuid = UUID.randomUUID().toString().replaceAll("-", "");
            }


            intent.putExtra("uuid", uuid);

            // The order row must exist before the reader activity opens, so that
            // sumUpPaymentResult can find it by uuid when the result arrives.
            sumUpPaymentInit(MainActivity.dataBase,uuid, PaymentMethodEnum.SUM_UP.name());

            // FLAG_ACTIVITY_SINGLE_TOP reuses a SumUpActivity that is already at the top of the
            // stack instead of creating a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }


        @JavascriptInterface
        public String getWumaSkuId() {

            try {
                // Returns the id supplied by GoodsSkuService, or "" when it throws.
                return GoodsSkuService.getInstance().getSkuId();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("getWumaSkuId："+e.getMessage());
                return "";
            }
        }


        @JavascriptInterface
        public String findGoods(String key, int pageNum, int pageSize) {
            // Searches the cached catalogue with three matches: Chinese name containing key
            // (case-sensitive), English name containing key (case-insensitive), or sn containing
            // key. Goods whose name contains "无码商品" are excluded. The response is {"total","list"}
            // for one 1-based page. Any exception, such as a null name field, returns "{}".
            Map<String, Object> response = new HashMap<>();
            try {
                List<TblGoodsSku> goodsSkuList = GoodsDataSyncService.goodsSkuListParam.stream()
                        .filter(item -> item.getGoodsName().contains(key) || item.getGoodsNameEn().toLowerCase().contains(key.toLowerCase()) || item.getSn().contains(key))
                        .filter(item -> !item.getGoodsName().contains("无码商品"))
                        .collect(Collectors.toList());
                int total = goodsSkuList.size();
                // Example with 25 matches and pageSize 10: page 2 gives 10..20, page 3 gives
                // 20..25, and page 4 starts at min(30, 25)=25 and returns an empty list. A pageNum
                // below 1 gives a negative start, subList throws, and the catch returns "{}".
                int startIndex = Math.min((pageNum - 1) * pageSize, total);
                int endIndex = pageNum * pageSize;
                if (endIndex > total) {
                    endIndex = total;
                }
                List<TblGoodsSku> pageList = goodsSkuList.subList(startIndex, endIndex);

                response.put("total", total);
                response.put("list", pageList);
                return JSON.toJSONString(response);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("findGoods："+e.getMessage());
                return JSON.toJSONString(response);
            }
        }

        @JavascriptInterface
        public String updateOrderItem(String skuId, int num) {
            // Changes the quantity through ShoppingCartService, then drops whole-order adjustments
            // and returns the recomputed cart. "error" is returned on any exception.
            try {
                ShoppingCartService.getInstance().updateOrderItem(skuId, num);
                //修改数量后清除 整单折扣
                removeTrade();
                return getShoppingCart();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("updateOrderItem："+e.getMessage());

                return "error";
            }
        }

        private void removeTrade(){
            // Removes TRADE_PRICE and TRADE_DISCOUNT entries, every entry with a positive
            // voucherAmount, and the first-order flag. The whole-order values are targets tied to
            // the previous total. Clerk and per-SKU entries are kept.
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name()));
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name()));
            //修改数量后清除 代金券
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getVoucherAmount() != null && item.getVoucherAmount() > 0);
            ShoppingCartService.shoppingCartBean.setUseFirstOrderDiscount(false);
        }

        @JavascriptInterface
        public String addOrderItem(String skuId, int num) {
            try {
                // An id missing from the catalogue is rejected with "false" before anything
                // changes.
                Optional<TblGoodsSku> optional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(skuId)).findFirst();

                if (!optional.isPresent()) {
                    return "false";
                }

                // For goods whose name contains 无码, the method counts how many cart lines already
                // use one of those SKUs. The add is refused when that count reaches the number of
                // such SKUs. Example: with three 无码 SKUs in the catalogue and lines for all three
                // in the cart, hasNum=3 is not below 3, so "false" is returned.
                if (optional.get().getGoodsName().contains("无码")) {
                    List<TblGoodsSku> tblGoodsSkus = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getGoodsName().contains("无码")).collect(Collectors.toList());
                    int noBarcodeSkuCount = tblGoodsSkus.size();
                    int hasNum = 0;
                    for (TblGoodsSku tblGoodsSku : tblGoodsSkus) {
                        for (OrderItemBean orderItem : ShoppingCartService.shoppingCartBean.getOrderItems()) {
                            if (tblGoodsSku.getId().equals(orderItem.getSkuId())) {
                                hasNum++;
                            }
                        }
                    }
                    if (hasNum >= noBarcodeSkuCount) {
                        return "false";
                    }
                }


                // After the add succeeds, whole-order adjustments are cleared and the fresh cart
                // JSON is returned. An exception returns "" instead of "false".
                ShoppingCartService.getInstance().addOrderItem(skuId, num);
                removeTrade();
                return getShoppingCart();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("addOrderItem："+e.getMessage());
                return "";
            }
        }


        @JavascriptInterface
        public String deleteOrderItem(String skuId) {
            try {
                // The item is removed first. The deletion is then recorded through
                // Params.goodsDelBeanHandle with CART_MONITOR_LOG_DEL, and whole-order adjustments
                // are cleared.
                ShoppingCartService.getInstance().deleteOrderItem(skuId);
                Params.goodsDelBeanHandle(skuId, Params.CART_MONITOR_LOG_DEL);
                removeTrade();
                return getShoppingCart();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("deleteOrderItem："+e.getMessage());
                return "";
            }
        }

        @JavascriptInterface
        public String clearShoppingCartAll() {
            try {
                // Returns the cart JSON after ShoppingCartService empties it, or "-1" if that
                // throws.
                ShoppingCartService.getInstance().clearShoppingCartAll();
                return getShoppingCart();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("clearShoppingCartAll："+e.getMessage());
                return "-1";
            }
        }


        private String wholePrice(PriceAdjustDTO priceAdjustDTOTemp) {
            // Clearing first leaves at most one trade entry. It also removes any voucher and the
            // first-order flag before the new value is applied.
            removeTrade();

            PriceAdjustDTO priceAdjustDTO = new PriceAdjustDTO();
            // totalFlowWhole is the total after per-SKU adjustments, which the last
            // shoppingCartHandle run stored on the bean. Asking for exactly that amount (for
            // example 101.58 when the cart shows 101.58) adds nothing, so no empty adjustment is
            // stored. A null adjustValue throws here, and adjustPrice answers "-1".
            if (ShoppingCartService.shoppingCartBean.getTotalFlowWhole().compareTo(priceAdjustDTOTemp.getAdjustValue()) == 0) {
                return getShoppingCart();
            }
            // The new entry joins the list before its fields are set. This works because the list
            // holds the same object that is filled in below.
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().add(priceAdjustDTO);

            priceAdjustDTO.setAdjustType(priceAdjustDTOTemp.getAdjustType());
            // Whole-order entries get "-99999" instead of null. shoppingCartHandle and
            // adjustPriceBySkuId call getSkuId().equals(...) on every entry, and the placeholder
            // also never matches a real SKU id.
            priceAdjustDTO.setSkuId(priceAdjustDTOTemp.getSkuId() == null ? "-99999" : priceAdjustDTOTemp.getSkuId());
            priceAdjustDTO.setAdjustValue(priceAdjustDTOTemp.getAdjustValue());
            priceAdjustDTO.setSingleAdjustValue(priceAdjustDTOTemp.getSingleAdjustValue());
            priceAdjustDTO.setGiftFlag(priceAdjustDTOTemp.getGiftFlag());
            priceAdjustDTO.setRemark(priceAdjustDTOTemp.getRemark());
            return getShoppingCart();
        }

        @JavascriptInterface
        public String clearVoucherAmount() {
            try {
                //去掉代金券
                ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getVoucherAmount() != null && item.getVoucherAmount() > 0);
                return getShoppingCart();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("clearVoucherAmount："+e.getMessage());
                return "-1";
            }
        }


        @JavascriptInterface
        public String clearClerkChannel(String list) {
            try {
                //按调价类型清除
                List<String> adjustTypes = JSON.parseArray(list, String.class);
                for (String adjustType : adjustTypes) {
                    ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(priceAdjustDTO -> priceAdjustDTO.getAdjustType().equals(adjustType));
                }
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("clearClerkChannel："+e.getMessage());
            }
            // The return value is "-1" whether or not the removal succeeded, so the page cannot
            // use it to detect errors.
            return "-1";
        }

        @JavascriptInterface
        public String adjustPriceUseFirstOrderDiscount(boolean useVoucherAmount) {
            try {
                // Returns the cart JSON from useFirstOrderDiscountHandler, or "-1" on any
                // exception.
                return useFirstOrderDiscountHandler(useVoucherAmount);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("adjustPriceUseFirstOrderDiscount："+e.getMessage());
                return "-1";
            }
        }


        @JavascriptInterface
        public String adjustPrice(String json) {
            try {
                // Routing order matters. Any positive voucherAmount goes to voucherAmount()
                // whatever its type. Otherwise TRADE_PRICE and TRADE_DISCOUNT go to wholePrice,
                // the two clerk types go to clerkChannel, and every other type is treated as a
                // per-SKU change. Example:
                // {"adjustType":"SKU_PRICE","skuId":"x","adjustValue":5.0} reaches
                // adjustPriceBySkuId. A null adjustType throws and returns "-1".
                PriceAdjustDTO priceAdjustDTOTemp = JSON.parseObject(json, PriceAdjustDTO.class);
                if (priceAdjustDTOTemp.getVoucherAmount() != null && priceAdjustDTOTemp.getVoucherAmount() > 0) {
                    return voucherAmount(priceAdjustDTOTemp);
                } else {
                    if (priceAdjustDTOTemp.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name())
                            || priceAdjustDTOTemp.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name())) {
                        return wholePrice(priceAdjustDTOTemp);
                    } else if (priceAdjustDTOTemp.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_VOUCHER.name())) {
                        return clerkChannel(priceAdjustDTOTemp);
                    } else if (priceAdjustDTOTemp.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_DISCOUNT.name())) {
                        return clerkChannel(priceAdjustDTOTemp);
                    } else {
                        return adjustPriceBySkuId(priceAdjustDTOTemp);
                    }
                }
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("adjustPrice："+e.getMessage());
                return "-1";
            }
        }


        public String clerkChannel(PriceAdjustDTO priceAdjustDTOTemp) {
            // Replaces any earlier entry of the same clerk type, so there is at most one
            // CLERK_DISCOUNT and one CLERK_VOUCHER. removeTrade is not called, so other
            // adjustments survive. A missing skuId gets the "-99999" placeholder.
            PriceAdjustDTO priceAdjustDTO = new PriceAdjustDTO();
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getAdjustType().equals(priceAdjustDTOTemp.getAdjustType()));
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().add(priceAdjustDTO);
            priceAdjustDTO.setAdjustType(priceAdjustDTOTemp.getAdjustType());
            priceAdjustDTO.setSkuId(priceAdjustDTOTemp.getSkuId() == null ? "-99999" : priceAdjustDTOTemp.getSkuId());
            priceAdjustDTO.setAdjustValue(priceAdjustDTOTemp.getAdjustValue());
            priceAdjustDTO.setSingleAdjustValue(priceAdjustDTOTemp.getSingleAdjustValue());
            priceAdjustDTO.setGiftFlag(priceAdjustDTOTemp.getGiftFlag());
            priceAdjustDTO.setRemark(priceAdjustDTOTemp.getRemark());
            return getShoppingCart();
        }


        // 判断能否使用代金券
        @JavascriptInterface
        public boolean checkUseVoucher() {
            try {
                // Returns false while the first-order discount is on. It also returns false for
                // any positive TRADE_PRICE, TRADE_DISCOUNT or SKU_DISCOUNT entry, and for any
                // SKU_PRICE entry that lowers a line below catalogue price × quantity.
                // TRADE_DISCOUNT entries created by voucherAmount() have a null adjustValue, so an
                // existing voucher does not block itself. An exception falls through to true.
                if (ShoppingCartService.shoppingCartBean.getUseFirstOrderDiscount() != null && ShoppingCartService.shoppingCartBean.getUseFirstOrderDiscount()) {
                    return false;
                }

                List<PriceAdjustDTO> priceAdjustDTOList = ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList();
                // 整单折扣不可用，整单崭惠不可用，使用会员折扣不可用
                for (PriceAdjustDTO dto : priceAdjustDTOList) {
                    if (dto.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name())
                            && dto.getAdjustValue() != null
                            && dto.getAdjustValue() > 0) {
                        return false;
                    }
                }
                for (PriceAdjustDTO dto : priceAdjustDTOList) {
                    if (dto.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name())
                            && dto.getAdjustValue() != null
                            && dto.getAdjustValue() > 0) {
                        return false;
                    }
                }
                for (PriceAdjustDTO dto : priceAdjustDTOList) {
                    if (dto.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name())
                            && dto.getAdjustValue() != null
                            && dto.getAdjustValue() > 0) {
                        return false;
                    }
                }
                for (PriceAdjustDTO dto : priceAdjustDTOList) {
                    if (dto.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name())) {
                        Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(dto.getSkuId())).findFirst();
                        if (skuOptional.isPresent()) {
                            TblGoodsSku tblGoodsSku = skuOptional.get();
                            Optional<OrderItemBean> orderItemOptional = ShoppingCartService.shoppingCartBean.getOrderItems().stream()
                                    .filter(item -> item.getSkuId().equals(dto.getSkuId()))
                                    .findFirst();
                            if (orderItemOptional.isPresent()) {
                                OrderItemBean orderItemBean = orderItemOptional.get();
                                // A markdown blocks vouchers but a markup does not. Example: price
                                // "3.00" × 2 = 6.00, so an adjusted total of 5.00 returns false,
                                // while 7.00 does not. SKU_PRICE entries whose SKU is missing from
                                // the catalogue or the cart are ignored.
                                if (dto.getAdjustValue() != null && (Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum() > dto.getAdjustValue())) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("checkUseVoucher："+e.getMessage());

            }
            return true;
        }

        public List<PriceAdjustDTO> findPriceHigh() {
            // Collects SKU_PRICE entries that raise a cart line above catalogue price × quantity.
            // Example: 2 × "3.00" = 6.00 with an adjusted total of 7.00 is kept, while 5.00 or
            // exactly 6.00 is not. Entries whose SKU is missing from the catalogue or the cart are
            // skipped.
            List<PriceAdjustDTO> list = new ArrayList<>();
            List<PriceAdjustDTO> priceAdjustDTOList = ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList();
            for (PriceAdjustDTO dto : priceAdjustDTOList) {
                if (dto.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name())) {
                    Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(dto.getSkuId())).findFirst();
                    if (skuOptional.isPresent()) {
                        TblGoodsSku tblGoodsSku = skuOptional.get();
                        Optional<OrderItemBean> orderItemOptional = ShoppingCartService.shoppingCartBean.getOrderItems().stream()
                                .filter(item -> item.getSkuId().equals(dto.getSkuId()))
                                .findFirst();
                        if (orderItemOptional.isPresent()) {
                            OrderItemBean orderItemBean = orderItemOptional.get();
                            if (Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum() < dto.getAdjustValue()) {
                                list.add(dto);
                            }
                        }
                    }
                }
            }
            return list;
        }

        public void priceAdjustDTOListSinglePriceLowClear() {
            // Rebuilds the adjustment list with only three kinds of entry: markups from
            // findPriceHigh, clerk entries, and entries with a positive singleAdjustValue (the
            // unit prices of 无码 lines). Discounts, markdowns, trade entries and vouchers are all
            // dropped.
            List<PriceAdjustDTO> priceHigh = findPriceHigh();

            List<PriceAdjustDTO> clerkChannel = findClerkChannel();
            if (!clerkChannel.isEmpty()) {
                priceHigh.addAll(clerkChannel);
            }

            List<PriceAdjustDTO> wuma = findWuma();
            if (!wuma.isEmpty()) {
                priceHigh.addAll(wuma);
            }


            // priceHigh is a separate list built before the old one is cleared, so clearing the
            // old list does not empty the entries kept in priceHigh.
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().clear();
            ShoppingCartService.shoppingCartBean.setPriceAdjustDTOList(priceHigh);
        }

        private List<PriceAdjustDTO> findWuma() {
            // Keeps entries with a positive singleAdjustValue. These carry the unit price that
            // shoppingCartHandle uses for 无码 lines, so removing them would drop those lines to
            // zero.
            List<PriceAdjustDTO> list = new ArrayList<>();
            List<PriceAdjustDTO> priceAdjustDTOList = ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList();
            for (PriceAdjustDTO dto : priceAdjustDTOList) {
                if (dto.getSingleAdjustValue() != null && dto.getSingleAdjustValue() > 0.0) {
                    list.add(dto);
                }
            }
            return list;
        }

        private List<PriceAdjustDTO> findClerkChannel() {
            // Matches CLERK_DISCOUNT and CLERK_VOUCHER entries by type name only; the skuId is not
            // checked.
            List<PriceAdjustDTO> list = new ArrayList<>();
            List<PriceAdjustDTO> priceAdjustDTOList = ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList();
            for (PriceAdjustDTO dto : priceAdjustDTOList) {
                //售货员代金券和售货员折扣券
                if (dto.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_DISCOUNT.name())
                        || dto.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_VOUCHER.name())){
                    list.add(dto);
                }
            }
            return list;
        }



        private String useFirstOrderDiscountHandler(boolean useVoucherAmount) {

            // Turning the discount on first saves the full adjustment list as JSON in
            // ShoppingCartService.priceAdjustDTOJson, then reduces the list as the voucher path
            // does. Turning it off clears the list and restores that snapshot. Example: an
            // SKU_DISCOUNT is removed when the discount goes on and comes back when it goes off.
            if (useVoucherAmount) {
                ShoppingCartService.priceAdjustDTOJson = JSON.toJSONString(ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList());
                priceAdjustDTOListSinglePriceLowClear();
                ShoppingCartService.shoppingCartBean.setUseFirstOrderDiscount(true);
            } else {
                // With no saved snapshot, the list is left empty after the discount is switched
                // off.
                ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().clear();
                ShoppingCartService.shoppingCartBean.setUseFirstOrderDiscount(false);
                if (!StringUtil.isNullOrBlank(ShoppingCartService.priceAdjustDTOJson)) {
                    List<PriceAdjustDTO> priceAdjustDTOList = JSON.parseArray(ShoppingCartService.priceAdjustDTOJson, PriceAdjustDTO.class);
                    ShoppingCartService.shoppingCartBean.setPriceAdjustDTOList(priceAdjustDTOList);
                    // The snapshot is emptied after a restore, so a second switch-off does not
                    // restore it again.
                    ShoppingCartService.priceAdjustDTOJson = "";
                    return getShoppingCart();
                }
            }

            return getShoppingCart();
        }


        private String voucherAmount(PriceAdjustDTO priceAdjustDTOTemp) {
            // 过滤sku低价，新的DTO
            priceAdjustDTOListSinglePriceLowClear();

            PriceAdjustDTO priceAdjustDTO = new PriceAdjustDTO();
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().add(priceAdjustDTO);

            // The voucher is stored as a TRADE_DISCOUNT with a null adjustValue.
            // shoppingCartHandle and actuallyPaidFlowPrice look for a plain trade discount only
            // among entries with a null voucherAmount, so this entry is used only as a voucher
            // amount and never as a target total.
            priceAdjustDTO.setAdjustType(PriceAdjustTypeEnum.TRADE_DISCOUNT.name());
            priceAdjustDTO.setVoucherAmount(priceAdjustDTOTemp.getVoucherAmount());

            priceAdjustDTO.setAdjustValue(null);
            priceAdjustDTO.setSingleAdjustValue(null);

            return getShoppingCart();
        }


        private String adjustPriceBySkuId(PriceAdjustDTO priceAdjustDTOTemp) {
            // 清除整单改价和折扣
            removeTrade();
            //送礼按钮
            if (priceAdjustDTOTemp.getGiftFlag() != null
                    && priceAdjustDTOTemp.getGiftFlag()) {
                // A gift stores zero for both the line total and the unit price.
                // shoppingCartHandle also zeroes the line's goods price, so the line adds nothing
                // to either total.
                priceAdjustDTOTemp.setAdjustValue(0.0);
                priceAdjustDTOTemp.setSingleAdjustValue(0.0);
            }

            List<PriceAdjustDTO> priceAdjustDTOList = ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList();
            // 相同ID去重
            priceAdjustDTOList.removeIf(priceAdjustDTO -> priceAdjustDTO.getSkuId().equals(priceAdjustDTOTemp.getSkuId()));

            PriceAdjustDTO priceAdjustDTO = new PriceAdjustDTO();
            ShoppingCartService.shoppingCartBean.getPriceAdjustDTOList().add(priceAdjustDTO);

            priceAdjustDTO.setAdjustType(priceAdjustDTOTemp.getAdjustType());
            priceAdjustDTO.setSkuId(priceAdjustDTOTemp.getSkuId());
            priceAdjustDTO.setAdjustValue(priceAdjustDTOTemp.getAdjustValue());
            priceAdjustDTO.setSingleAdjustValue(priceAdjustDTOTemp.getSingleAdjustValue());
            priceAdjustDTO.setGiftFlag(priceAdjustDTOTemp.getGiftFlag());
            priceAdjustDTO.setRemark(priceAdjustDTOTemp.getRemark());




            // Looks up the catalogue price and the cart quantity to see whether the new value
            // equals the unchanged price. A SKU that is not in the cart leaves num at 0.
            Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(priceAdjustDTOTemp.getSkuId())).findFirst();
            Optional<OrderItemBean> orderItemOptional = ShoppingCartService.shoppingCartBean.getOrderItems().stream().filter(item -> item.getSkuId().equals(priceAdjustDTOTemp.getSkuId())).findFirst();
            int num= 0;
            if (orderItemOptional.isPresent()){
                OrderItemBean orderItemBean = orderItemOptional.get();
                num=orderItemBean.getNum();
            }


            // 调整后的价格等于原价时不保留调价
            if (skuOptional.isPresent()) {
                TblGoodsSku tblGoodsSku = skuOptional.get();
                // A no-op adjustment is not kept. Example: price "2.50" × 4 = 10.0, so a request
                // for 10.0 removes the entry that was just added, and the line shows its plain
                // price.
                if (priceAdjustDTOTemp.getAdjustValue() != null && CurrencyUtil.mul(Double.valueOf(tblGoodsSku.getPrice()), num) == priceAdjustDTOTemp.getAdjustValue()) {
                    priceAdjustDTOList.removeIf(item -> item.getSkuId().equals(priceAdjustDTOTemp.getSkuId()));
                }
            }

            return getShoppingCart();
        }


        @JavascriptInterface
        public String pending() {
            try {
                // Parks the current cart as a "PENDING" entry. pendingHandle also empties the live
                // cart, so the register starts a new sale.
                String shoppingCartBeanJSON = JSON.toJSONString(ShoppingCartService.shoppingCartBean);
                return pendingHandle(shoppingCartBeanJSON,"PENDING");
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("pending："+e.getMessage());
                return "-1";
            }
        }




        @JavascriptInterface
        public void deletePending(String pendingId) {
            try {
                PendingCartService pendingCartService = PendingCartService.getInstance();
                // Removes the pending entry with this id through PendingCartService; errors are
                // only logged.
                pendingCartService.removeId(pendingId);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("deletePending："+e.getMessage());
            }
        }

        private String pendingHandle(String shoppingCartBeanJSON,String type) {
            // The next id is the largest existing id plus one, or 1 when nothing is pending.
            // Example: existing ids 1, 2 and 5 give 6, so ids are not reused while higher ones
            // remain.
            PendingCartService pendingCartService = PendingCartService.getInstance();
            List<PendingCartVO> pendingCartVOList = pendingCartService.getPendingCartVOList();
            Optional<PendingCartVO> max = pendingCartVOList.stream().max((o1, o2) -> Integer.compare(o1.getId(), o2.getId()));
            int nextId = 1;
            if (max.isPresent()) {
                nextId += max.get().getId();
            }

            PendingCartVO pendingCartVO = new PendingCartVO();
            pendingCartVO.setId(nextId);
            pendingCartVO.setShoppingCartBeanJson(shoppingCartBeanJSON);
            pendingCartVO.setType(type);
            // The entry records the current operator, member id and job number from Params, which
            // pendingPage filters on.
            pendingCartVO.setOperator(Params.operator);
            pendingCartVO.setOperatorMemberId(Params.operatorMemberId);
            pendingCartVO.setJobNum(Params.jobNum);
            ZonedDateTime utcTime = Instant.now().atZone(ZoneId.of("UTC"));
            // UTC time with a literal Z, for example the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
            // pendingPage parses createTime with this exact pattern, so the two must stay in step.
            pendingCartVO.setCreateTime(utcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
            pendingCartService.add(pendingCartVO);
            // Every call clears the live cart, including calls from pendingfromService and
            // reversalOrder, whose stored JSON is not the live cart.
            ShoppingCartService.getInstance().clearShoppingCartAll();
            return JSON.toJSONString(ResultUtil.success());
        }




        @JavascriptInterface
        public String pendingfromService(String jsonStr,String type) {
            // Stores caller-supplied cart JSON under the given type without parsing it. The live
            // cart is still cleared.
            return pendingHandle(jsonStr,type);
        }

        /**
         * @return String
         * @Description //恢复挂单
         * @Param id
         **/
        @JavascriptInterface
        public String pendingResumeCart(String id) {
            // Restores a parked cart by replacing the static cart bean with the parsed JSON.
            // Whatever was in the live cart is discarded, not parked. The pending entry is then
            // removed. Ids are compared as strings, so "6" matches id 6. An unknown id returns a
            // PARAMS_ERROR result.
            List<PendingCartVO> pendingCartVOList = PendingCartService.getInstance().getPendingCartVOList();
            Optional<PendingCartVO> first = pendingCartVOList.stream().filter(item -> item.getId().toString().equals(id)).findFirst();

            if (first.isPresent()) {
                PendingCartVO pendingCartVO = first.get();
                ShoppingCartService.shoppingCartBean = JSON.parseObject(pendingCartVO.getShoppingCartBeanJson(), ShoppingCartBean.class);
                PendingCartService.getInstance().removeId(id);
                return "ok";
            } else {
                return JSON.toJSONString(ResultUtil.error(ResultCode.PARAMS_ERROR));
            }


        }

        @JavascriptInterface
        public void setOperator(String operator, String memberId, String jobNum) {
            // Switching operator changes the global operator fields and empties the cart, so a
            // sale does not carry over to the next operator.
            Params.operator = operator;
            Params.operatorMemberId = memberId;
            Params.jobNum = jobNum;
            ShoppingCartService.getInstance().clearShoppingCartAll();
        }

        @JavascriptInterface
        public void setOperator1(String operator, String memberId, String jobNum) {
            // Same update as setOperator, except the cart is kept.
            Params.operator = operator;
            Params.operatorMemberId = memberId;
            Params.jobNum = jobNum;

        }


        /**
         * @return String
         * @Description //挂单列表
         **/
        @JavascriptInterface
        public String pendingPage(String json) {
            // Missing filters default to empty; pageNumber defaults to 1 and pageSize to 999. Each
            // non-blank filter narrows the list in turn. There is no try/catch, so a malformed
            // JSON string or date throws back to the bridge.
            JSONObject jsonObject = JSON.parseObject(json);
            String pendingNumber = jsonObject.getString("pendingNumber") == null ? "" : jsonObject.getString("pendingNumber");
            int pageNumber = jsonObject.getInteger("pageNumber") == null ? 1 : jsonObject.getInteger("pageNumber");
            int pageSize = jsonObject.getInteger("pageSize") == null ? 999 : jsonObject.getInteger("pageSize");
            String startPaymentTime = jsonObject.getString("startPaymentTime") == null ? "" : jsonObject.getString("startPaymentTime");
            String endPaymentTime = jsonObject.getString("endPaymentTime") == null ? "" : jsonObject.getString("endPaymentTime");
            String operator = jsonObject.getString("operator") == null ? "" : jsonObject.getString("operator");
            String type = jsonObject.getString("type") == null ? "" : jsonObject.getString("type");

            List<PendingCartVO> pendingCartVOList = PendingCartService.getInstance().getPendingCartVOList();

            //挂单号
            if (!StringUtil.isNullOrBlank(pendingNumber)) {
                // The id filter is a substring match, so "1" matches ids 1, 10 and 21.
                pendingCartVOList = pendingCartVOList.stream().filter(item -> item.getId().toString().contains(pendingNumber)).collect(Collectors.toList());
            }
            //起始支付时间
            if (!StringUtil.isNullOrBlank(startPaymentTime)) {
                pendingCartVOList = pendingCartVOList.stream().filter(item -> {
                    DateTime dateTime = DateTime.of(item.getCreateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    DateTime startDateTime = DateTime.of(startPaymentTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    // Both date bounds are strict: isAfter here and isBefore below, so an entry
                    // created exactly at a bound is excluded. Both sides are parsed with the
                    // pendingHandle pattern.
                    return dateTime.isAfter(startDateTime);
                }).collect(Collectors.toList());
            }
            //操作员
            if (!StringUtil.isNullOrBlank(operator)) {
                // The operator text matches either the operator name or the job number as a
                // substring. A pending entry with a null operator or jobNum throws.
                pendingCartVOList = pendingCartVOList.stream().filter(item -> item.getOperator().contains(operator) || item.getJobNum().contains(operator)).collect(Collectors.toList());
            }
            //结束支付时间
            if (!StringUtil.isNullOrBlank(endPaymentTime)) {
                pendingCartVOList = pendingCartVOList.stream().filter(item -> {
                    DateTime dateTime = DateTime.of(item.getCreateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    DateTime endDateTime = DateTime.of(endPaymentTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    return dateTime.isBefore(endDateTime);
                }).collect(Collectors.toList());
            }

            if (!StringUtil.isNullOrBlank(type)) {
                pendingCartVOList = pendingCartVOList.stream().filter(item -> item.getType().equals(type)).collect(Collectors.toList());
            }

            // total counts every filtered entry before paging. Paging works as in findGoods, for
            // example page 2 of size 10 over 25 entries covers 10..20.
            int total = pendingCartVOList.size();
            int start = Math.min((pageNumber - 1) * pageSize, total);
            int end = pageNumber * pageSize;
            if (end > total) {
                end = total;
            }

            Map<String, Object> map = new HashMap<>();
            if (!pendingCartVOList.isEmpty()) {
                pendingCartVOList = pendingCartVOList.subList(start, end);
                for (PendingCartVO pctVO : pendingCartVOList) {
                    // Each record on the page gets a content map computed by shoppingCartHandle
                    // from its own stored JSON. Only the static cart is left untouched.
                    pctVO.setContent(getShoppingCartVal(JSON.parseObject(pctVO.getShoppingCartBeanJson(), ShoppingCartBean.class)));
                }
            }


            map.put("records", pendingCartVOList);
            map.put("total", total);

            // DisableCircularReferenceDetect writes repeated objects in full instead of fastjson
            // $ref markers, and WriteMapNullValue keeps null fields, so the page sees a stable
            // shape.
            return JSON.toJSONString(ResultUtil.data(map), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
        }


        public Map<String, Object> getShoppingCartVal(ShoppingCartBean shoppingCartBean) {
            // Exposes shoppingCartHandle for any bean, for example a parked cart, not only the
            // live one.
            return shoppingCartHandle(shoppingCartBean);
        }


        /**
         * 获取购物车信息
         **/
        @JavascriptInterface
        public String getShoppingCart() {
            // Serializes shoppingCartHandle for the live cart. Calling it also writes
            // totalFlowWhole back into the cart, which wholePrice later compares against. On
            // failure the map holds an "error" entry with the step reached.
            Map<String, Object> map = new HashMap<>();
            try {
                map = shoppingCartHandle(ShoppingCartService.shoppingCartBean);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("getShoppingCart："+e.getMessage());
            }
            return JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
        }


        @JavascriptInterface
        public String findMonitorLogPage(String json) {
            // 使用Map存储响应内容，然后转换为JSON字符串一次性返回
            Map<String, Object> resultMap = new HashMap<>();
            try {
                // Converts the page filters into DAO arguments. A blank filter becomes null. The
                // goods name is wrapped in % wildcards, and a T in the dates is replaced by a
                // space. Paging is 1-based, with offset = (pageNumber − 1) × pageSize.
                MonitorLogDTO monitorLogDTO = JSON.parseObject(json, MonitorLogDTO.class);
                String skuName = monitorLogDTO.getGoodsName();
                String operator = monitorLogDTO.getOperator();
                String createStartTime = monitorLogDTO.getStartDate();
                String createEndTime = monitorLogDTO.getEndDate();
                int pageNumber = monitorLogDTO.getPageNumber();
                int pageSize = monitorLogDTO.getPageSize();

                int offset = (pageNumber - 1) * pageSize;


                // 构建查询参数
                skuName = StringUtil.isNullOrBlank(skuName) ? null : "%" + skuName + "%";
                operator = StringUtil.isNullOrBlank(operator) ? null : operator;
                createStartTime = StringUtil.isNullOrBlank(createStartTime) ? null : createStartTime.replaceAll("T", " ");
                createEndTime = StringUtil.isNullOrBlank(createEndTime) ? null : createEndTime.replaceAll("T", " ");


                // 获取总记录数
                long total = dataBase.cartMonitorLogDao().getTotalCount(skuName, operator, createStartTime, createEndTime);

                // 计算总页数
                int pages = (int) (total / pageSize);
                if (total % pageSize != 0) {
                    pages++;
                }

                List<TblCartMonitorLog> cartMonitorLogPage = dataBase.cartMonitorLogDao().getCartMonitorLogPage(skuName, operator, createStartTime, createEndTime, offset, pageSize);

                resultMap.put("total", total);
                resultMap.put("pages", pages);
                resultMap.put("list", cartMonitorLogPage);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("findMonitorLogPage："+e.getMessage());
            }

            return JSON.toJSONString(resultMap);
        }


        @JavascriptInterface
        public void addWholeDiscountShortcut(double v) {
            try {
                // Saves a whole-order discount preset with a random UUID id, the given value and
                // the current date string.
                TblDiscountShortcut tblDiscountShortcut = new TblDiscountShortcut();
                tblDiscountShortcut.setId(UUID.randomUUID().toString());
                tblDiscountShortcut.setDiscount(v);
                tblDiscountShortcut.setCreDate(DateUtil.getDateStr());
                dataBase.discountShortcutDao().insert(tblDiscountShortcut);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("addWholeDiscountShortcut："+e.getMessage());
            }
        }


        @JavascriptInterface
        public void delWholeDiscountShortcut(String id) {
            try {
                // Deletes the preset with this id; errors are only logged.
                dataBase.discountShortcutDao().deleteById(id);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("delWholeDiscountShortcut："+e.getMessage());
            }
        }


        @JavascriptInterface
        public String findWholeDiscountShortcut() {
            List<TblDiscountShortcut> discountShortcutList = new ArrayList<>();
            try {
                // Returns the presets sorted by discount from high to low, for example 0.9, 0.8,
                // 0.5. An error returns "[]".
                discountShortcutList = dataBase.discountShortcutDao().getAll();
                //根据discount倒序
                discountShortcutList = discountShortcutList.stream()
                        .sorted(Comparator.comparing(TblDiscountShortcut::getDiscount).reversed())
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("findWholeDiscountShortcut："+e.getMessage());
            }
            return JSON.toJSONString(discountShortcutList);
        }

        /**
         * 处理购物车
         **/
        public Map<String, Object> shoppingCartHandle(ShoppingCartBean shoppingCartBean) {
            // step records how far the calculation got. If anything throws, the map gets "error" =
            // step plus the message, so the failing stage can be located from the page.
            String step = "aa";
            Map<String, Object> map = new HashMap<>();
            try {


                List<OrderItemBean> orderItems = shoppingCartBean.getOrderItems();
                List<Object> cartList = new ArrayList<>();
                List<SkuVO> skuList = new ArrayList<>();
                // goodsPriceTotal sums catalogue-based line prices without gifts. totalFlowWhole
                // sums line totals after per-SKU adjustments. Both feed the whole-order pricing
                // below.
                double goodsPriceTotal = 0.0, totalFlowWhole = 0.0;
                step = "aa1";

                List<PriceAdjustDTO> priceAdjustDTOList = shoppingCartBean.getPriceAdjustDTOList();

                // Lines are walked from the end of the list, so skuList appears in reverse cart
                // order.
                for (int i = orderItems.size() - 1; i >= 0; i--) {
                    OrderItemBean orderItemBean = orderItems.get(i);
                    SkuVO value = new SkuVO();
                    double lineFlowPrice = 0, lineGoodsPrice = 0;
                    boolean gift = false;
                    value.setNum("" + orderItemBean.getNum());
                    // A line with a null skuId is skipped entirely. A line whose SKU is not in the
                    // catalogue is still listed, carrying only its quantity, and adds nothing to
                    // the totals.
                    if (orderItemBean.getSkuId() != null) {
                        step = "aa2";
                        Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(orderItemBean.getSkuId())).findFirst();
                        if (skuOptional.isPresent()) {
                            TblGoodsSku tblGoodsSku = skuOptional.get();
                            GoodsSkuVO goodsSku = new GoodsSkuVO();
                            goodsSku.setId(tblGoodsSku.getId());
                            goodsSku.setGoodsName(tblGoodsSku.getGoodsName());
                            goodsSku.setGoodsNameEn(tblGoodsSku.getGoodsNameEn());
                            goodsSku.setSn(tblGoodsSku.getSn());
                            //价格改变，贴价格
                            Optional<PriceAdjustDTO> priceAdjustDTOOptional = priceAdjustDTOList.stream().filter(item -> item.getSkuId().equals(tblGoodsSku.getId())).findFirst();
                            if (tblGoodsSku.getGoodsName().contains("无码")) {
                                if (priceAdjustDTOOptional.isPresent()) {
                                    goodsSku.setSingleAdjustPrice("" + priceAdjustDTOOptional.get().getSingleAdjustValue());
                                }
                            } else {
                                goodsSku.setPrice(tblGoodsSku.getPrice());
                            }


                            // The catalogue price is the default unit price; the adjusted unit
                            // price replaces it below when an adjustment exists.
                            goodsSku.setSingleAdjustPrice(tblGoodsSku.getPrice());

                            goodsSku.setQuantity(tblGoodsSku.getQuantity());
                            goodsSku.setShelves(tblGoodsSku.getShelves());

                            Double goodsPrice = 0.0;

                            // 无码 goods take their price from the adjustment's singleAdjustValue
                            // times quantity, and are 0 without one. Other goods use catalogue
                            // price × quantity, for example "2.50" × 3 = 7.5.
                            if (tblGoodsSku.getGoodsName().contains("无码")) {
                                if (priceAdjustDTOOptional.isPresent()) {
                                    goodsPrice = priceAdjustDTOOptional.get().getSingleAdjustValue() * orderItemBean.getNum();
                                }
                            } else {
                                goodsPrice = Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                            }


                            PriceDetailDTO priceDetail1DTO = new PriceDetailDTO();
                            double price = Double.valueOf(tblGoodsSku.getPrice());

                            if (tblGoodsSku.getGoodsName().contains("无码")) {
                                if (priceAdjustDTOOptional.isPresent()) {
                                    price = priceAdjustDTOOptional.get().getSingleAdjustValue();
                                }
                            }


                            // The display detail starts as the unadjusted line: quantity × unit
                            // price, formatted to two decimals, with flowPrice equal to that
                            // amount.
                            priceDetail1DTO.setGoodsPrice(String.format("%.2f", orderItemBean.getNum() * price));
                            priceDetail1DTO.setSingleAdjustPrice(String.format("%.2f", price));
                            priceDetail1DTO.setFlowPrice(Double.valueOf(priceDetail1DTO.getGoodsPrice()));
                            step = "aa3";
                            //折扣，改价格
                            priceDetail1DTO.setDiscountPrice(0.0);
                            priceDetail1DTO.setUpdatePrice(0.0);
                            step = "aa4";
                            if (priceAdjustDTOOptional.isPresent()) {
                                PriceAdjustDTO priceAdjustDTO = priceAdjustDTOOptional.get();
                                step = "bb1";
                                goodsSku.setSingleAdjustPrice(
                                        priceAdjustDTO.getSingleAdjustValue() == null ? "0" : "" + priceAdjustDTO.getSingleAdjustValue());
                                step = "bb2";
                                // An adjusted normal line adds its adjusted total to the flow
                                // total. Example: SKU_PRICE 6.00 on 3 × 2.50 adds 6.0 instead of
                                // 7.5. A 无码 line adds its unit price × quantity.
                                priceDetail1DTO.setFlowPrice(priceAdjustDTO.getAdjustValue());
                                if (tblGoodsSku.getGoodsName().contains("无码")) {
                                    lineFlowPrice = lineFlowPrice + Double.valueOf(priceDetail1DTO.getSingleAdjustPrice()) * orderItemBean.getNum();
                                    priceDetail1DTO.setFlowPrice(priceAdjustDTO.getSingleAdjustValue());
                                } else {
                                    lineFlowPrice = lineFlowPrice + priceAdjustDTO.getAdjustValue();
                                }
                                step = "bb3";
                                //商品折扣
                                if (priceAdjustDTO.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name())) {
                                    // SKU_DISCOUNT stores the saving as a positive number: 7.5 −
                                    // 6.0 = 1.5. A 无码 line has no price set, so "0" is used.
                                    priceDetail1DTO.setDiscountPrice(
                                            CurrencyUtil.sub(Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()) * orderItemBean.getNum(), priceAdjustDTO.getAdjustValue()));
                                } else if (priceAdjustDTO.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name())) {
                                    //商品改价
                                    if (priceAdjustDTO.getAdjustValue() != null) {
                                        // SKU_PRICE stores adjusted minus catalogue, so a markdown
                                        // is negative: 6.0 − 7.5 = −1.5. A markup is positive.
                                        priceDetail1DTO.setUpdatePrice(CurrencyUtil.sub(priceAdjustDTO.getAdjustValue(), Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()) * orderItemBean.getNum()));
                                    }
                                }

                                step = "aa5";
                                //商品赠品标记
                                if (priceAdjustDTO.getGiftFlag() != null
                                        && priceAdjustDTO.getGiftFlag()) {
                                    priceDetail1DTO.setGoodsPrice("0");
                                    value.setGiftFlag(true);

                                    priceDetail1DTO.setUpdatePrice(0.0);
                                    priceDetail1DTO.setDiscountPrice(0.0);
                                    priceDetail1DTO.setSingleAdjustPrice("0");

                                    gift = true;
                                } else {

                                    //非无码商品走单价乘以数量
                                    if (!tblGoodsSku.getGoodsName().contains("无码")) {
                                        priceDetail1DTO.setGoodsPrice("" + CurrencyUtil.mul(Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()), orderItemBean.getNum()));
                                    }
                                }
                            }
                            step = "aa6";
                            // Unadjusted lines count fully in both totals. Adjusted lines already
                            // added their flow amount above, so only their goods price is added
                            // here.
                            if (!gift) {
                                lineGoodsPrice = lineGoodsPrice + goodsPrice;
                                if (!priceAdjustDTOOptional.isPresent()) {
                                    //未调价商品按原价计入合计
                                    lineFlowPrice += goodsPrice;
                                }
                            }


                            value.setPriceDetailDTO(priceDetail1DTO);
                            value.setGoodsSku(goodsSku);

                            // The subtotal is the shown unit price × quantity; for a gift that is
                            // "0", which gives 0.
                            value.setSubTotal(CurrencyUtil.mul(Double.valueOf(priceDetail1DTO.getSingleAdjustPrice()), orderItemBean.getNum()));


                            //累计调价后合计和商品合计
                            totalFlowWhole = totalFlowWhole + lineFlowPrice;
                            goodsPriceTotal = goodsPriceTotal + lineGoodsPrice;
                        }

                        skuList.add(value);

                        step = "aa7";
                    }
                }

                step = "bb7";

                Map<String, Object> cartMap = new HashMap<>();

                //计算整单调价
                Double voucherAmount = 0.0;
                // Only the first entry with a positive voucherAmount counts.
                Optional<PriceAdjustDTO> first = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getVoucherAmount() != null && item.getVoucherAmount() > 0).findFirst();
                if (first.isPresent()) {
                    voucherAmount = first.get().getVoucherAmount();
                }

                // Stores the rounded total after per-SKU adjustments on the bean. wholePrice
                // compares a requested whole-order amount with this value.
                shoppingCartBean.setTotalFlowWhole(Double.valueOf(String.format("%.2f", totalFlowWhole)));
                // TRADE_PRICE wins over TRADE_DISCOUNT, and voucher entries are skipped. In both
                // cases adjustValue is the target total for the order, not a rate.
                Optional<PriceAdjustDTO> tradePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name())).findFirst();

                if (!tradePriceOptional.isPresent()) {
                    //另一种就是整单折扣
                    tradePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name()) && item.getVoucherAmount() == null).findFirst();
                }

                Double tradePrice;
                if (tradePriceOptional.isPresent()) {
                    tradePrice = tradePriceOptional.get().getAdjustValue();
                } else {
                    // Without a trade entry, the payable amount starts from the per-SKU total.
                    tradePrice = totalFlowWhole;
                }

                step = "aa8";

                boolean useFirstOrderDiscount = shoppingCartBean.getUseFirstOrderDiscount() == null ? false : shoppingCartBean.getUseFirstOrderDiscount();

                CartPriceDetailDTO priceDetail1DTO = new CartPriceDetailDTO();

                String goodsPriceTotalStr = String.format("%.2f", goodsPriceTotal);

                //应付金额：首单九折，否则减去代金券
                Double flowPrice;
                // The first-order discount charges 90% and ignores any voucher. Otherwise the
                // voucher is subtracted and the result floored at 0. Example: tradePrice 50 with
                // voucher 60 gives 0.
                if (useFirstOrderDiscount) {
                    flowPrice = CurrencyUtil.mul(tradePrice, 0.9);
                } else {
                    flowPrice = CurrencyUtil.sub(tradePrice, voucherAmount);
                    if (flowPrice < 0.0) {
                        flowPrice = 0.0;
                    }
                }

                //售货员折扣
                double clerkUpdatePrice;
                Optional<PriceAdjustDTO> clerkDiscount = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_DISCOUNT.name())).findFirst();
                if (clerkDiscount.isPresent()) {
                    PriceAdjustDTO priceAdjustDTO = clerkDiscount.get();
                    // A clerk rate outside 0..1 is reset to 1.0 (no discount), and the stored
                    // entry is changed too. Example: flowPrice 80 at rate 0.85 gives 68, with
                    // clerkUpdatePrice 12.
                    if (priceAdjustDTO.getAdjustValue() > 1.0 || priceAdjustDTO.getAdjustValue() < 0.0) {
                        priceAdjustDTO.setAdjustValue(1.0);
                    }
                    Double newPrice = CurrencyUtil.mul(flowPrice, priceAdjustDTO.getAdjustValue());
                    clerkUpdatePrice = CurrencyUtil.sub(flowPrice, newPrice);
                    flowPrice = newPrice;
                } else {
                    clerkUpdatePrice = 0.0;
                }

                //售货员代金券
                Optional<PriceAdjustDTO> clerkVoucher = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_VOUCHER.name())).findFirst();
                if (clerkVoucher.isPresent()) {
                    PriceAdjustDTO priceAdjustDTO = clerkVoucher.get();
                    if (priceAdjustDTO.getAdjustValue().compareTo(0.0) < 0) {
                        priceAdjustDTO.setAdjustValue(0.0);
                    }
                    Double clerkVoucherNum = priceAdjustDTO.getAdjustValue();
                    // A negative voucher is reset to 0, and the voucher is capped at the amount
                    // still due. Continuing the example: 68 due with a voucher of 100 uses 68,
                    // leaving 0 to pay, and clerkUpdatePrice becomes 12 + 68 = 80.
                    if (priceAdjustDTO.getAdjustValue() > flowPrice) {
                        clerkVoucherNum = flowPrice;
                    }
                    flowPrice = CurrencyUtil.sub(flowPrice, clerkVoucherNum);
                    clerkUpdatePrice = CurrencyUtil.add(clerkUpdatePrice, clerkVoucherNum);
                }

                // Both figures are rounded HALF_UP to two decimals. flowPrice is stored as a
                // string, for example "68.00".
                priceDetail1DTO.setClerkUpdatePrice(BigDecimal.valueOf(clerkUpdatePrice).setScale(2, RoundingMode.HALF_UP).doubleValue());
                priceDetail1DTO.setFlowPrice(BigDecimal.valueOf(flowPrice).setScale(2, RoundingMode.HALF_UP).toString());

                //商品合计
                priceDetail1DTO.setGoodsPrice(goodsPriceTotalStr);
                //价格调整
                priceDetail1DTO.setSingleAdjustPrice(goodsPriceTotalStr);
                //原价
                priceDetail1DTO.setOriginalPrice(String.format("%.2f", goodsPriceTotal));

                //代金券
                priceDetail1DTO.setVoucherAmount(voucherAmount);


                if (tradePriceOptional.isPresent()) {
                    PriceAdjustDTO priceAdjustDTO = tradePriceOptional.get();
                    // With a trade entry, the shown whole-order reduction is the per-SKU total
                    // minus the target minus the voucher, for example 100 − 90 − 0 = 10.00. The
                    // first-order case shows 10% of the per-SKU total; otherwise 0.
                    priceDetail1DTO.setTradeUpdatePrice(Double.valueOf(String.format("%.2f", totalFlowWhole - priceAdjustDTO.getAdjustValue() - voucherAmount)));
                } else {
                    if (useFirstOrderDiscount) {
                        priceDetail1DTO.setTradeUpdatePrice(Double.valueOf(String.format("%.2f", totalFlowWhole * 0.1)));
                    } else {
                        priceDetail1DTO.setTradeUpdatePrice(0.0);
                    }
                }


                cartMap.put("skuList", skuList);
                cartMap.put("priceDetailDTO", priceDetail1DTO);
                step = "aa9";
                cartList.add(cartMap);


                Optional<TblMember> offlineOptional;

                //线下会员
                if (shoppingCartBean.getOfflineMemberEmail() != null && !shoppingCartBean.getOfflineMemberEmail().trim().equals("")) {

                    offlineOptional = MemberService.memberListParam.stream().filter(item -> item.getEmail().equals(shoppingCartBean.getOfflineMemberEmail())).findFirst();
                    if (offlineOptional.isPresent()) {
                        TblMember tblMember = offlineOptional.get();
                        map.put("offlineMember", tblMember);
                    }
                }

                if (map.get("offlineMember") == null) {
                    map.put("offlineMember", new TblMember());
                }
                step = "aa10";

                if (tradePriceOptional.isPresent()) {
                    map.put("tradePriceAdjust", tradePriceOptional.get());
                }

                //整单调价前的合计
                map.put("totalFlowNoWhole", String.format("%.2f", totalFlowWhole));
                map.put("cartList", cartList);
                map.put("priceDetailDTO", priceDetail1DTO);
                map.put("shoppingCartBean", shoppingCartBean);
            } catch (Exception e) {
                map.put("error", step + "==================" + e.getMessage());
                // 捕获可能的异常，防止崩溃
                Params.logBean("shoppingCartHandle："+e.getMessage());
            }
            return map;
        }


        @JavascriptInterface
        public String paymentSuccessful(String paymentMethod, String uuid, String receivableNo) {
            try {
                // Returns "1" when ShoppingCartService records the payment without throwing, and
                // "-1" otherwise.
                ShoppingCartService.getInstance().paymentSuccessful(dataBase, paymentMethod, uuid, receivableNo);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("paymentSuccessful："+e.getMessage());
                return "-1";
            }
            return "1";
        }

        @JavascriptInterface
        public String getOrderDataCount() {
            int count = 0;
            try {
                // Returns the number of order rows as a string, or "0" if counting fails.
                count = SyncOrderDataService.getInstance().getCount(dataBase);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("getOrderDataCount："+e.getMessage());
            }
            return "" + count;
        }

        @JavascriptInterface
        public void synchOrderData() {

            // The offline-order upload runs on a new thread so the bridge call returns at once.
            new Thread(() -> {
                SyncOfflineOrderDataService.getInstance().sendOfflineOrderData();
            }).start();
        }

        @JavascriptInterface
        public void syncGoodsMember() {
            // Runs in a fixed order on one new thread: load goods from the database, wait 2 s,
            // start the remote goods pull, then load members. The goods pull and the member load
            // each have their own try, so a failed pull still lets members sync. An exception in
            // the first load ends the thread before either.
            new Thread(() -> {

                Log.d("task", "taskInitGoods");

                GoodsDataSyncService.getInstance().initLoadGoodsDataAll(dataBase);
                Log.d("task", "taskInitGoodsCompleted");

                try {
                    Thread.sleep(2000);
                    Log.d("task", "taskPullGoodsStart, time: " + DateUtil.getDateStr());
                    GoodsDataSyncService.getInstance().sendGetRequestGoodsAsync(dataBase);
                } catch (Exception e) {
                    Log.d("error", "syncGoods", e);
                }
                try {
                    MemberService.getInstance().initSendLoad(dataBase);
                } catch (Exception e) {
                    Log.d("error", "syncMember", e);
                }
            }).start();
        }

        @JavascriptInterface
        public String searchMember(String mobile) {
            try {
                // Returns the MemberService search result as JSON, or "" on error.
                return JSON.toJSONString(MemberService.getInstance().searchMember(mobile));
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("searchMember："+e.getMessage());
                return "";
            }
        }


        @JavascriptInterface
        public int MemberCount(String mobile) {
            // Returns the size of the cached member list.
            return MemberService.memberListParam.size();
        }

        @JavascriptInterface
        public void confirmMember(String memberId) {
            try {
                // A blank id unlinks the member by clearing the cart's offline email. An unknown
                // id leaves the current link unchanged. The link is stored as an email because
                // shoppingCartHandle looks members up by email.
                if (StringUtil.isNullOrBlank(memberId)) {
                    ShoppingCartService.shoppingCartBean.setOfflineMemberEmail("");
                    return;
                }

                Optional<TblMember> offlineMemberOptional = MemberService.memberListParam.stream().filter(item -> item.getId().equals(memberId)).findFirst();
                if (offlineMemberOptional.isPresent()) {
                    TblMember offlineMember = offlineMemberOptional.get();
                    ShoppingCartService.shoppingCartBean.setOfflineMemberEmail(offlineMember.getEmail());
                }
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("confirmMember："+e.getMessage());
            }
        }

        @JavascriptInterface
        public String addMember(String email, String mobile, int gender, String birthday) {
            try {
                // Returns MemberService's result string, or "" on error.
                return MemberService.getInstance().addMember(email, mobile, gender, birthday);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("addMember："+e.getMessage());
                return "";
            }
        }

        @JavascriptInterface
        public void editMember(String id, String email, String mobile, int gender, String birthday) {
            try {
                // Passes the edit to MemberService; errors are only logged.
                MemberService.getInstance().editMember(id, email, mobile, gender, birthday);
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("editMember："+e.getMessage());
            }
        }


        @JavascriptInterface
        public void reversalOrder(String paramList) {
            try {
                // Round-tripping through ShoppingCartBean keeps only the fields that class maps.
                // The result is parked as a "REVERSAL" pending entry, and the live cart is cleared
                // as well.
                ShoppingCartBean reversalParam = JSON.parseObject(paramList, ShoppingCartBean.class);
                String shoppingCartBeanJSON = JSON.toJSONString(reversalParam);
                pendingHandle(shoppingCartBeanJSON,"REVERSAL");
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("reversalOrder："+e.getMessage());
            }
        }


        @JavascriptInterface
        public String printOrder() {
            try {
                // Returns the receipt JSON, or "" if building it throws.
                return printOrderHandle();
            } catch (Exception e) {
                // 捕获可能的异常，防止崩溃
                Params.logBean("printOrder："+e.getMessage());
                return "";
            }
        }

        String printOrderHandle() {

            // "-1" means no payment result is stored yet. The receipt is built from the JSON saved
            // by sumUpPaymentResult, not from the live cart.
            if (StringUtil.isNullOrEmpty(Params.shoppingCartBeanPrintStr)) {
                return "-1";
            }

            ShoppingCartBean shoppingCartBean = JSON.parseObject(Params.shoppingCartBeanPrintStr, ShoppingCartBean.class);

            // Recomputes the paid amounts for the saved order. Every value comes back as a string,
            // which is why the fields below parse with Double.valueOf.
            Map<String, String> newObject = actuallyPaidFlowPrice();


            Map<String, Object> print = new HashMap<>();
            Map<String, Object> orderMap = new HashMap<>();
            try {
                // An unknown payment method name throws inside PaymentMethodEnum, and the receipt
                // shows an empty method instead of failing.
                String paymentMethod = PaymentMethodEnum.paymentNameOf(shoppingCartBean.getPaymentMethod()).paymentName();
                print.put("paymentMethodValue", paymentMethod);
            } catch (Exception e) {
                print.put("paymentMethodValue", "");
            }
            // paymentTime is the time of printing, while createTime is the time stamped when the
            // payment result was stored.
            orderMap.put("paymentTime", DateUtil.getDateStr());
            orderMap.put("createTime", shoppingCartBean.getCreateTimeStr());
            orderMap.put("storeName", Params.storeName);
            orderMap.put("operator", Params.operator);
            orderMap.put("orderType", "CASHIER");
            orderMap.put("orderSerialId", shoppingCartBean.getOrderSerialId());


            PriceDetailDTO priceDetailDTO0 = new PriceDetailDTO();

            //找代金券
            Optional<PriceAdjustDTO> first = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getVoucherAmount() != null && item.getVoucherAmount() > 0).findFirst();
            if (first.isPresent()) {
                priceDetailDTO0.setVoucherAmount(first.get().getVoucherAmount());
            } else {
                priceDetailDTO0.setVoucherAmount(null);
            }
            //代金券
            priceDetailDTO0.setUsedVoucherAmount(Double.valueOf(newObject.get("voucherAmount")));

            priceDetailDTO0.setFlowPrice(Double.valueOf(newObject.get("flowPrice")));

            //单品改价合计
            priceDetailDTO0.setUpdatePrice(Double.valueOf(String.format("%.2f", Double.valueOf(newObject.get("singleUpdatePriceTotal")))));
            //单品折扣合计
            priceDetailDTO0.setDiscountPrice(Double.valueOf(String.format("%.2f", Double.valueOf(newObject.get("singleDiscountPriceTotal")))));
            //整单改价
            priceDetailDTO0.setTradeUpdatePrice(newObject.get("tradeUpdatePrice"));
            //整单折扣
            priceDetailDTO0.setTradeDiscountPrice(newObject.get("tradeDiscountPrice"));
            priceDetailDTO0.setClerkUpdatePrice(Double.valueOf(newObject.get("clerkUpdatePrice")));

            //商品合计
            priceDetailDTO0.setGoodsPrice(shoppingCartBean.getTotalPrice());

            orderMap.put("priceDetailDTO", priceDetailDTO0);
            priceDetailDTO0.setGoodsPriceTotal(newObject.get("goodsPriceTotal"));


            //精确计算VAT总额
            BigDecimal totalVatBigDecimal = BigDecimal.ZERO;
            List<OrderItemVO> orderItemList = new ArrayList<>();
            for (OrderItemBean orderItemBean : shoppingCartBean.getOrderItems()) {
                Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(orderItemBean.getSkuId())).findFirst();

                OrderItemVO orderItemVO2 = new OrderItemVO();
                if (skuOptional.isPresent()) {
                    TblGoodsSku tblGoodsSku = skuOptional.get();

                    orderItemVO2.setGoodsNameEn(tblGoodsSku.getGoodsNameEn());
                    orderItemVO2.setGoodsName(tblGoodsSku.getGoodsName());
                    orderItemVO2.setSkuId(orderItemBean.getSkuId());

                    //实收价格（规格价格或商品折扣后的总价）
                    Optional<PriceAdjustDTO> skuAdjustOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> (item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name())
                                            || item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name()))
                                            && item.getSkuId().equals(orderItemBean.getSkuId())
                            )
                            .findFirst();
                    double adjustValue = 0.0, singleAdjustValue = 0.0;
                    if (skuAdjustOptional.isPresent()) {
                        PriceAdjustDTO skuAdjust = skuAdjustOptional.get();
                        adjustValue = skuAdjust.getAdjustValue();


                        singleAdjustValue = skuAdjust.getSingleAdjustValue();
                    } else {
                        adjustValue = Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                    }

                    //非无码商品使用调整后的总价
                    if (!tblGoodsSku.getGoodsName().contains("无码")) {
                        singleAdjustValue = adjustValue;
                    }
                    orderItemVO2.getPriceDetailDTO().setGoodsPrice(String.format("%.2f", singleAdjustValue));
                    //实收价格（规格价格或商品折扣后的总价）
                    orderItemVO2.getPriceDetailDTO().setFlowPrice(singleAdjustValue);


                    //商品改价变化标记
                    Optional<PriceAdjustDTO> updatePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name()) && item.getSkuId().equals(orderItemBean.getSkuId())).findFirst();
                    if (updatePriceOptional.isPresent()) {
                        // Both markers are adjusted minus catalogue, so here a discount prints
                        // negative: 6.0 − 7.5 = −1.50, unlike shoppingCartHandle where
                        // SKU_DISCOUNT is positive.
                        String updatePrice = String.format("%.2f", updatePriceOptional.get().getAdjustValue() - Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum());
                        orderItemVO2.getPriceDetailDTO().setUpdatePrice(Double.valueOf(updatePrice));
                    } else {
                        orderItemVO2.getPriceDetailDTO().setUpdatePrice(0.0);
                    }

                    //商品折扣变化标记
                    Optional<PriceAdjustDTO> discountOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name()) && item.getSkuId().equals(orderItemBean.getSkuId())).findFirst();
                    if (discountOptional.isPresent()) {
                        String updatePrice = String.format("%.2f", discountOptional.get().getAdjustValue() - Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum());
                        orderItemVO2.getPriceDetailDTO().setDiscountPrice(Double.valueOf(updatePrice));
                    } else {
                        orderItemVO2.getPriceDetailDTO().setDiscountPrice(0.0);
                    }


                } else {
                    // A SKU missing from the catalogue prints with empty names and no price
                    // detail, but keeps its quantity.
                    orderItemVO2.setGoodsNameEn("");
                    orderItemVO2.setGoodsName("");
                }


                orderItemVO2.setNum(orderItemBean.getNum());
                orderItemList.add(orderItemVO2);

            }


            //计算VAT
            BigDecimal tradeUpdatePrice = new BigDecimal(Double.valueOf(newObject.get("tradeUpdatePrice")) + Double.valueOf(newObject.get("tradeDiscountPrice")));


            double linePriceSum = 0.0;
            for (OrderItemVO orderItemVO : orderItemList) {
                linePriceSum += Double.valueOf(orderItemVO.getPriceDetailDTO().getGoodsPrice());


            }
            // goodsPriceSum, the sum of printed line amounts, is the base for proportional shares.
            // A sum of zero makes the divide below throw when there is more than one line, and
            // printOrder then returns "".
            BigDecimal goodsPriceSum = new BigDecimal(linePriceSum);
            BigDecimal clerkUpdatePrice = new BigDecimal(priceDetailDTO0.getClerkUpdatePrice());

            BigDecimal sumFit = BigDecimal.ZERO;
            // The reduction is split over lines by their share of goodsPriceSum, at 6 decimals.
            // The last line takes what remains, so the shares add up to the exact reduction. VAT
            // is taken from each discounted gross amount as gross × vat / (1 + vat).
            for (int i = 0; i < orderItemList.size(); i++) {
                OrderItemVO orderItemVO = orderItemList.get(i);
                Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(orderItemVO.getSkuId())).findFirst();

                if (i == orderItemList.size() - 1) {
                    //最后一个元素承担剩余的优惠
                    BigDecimal subtract = BigDecimal.valueOf(orderItemVO.getPriceDetailDTO().getFlowPrice()).subtract(tradeUpdatePrice.add(clerkUpdatePrice).subtract(sumFit));
                    if (skuOptional.isPresent()) {
                        TblGoodsSku tblGoodsSku = skuOptional.get();
                        //含着vat
                        if (tblGoodsSku.getVat() > 0) {
                            totalVatBigDecimal = totalVatBigDecimal.add(subtract.multiply(BigDecimal.valueOf(tblGoodsSku.getVat())).divide(BigDecimal.valueOf(tblGoodsSku.getVat()).add(BigDecimal.ONE), 6, RoundingMode.HALF_UP));
                        }
                    }

                } else {
                    //按比例分摊整单优惠
                    BigDecimal bigDecimal = BigDecimal.valueOf(orderItemVO.getPriceDetailDTO().getFlowPrice())
                            .multiply(tradeUpdatePrice.add(clerkUpdatePrice)).divide(goodsPriceSum, 6, RoundingMode.HALF_UP);
                    sumFit = sumFit.add(bigDecimal);

                    BigDecimal subtract = BigDecimal.valueOf(orderItemVO.getPriceDetailDTO().getFlowPrice()).subtract(bigDecimal);
                    if (skuOptional.isPresent()) {
                        TblGoodsSku tblGoodsSku = skuOptional.get();
                        //含着vat
                        if (tblGoodsSku.getVat() > 0) {
                            totalVatBigDecimal = totalVatBigDecimal.add(subtract.multiply(BigDecimal.valueOf(tblGoodsSku.getVat())).divide(BigDecimal.valueOf(tblGoodsSku.getVat()).add(BigDecimal.ONE), 6, RoundingMode.HALF_UP));
                        }
                    }
                }
            }

            print.put("orderItems", orderItemList);
            print.put("order", orderMap);
            print.put("jobNum", Params.jobNum);
            // The VAT total is rounded HALF_UP to two decimals only at the end, so per-line
            // rounding does not build up.
            print.put("vatAmount", totalVatBigDecimal.setScale(2, RoundingMode.HALF_UP).toString());
            Log.d("printOrder11", JSON.toJSONString(print));
            return JSON.toJSONString(print);
        }


        /**
         * Adds only the negative parts of adjusted minus catalogue for SKU_PRICE and SKU_DISCOUNT
         * entries, so markups count as 0. Example: 6.0 against 7.5 adds −1.5, while 8.0 against
         * 7.5 adds nothing. The result is 0 or below.
         */
        private double updateDiscountTotalPrice() {
            ShoppingCartBean shoppingCartBean = JSON.parseObject(Params.shoppingCartBeanPrintStr, ShoppingCartBean.class);

            double discountTotal = 0.0;
            for (OrderItemBean orderItemBean : shoppingCartBean.getOrderItems()) {
                Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(orderItemBean.getSkuId())).findFirst();

                if (skuOptional.isPresent()) {
                    TblGoodsSku tblGoodsSku = skuOptional.get();

                    //商品改价变化标记
                    Optional<PriceAdjustDTO> updatePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name()) && item.getSkuId().equals(orderItemBean.getSkuId())).findFirst();
                    if (updatePriceOptional.isPresent()) {
                        double price = updatePriceOptional.get().getAdjustValue() - Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                        if (price < 0) {
                            discountTotal = discountTotal + price;
                        }
                    }

                    //商品折扣变化标记
                    Optional<PriceAdjustDTO> discountOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                            .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name()) && item.getSkuId().equals(orderItemBean.getSkuId())).findFirst();
                    if (discountOptional.isPresent()) {
                        double price = discountOptional.get().getAdjustValue() - Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                        if (price < 0) {
                            discountTotal = discountTotal + price;
                        }
                    }
                }
            }
            return discountTotal;
        }


        private Map<String, String> actuallyPaidFlowPrice() {
            // Repeats the shoppingCartHandle calculation on the saved order, with two different
            // totals. goodsPriceTotal takes a markup when it is above catalogue, and otherwise
            // catalogue × quantity, including gifts. originalPriceTotal excludes gifts. The result
            // is a map of strings for the receipt.
            ShoppingCartBean shoppingCartBean = JSON.parseObject(Params.shoppingCartBeanPrintStr, ShoppingCartBean.class);

            List<OrderItemBean> orderItems = shoppingCartBean.getOrderItems();
            List<SkuVO> skuList = new ArrayList<>();
            List<PriceAdjustDTO> priceAdjustDTOList = shoppingCartBean.getPriceAdjustDTOList();
            //商品合计（改价高于原价时按改价计）
            double goodsPriceTotal = 0.0;
            //调价后合计
            double totalFlowWhole = 0.0;
            //原价合计
            double originalPriceTotal = 0.0;
            for (int i = orderItems.size() - 1; i >= 0; i--) {
                OrderItemBean orderItemBean = orderItems.get(i);
                SkuVO value = new SkuVO();
                boolean gift = false;
                value.setNum("" + orderItemBean.getNum());
                if (orderItemBean.getSkuId() != null) {

                    Optional<TblGoodsSku> skuOptional = GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(orderItemBean.getSkuId())).findFirst();
                    if (skuOptional.isPresent()) {
                        TblGoodsSku tblGoodsSku = skuOptional.get();
                        GoodsSkuVO goodsSku = new GoodsSkuVO();
                        goodsSku.setId(tblGoodsSku.getId());
                        goodsSku.setGoodsName(tblGoodsSku.getGoodsName());
                        goodsSku.setGoodsNameEn(tblGoodsSku.getGoodsNameEn());

                        Optional<PriceAdjustDTO> skuPriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                                .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name()) && item.getSkuId().equals(orderItemBean.getSkuId())).findFirst();

                        // Example: catalogue 3 × 2.50 = 7.5. An SKU_PRICE of 8.0 adds 8.0, while
                        // an SKU_PRICE of 6.0, or no entry, adds 7.5.
                        if (skuPriceOptional.isPresent() && skuPriceOptional.get().getAdjustValue() > Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum()) {
                            goodsPriceTotal += skuPriceOptional.get().getAdjustValue();
                        } else {
                            goodsPriceTotal = goodsPriceTotal + Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                        }
                        goodsSku.setSn(tblGoodsSku.getSn());


                        //价格改变，贴价格
                        Optional<PriceAdjustDTO> priceAdjustDTOOptional = priceAdjustDTOList.stream().filter(item -> item.getSkuId().equals(tblGoodsSku.getId())).findFirst();

                        if (tblGoodsSku.getGoodsName().contains("无码")) {
                            if (priceAdjustDTOOptional.isPresent()) {
                                goodsSku.setSingleAdjustPrice("" + priceAdjustDTOOptional.get().getSingleAdjustValue());
                            }
                        } else {
                            goodsSku.setPrice(tblGoodsSku.getPrice());
                        }


                        goodsSku.setSingleAdjustPrice(tblGoodsSku.getPrice());
                        goodsSku.setQuantity(tblGoodsSku.getQuantity());


                        Double goodsPrice = 0.0;

                        if (tblGoodsSku.getGoodsName().contains("无码")) {
                            if (priceAdjustDTOOptional.isPresent()) {
                                goodsPrice = priceAdjustDTOOptional.get().getSingleAdjustValue() * orderItemBean.getNum();
                            }

                        } else {
                            goodsPrice = Double.valueOf(tblGoodsSku.getPrice()) * orderItemBean.getNum();
                        }


                        PriceDetailDTO priceDetail1DTO = new PriceDetailDTO();
                        double price = Double.valueOf(tblGoodsSku.getPrice());
                        if (tblGoodsSku.getGoodsName().contains("无码")) {
                            if (priceAdjustDTOOptional.isPresent()) {
                                price = priceAdjustDTOOptional.get().getSingleAdjustValue();
                            }
                        }
                        priceDetail1DTO.setGoodsPrice(String.format("%.2f", orderItemBean.getNum() * price));
                        priceDetail1DTO.setSingleAdjustPrice(String.format("%.2f", price));
                        priceDetail1DTO.setFlowPrice(Double.valueOf(priceDetail1DTO.getGoodsPrice()));

                        //折扣，改价格
                        priceDetail1DTO.setDiscountPrice(0.0);
                        priceDetail1DTO.setUpdatePrice(0.0);
                        if (priceAdjustDTOOptional.isPresent()) {
                            PriceAdjustDTO priceAdjustDTO = priceAdjustDTOOptional.get();
                            goodsSku.setSingleAdjustPrice(
                                    priceAdjustDTO.getSingleAdjustValue() == null ? "0" : "" + priceAdjustDTO.getSingleAdjustValue());
                            //实收价格（规格价格或商品折扣后的总价）
                            priceDetail1DTO.setFlowPrice(priceAdjustDTO.getAdjustValue());
                            if (tblGoodsSku.getGoodsName().contains("无码")) {
                                // As in shoppingCartHandle, adjusted lines add their adjusted
                                // total (unit × quantity for 无码 lines). Unadjusted, non-gift lines
                                // add their catalogue total further down.
                                totalFlowWhole = totalFlowWhole + Double.valueOf(priceDetail1DTO.getSingleAdjustPrice()) * orderItemBean.getNum();
                                priceDetail1DTO.setFlowPrice(priceAdjustDTO.getSingleAdjustValue());
                            } else {
                                totalFlowWhole = totalFlowWhole + priceAdjustDTO.getAdjustValue();
                            }

                            //商品折扣
                            if (priceAdjustDTO.getAdjustType().equals(PriceAdjustTypeEnum.SKU_DISCOUNT.name())) {
                                priceDetail1DTO.setDiscountPrice(
                                        CurrencyUtil.sub(Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()) * orderItemBean.getNum(), priceAdjustDTO.getAdjustValue()));
                            } else if (priceAdjustDTO.getAdjustType().equals(PriceAdjustTypeEnum.SKU_PRICE.name())) {
                                //商品改价
                                if (priceAdjustDTO.getAdjustValue() != null) {
                                    priceDetail1DTO.setUpdatePrice(CurrencyUtil.sub(priceAdjustDTO.getAdjustValue(), Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()) * orderItemBean.getNum()));
                                }
                            }


                            //商品赠品标记
                            if (priceAdjustDTO.getGiftFlag() != null
                                    && priceAdjustDTO.getGiftFlag()) {
                                priceDetail1DTO.setGoodsPrice("0");
                                value.setGiftFlag(true);


                                priceDetail1DTO.setUpdatePrice(0.0);
                                priceDetail1DTO.setDiscountPrice(0.0);
                                priceDetail1DTO.setSingleAdjustPrice("0");


                                gift = true;
                            } else {

                                //非无码商品走单价乘以数量
                                if (!tblGoodsSku.getGoodsName().contains("无码")) {
                                    priceDetail1DTO.setGoodsPrice("" + CurrencyUtil.mul(Double.valueOf(StringUtil.isNullOrBlank(goodsSku.getPrice()) ? "0" : goodsSku.getPrice()), orderItemBean.getNum()));
                                }

                            }
                        }


                        if (!gift) {
                            originalPriceTotal = originalPriceTotal + goodsPrice;
                            if (!priceAdjustDTOOptional.isPresent()) {
                                //未调价商品按原价计入合计
                                totalFlowWhole += goodsPrice;
                            }
                        }


                        value.setPriceDetailDTO(priceDetail1DTO);
                        value.setGoodsSku(goodsSku);

                        value.setSubTotal(CurrencyUtil.mul(Double.valueOf(priceDetail1DTO.getSingleAdjustPrice()), orderItemBean.getNum()));
                    }

                    skuList.add(value);
                }
            }


            //计算整单调价
            double voucherAmount = 0.0;
            // Voucher, trade target, first-order 90% and the floor at 0 follow the same rules as
            // shoppingCartHandle. That keeps the printed total equal to what the cart showed for
            // the same adjustments.
            Optional<PriceAdjustDTO> first = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getVoucherAmount() != null && item.getVoucherAmount() > 0).findFirst();
            if (first.isPresent()) {
                voucherAmount = first.get().getVoucherAmount();
            }

            Optional<PriceAdjustDTO> tradePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name())).findFirst();

            if (!tradePriceOptional.isPresent()) {
                //另一种就是整单折扣
                tradePriceOptional = shoppingCartBean.getPriceAdjustDTOList().stream()
                        .filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name()) && item.getVoucherAmount() == null).findFirst();
            }

            double tradePrice = 0.0;
            if (tradePriceOptional.isPresent()) {
                tradePrice = tradePriceOptional.get().getAdjustValue();
            } else {
                tradePrice = totalFlowWhole;
            }

            boolean useFirstOrderDiscount = shoppingCartBean.getUseFirstOrderDiscount() == null ? false : shoppingCartBean.getUseFirstOrderDiscount();

            CartPriceDetailDTO priceDetail1DTO = new CartPriceDetailDTO();

            String originalPriceStr = String.format("%.2f", originalPriceTotal);

            //应付金额：首单九折，否则减去代金券
            if (useFirstOrderDiscount) {
                tradePrice = CurrencyUtil.mul(tradePrice, 0.9);
            } else {
                tradePrice = CurrencyUtil.sub(tradePrice, voucherAmount);
                if (tradePrice < 0.0) {
                    tradePrice = 0.0;
                }
            }


            //商品合计
            priceDetail1DTO.setGoodsPrice(originalPriceStr);
            //价格调整
            priceDetail1DTO.setSingleAdjustPrice(originalPriceStr);
            //原价
            priceDetail1DTO.setOriginalPrice(String.format("%.2f", originalPriceTotal));

            //代金券
            priceDetail1DTO.setVoucherAmount(voucherAmount);


            //单品折扣和改价合计
            double singleChangeTotal = 0.0;
            // singleChangeTotal adds the positive SKU_DISCOUNT savings and the signed SKU_PRICE
            // changes. Example: a discount of 1.5 and a markup of +0.5 give 2.0.
            for (SkuVO skuVO : skuList) {
                if (skuVO.getPriceDetailDTO() != null) {
                    PriceDetailDTO priceDetailDTO = skuVO.getPriceDetailDTO();
                    if (priceDetailDTO.getDiscountPrice() != null) {
                        singleChangeTotal += priceDetailDTO.getDiscountPrice();
                    }
                    if (priceDetailDTO.getUpdatePrice() != null) {
                        singleChangeTotal += priceDetailDTO.getUpdatePrice();
                    }
                }
            }
            priceDetail1DTO.setTradeUpdatePrice(singleChangeTotal);
            if (tradePriceOptional.isPresent()) {
                PriceAdjustDTO priceAdjustDTO = tradePriceOptional.get();
                // With a trade entry, the reduction is the original total plus the per-SKU changes
                // minus the target minus the voucher. Example: 100 + 0 − 90 − 0 = 10.00.
                priceDetail1DTO.setTradeUpdatePrice(Double.valueOf(String.format("%.2f", originalPriceTotal + singleChangeTotal - priceAdjustDTO.getAdjustValue() - voucherAmount)));
            } else if (useFirstOrderDiscount) {
                priceDetail1DTO.setTradeUpdatePrice(Double.valueOf(String.format("%.2f", originalPriceTotal * 0.1)));
            } else {
                priceDetail1DTO.setTradeUpdatePrice(0.0);
            }


            //售货员折扣
            double clerkUpdatePrice = 0.0;


            Optional<PriceAdjustDTO> clerkDiscount = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_DISCOUNT.name())).findFirst();
            if (clerkDiscount.isPresent()) {
                PriceAdjustDTO priceAdjustDTO = clerkDiscount.get();
                //折扣超出范围时按不打折处理
                if(priceAdjustDTO.getAdjustValue() > 1 || priceAdjustDTO.getAdjustValue() < 0){
                    priceAdjustDTO.setAdjustValue(1d);
                }
                double newPrice = CurrencyUtil.mul(tradePrice, priceAdjustDTO.getAdjustValue());
                clerkUpdatePrice = CurrencyUtil.sub(tradePrice, newPrice);
                tradePrice = newPrice;
            }


            Optional<PriceAdjustDTO> clerkVoucher = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.CLERK_VOUCHER.name())).findFirst();
            if (clerkVoucher.isPresent()) {
                PriceAdjustDTO priceAdjustDTO = clerkVoucher.get();
                //代金券
                if (priceAdjustDTO.getAdjustValue().compareTo(0d) < 0) {
                    priceAdjustDTO.setAdjustValue(0d);
                }
                double clerkVoucherNum = priceAdjustDTO.getAdjustValue();
                if (priceAdjustDTO.getAdjustValue() > tradePrice) {
                    clerkVoucherNum = tradePrice;
                }
                double newPrice = CurrencyUtil.sub(tradePrice, clerkVoucherNum);
                clerkUpdatePrice = CurrencyUtil.add(clerkUpdatePrice, clerkVoucherNum);
                tradePrice = newPrice;
            }

            priceDetail1DTO.setClerkUpdatePrice(BigDecimal.valueOf(clerkUpdatePrice).setScale(2, RoundingMode.HALF_UP).doubleValue());
            // The amount actually paid after every adjustment, rounded HALF_UP to two decimals, is
            // returned as "flowPrice".
            priceDetail1DTO.setFlowPrice(BigDecimal.valueOf(tradePrice).setScale(2, RoundingMode.HALF_UP).toString());

            Map<String, String> newObject = new HashMap<>();
            newObject.put("flowPrice", priceDetail1DTO.getFlowPrice());


            //单品折扣合计和单品改价合计
            double singleDiscountPriceAll = 0.0;
            for (SkuVO skuVO :skuList) {
                if (skuVO.getPriceDetailDTO() != null) {
                    PriceDetailDTO priceDetailDTO = skuVO.getPriceDetailDTO();
                    if (priceDetailDTO.getDiscountPrice() != null) {
                        singleDiscountPriceAll += priceDetailDTO.getDiscountPrice();
                    }
                }
            }
            double singleUpdatePriceTotal = 0.0;
            for (SkuVO skuVO : skuList) {
                if (skuVO.getPriceDetailDTO() != null) {
                    PriceDetailDTO priceDetailDTO = skuVO.getPriceDetailDTO();
                    if (priceDetailDTO.getUpdatePrice() != null) {
                        singleUpdatePriceTotal = singleUpdatePriceTotal + priceDetailDTO.getUpdatePrice();
                    }
                }
            }


            newObject.put("singleDiscountPriceTotal", singleDiscountPriceAll + "");
            newObject.put("singleUpdatePriceTotal", singleUpdatePriceTotal + "");
            newObject.put("goodsPriceTotal", goodsPriceTotal + "");
            newObject.put("clerkUpdatePrice", priceDetail1DTO.getClerkUpdatePrice() + "");

            // With a voucher present, both whole-order amounts print as "0".
            if (voucherAmount > 0) {
                //有代金券就不用扣折扣和让利
                newObject.put("tradeUpdatePrice", "0");
                newObject.put("tradeDiscountPrice", "0");
            } else {
                Optional<PriceAdjustDTO> first1 = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_PRICE.name())).findFirst();
                Optional<PriceAdjustDTO> first2 = shoppingCartBean.getPriceAdjustDTOList().stream().filter(item -> item.getAdjustType().equals(PriceAdjustTypeEnum.TRADE_DISCOUNT.name())).findFirst();
                //扣让利
                if (first1.isPresent() || first2.isPresent()) {
                    // The whole-order amount is the goods total plus the markdowns (negative)
                    // minus the paid amount and the clerk reduction. Example: 100 + (−5) − 85 − 0
                    // = 10.00. It is printed as a price change for TRADE_PRICE and as a discount
                    // otherwise.
                    double newPrice = goodsPriceTotal + updateDiscountTotalPrice() - Double.valueOf(priceDetail1DTO.getFlowPrice()) - clerkUpdatePrice;
                    if (first1.isPresent()) {
                        newObject.put("tradeUpdatePrice", String.format("%.2f", newPrice));
                        newObject.put("tradeDiscountPrice", "0");
                    } else {
                        newObject.put("tradeUpdatePrice", "0");
                        newObject.put("tradeDiscountPrice", String.format("%.2f", newPrice));
                    }
                } else {
                    if (shoppingCartBean.getUseFirstOrderDiscount() != null && shoppingCartBean.getUseFirstOrderDiscount()) {
                        // For the first-order discount the reduction is the goods total minus paid
                        // minus clerk, for example 100 − 90 − 0 = 10.00, printed as a price
                        // change.
                        newObject.put("tradeUpdatePrice", String.format("%.2f", goodsPriceTotal - Double.valueOf(priceDetail1DTO.getFlowPrice()) - clerkUpdatePrice));
                        newObject.put("tradeDiscountPrice", "0");
                    } else {
                        newObject.put("tradeUpdatePrice", "0");
                        newObject.put("tradeDiscountPrice", "0");
                    }
                }
            }


            newObject.put("voucherAmount", String.valueOf(voucherAmount));
            return newObject;
        }
        
        
        @JavascriptInterface
        public String checkNet() {
            // Uses the last started activity as the Context and returns "1" or "0" for
            // NetworkUtil's answer.
            boolean networkAvailable = NetworkUtil.isNetworkAvailable(instance);
            return networkAvailable ? "1" : "0";
        }



        @JavascriptInterface
        public String memberPage(int current,int pageSize) {
            // 使用MemberService获取会员列表
            return JSON.toJSONString(MemberService.getInstance().memberPage(current, pageSize));
        }


        @JavascriptInterface
        public void goodsTimer() {
            // Calls startTask on the goods task again at the page's request, as launchTimer does
            // on each start.
            GoodsSkuTask.getInstance().startTask();
        }


        @JavascriptInterface
        public void showContent(String html) {
            // Posted to the UI thread because views and Presentation may not be created on the
            // bridge thread. Only the second entry of getDisplays() is used; with one display the
            // call does nothing.
            runOnUiThread(() -> {
                // 获取显示器列表
                DisplayManager displayManager = (DisplayManager) MainActivity.this.getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays = displayManager.getDisplays();

                // 查找副屏（通常是第二个显示器）
                Display secondaryDisplay = null;
                if (displays.length > 1) {  // 检查是否有多个显示器
                    secondaryDisplay = displays[1]; // 获取副屏
                } else {
                    // 副屏不可用
                    return;
                }

                // 关闭旧的Presentation（如果存在）
                if (secondaryPresentation != null) {
                    // Any earlier presentation is dismissed first, so at most one HTML view is
                    // shown on the secondary display.
                    secondaryPresentation.dismiss();
                }

                // 创建新的Presentation并设置内容
                secondaryPresentation = new Presentation(MainActivity.this, secondaryDisplay);
                WebView newWebView = new WebView(MainActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setAllowFileAccess(true);
                // A new WebView is created on each call and given the HTML string as inline
                // text/html in UTF-8. JavaScript and file access are enabled for it.
                newWebView.loadData(html, "text/html", "UTF-8");
                secondaryPresentation.setContentView(newWebView);
                secondaryPresentation.show();
            });
        }


        public void checkFirstOnlineOrder(boolean memberVip) {
        }
    }


}
