/*
 * Prepares each test of the till in order: it resets the static singletons and Params fields that
 * would otherwise keep state from an earlier test, points Params.baseUrl at a port that was just
 * free, and starts MainActivity through Robolectric. Subclasses then use the activity, its WebView
 * and the interface registered as "Android". A test that needs server answers calls backend() or
 * loadGoods(), which moves baseUrl to a running BackendServer, and stopBackend() shuts it down
 * afterwards. await() lets background work finish by polling while draining the main looper.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.app.member.MemberService;
import com.example.app.sql.AppDatabase;
import com.example.app.sql.GoodsDataSyncService;
import com.example.app.sql.PendingCartService;
import com.example.app.sql.ShoppingCartService;
import com.example.app.utils.Params;
import com.example.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity the way Android does, with the till's static state fresh and the backend
 * pointed at a port where nothing listens; backend() starts the stand-in and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TillTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainActivity.MyJavaScriptInterface android;
    protected BackendServer backend;

    @Before
    public void startApp() throws Exception {
        // Reflection reaches the private static field instance so it can be set to null before the
        // activity starts.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShoppingCartService.getInstance().clearShoppingCartAll();
        GoodsDataSyncService.goodsSkuListParam = new ArrayList<>();
        MemberService.memberListParam = new ArrayList<>();
        PendingCartService.getInstance().getPendingCartVOList().clear();
        Params.operator = "";
        Params.operatorMemberId = "";
        Params.jobNum = "";
        Params.shoppingCartBeanPrintStr = null;
        // Port 0 makes the system pick a free port, and the socket closes when the try block ends,
        // so calls made before backend() find no server there.
        try (ServerSocket socket = new ServerSocket(0)) {
            Params.baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // setup() runs create, start, postCreate, resume and visible, so the interface is looked
        // up on a fully started activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric's shadow gives null when nothing is registered under this name.
        android = (MainActivity.MyJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @After
    public void stopBackend() {
        // backend is set only when the test called backend().
        if (backend != null) {
            backend.stop();
        }
    }

    protected BackendServer backend() throws Exception {
        // Port 0 lets the system choose, and getPort() then reads the port actually bound.
        backend = new BackendServer(0);
        backend.start();
        Params.baseUrl = "http://127.0.0.1:" + backend.getPort();
        return backend;
    }

    /** Goods from the backend stand-in, as the goods timer pulls them. */
    protected void loadGoods() throws Exception {
        backend();
        GoodsDataSyncService.getInstance().sendGetRequestGoodsAsync(MainActivity.dataBase);
    }

    /** Waits (10 s at most) until the condition holds, running the main looper meanwhile. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit; idling the main looper after each sleep runs
        // callbacks posted to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, as the last idle may have made the condition true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
