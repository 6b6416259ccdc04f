/*
 * Tests how till data goes to the backend and comes back from it. Covered are goods and member
 * sync with a fallback to the local tables, member paging, search and edits, and offline order
 * upload, both on request and by OrderTask. Also covered are price refresh by GoodsSkuTask and
 * error-line upload by LogTask. Each test drives the page's "Android" interface and checks the
 * services' in-memory lists, the database rows and what the backend recorded. Background work is
 * waited for with await on a condition. Tests that need the backend gone call down(), and from
 * then on the till must keep working from what it stored.
 */
package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.app.member.MemberService;
import com.example.app.sql.GoodsDataSyncService;
import com.example.app.sql.bean.TblGoodsSku;
import com.example.app.sql.bean.TblMember;
import com.example.app.timer.GoodsSkuTask;
import com.example.app.timer.LogTask;
import com.example.app.timer.OrderTask;
import com.example.app.utils.Params;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class BackendJobsTest extends TillTestBase {

    /**
     * jsonRows gives each table row as a JSON string; parsing them lets fields be compared by
     * name, and the list size is the table's row count.
     */
    private static List<JSONObject> rows(String table) {
        return MainActivity.dataBase.jsonRows(table).stream().map(JSON::parseObject).collect(Collectors.toList());
    }

    /**
     * Looks in MemberService's in-memory list, not the table; an absent id gives null, so a
     * missing member fails the caller's next getter.
     */
    private static TblMember member(String id) {
        return MemberService.memberListParam.stream().filter(m -> m.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Price as the in-memory goods list holds it, as text such as "2.80"; an unloaded SKU gives
     * null, which the await conditions treat as not yet.
     */
    private static String price(String skuId) {
        return GoodsDataSyncService.goodsSkuListParam.stream().filter(g -> g.getId().equals(skuId)).map(TblGoodsSku::getPrice).findFirst().orElse(null);
    }

    /**
     * Members need the backend and an explicit load by MemberService; after it the list and the
     * table each hold the backend's two members.
     */
    private void members() throws Exception {
        backend();
        MemberService.getInstance().initSendLoad(MainActivity.dataBase);
    }

    /**
     * Stopping the backend makes later calls fail to connect, and nulling the field marks that no
     * backend is running for the rest of the test.
     */
    private void down() {
        backend.stop();
        backend = null;
    }

    /** A paid cash order of two waters, saved on the till as the page makes it. */
    private String order() {
        // Two of 1001 at 2.50 make the 5.00 total that the upload test checks; paymentSuccessful
        // answers "1" once the order is saved, and the random uuid keys the order at the backend.
        android.addOrderItem("1001", 2);
        String uuid = UUID.randomUUID().toString();
        assertEquals("1", android.paymentSuccessful("CASH", uuid, ""));
        return uuid;
    }

    @Test
    public void syncGoodsMemberFillsListsAndTablesThenServesThemFromTheTablesWhenTheBackendIsDown() throws Exception {
        // The price is changed at the backend before the first sync, so finding 3.30 in the till
        // proves the sync worked, not the seed data.
        backend().goods.get(1).put("price", "3.30");
        android.syncGoodsMember();
        await(() -> MemberService.memberListParam.size() == 2 && "3.30".equals(price("1002")));
        assertEquals(5, GoodsDataSyncService.goodsSkuListParam.size());
        assertEquals(5, rows("tblGoodsSku").size());
        assertEquals(2, rows("tblMember").size());

        // The second half has no backend, empty lists and a fresh activity, so anything found
        // after syncGoodsMember can only come from the tables the first sync filled.
        down();
        GoodsDataSyncService.goodsSkuListParam = new ArrayList<>();
        MemberService.memberListParam = new ArrayList<>();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity registers its own interface object, so the field must be fetched again
        // or calls would go to the old activity.
        android = (MainActivity.MyJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        android.syncGoodsMember();
        await(() -> MemberService.memberListParam.size() == 2 && GoodsDataSyncService.goodsSkuListParam.size() == 5);
        assertEquals("3.30", price("1002"));
        assertEquals("Green Tea", GoodsDataSyncService.goodsSkuListParam.stream().filter(g -> g.getId().equals("1002")).findFirst().get().getGoodsNameEn());
        assertEquals("ben@example.com", member("2").getEmail());
        assertEquals("015112345678", member("1").getMobile());
    }

    @Test
    public void membersArePagedSearchedCountedAndConfirmedOnTheCart() throws Exception {
        members();
        // memberPage(page, size) counts pages from 1: page 2 of size 1 is the second member, while
        // total stays 2 on every page, including the empty page 3.
        JSONObject page = JSON.parseObject(android.memberPage(2, 1));
        assertEquals(2, page.getIntValue("total"));
        assertEquals("ben@example.com", page.getJSONArray("records").getJSONObject(0).getString("email"));
        assertEquals("anna@example.com", JSON.parseObject(android.memberPage(1, 1)).getJSONArray("records").getJSONObject(0).getString("email"));
        assertEquals(2, JSON.parseObject(android.memberPage(1, 10)).getJSONArray("records").size());
        page = JSON.parseObject(android.memberPage(3, 1));
        assertEquals(2, page.getIntValue("total"));
        assertTrue(page.getJSONArray("records").isEmpty());

        // A mobile fragment finds only member 2; the ids are collected so the whole result is
        // compared in one string.
        assertEquals("[\"2\"]", JSON.toJSONString(JSON.parseArray(android.searchMember("0176")).stream().map(m -> ((JSONObject) m).getString("id")).collect(Collectors.toList())));
        assertEquals("[]", android.searchMember("999"));
        assertEquals(2, android.MemberCount(""));

        // confirmMember sets the cart's offline member; an unknown id keeps the current one, while
        // a blank id clears it, so its email reads null.
        android.confirmMember("2");
        assertEquals("ben@example.com", JSON.parseObject(android.getShoppingCart()).getJSONObject("offlineMember").getString("email"));
        android.confirmMember("99");
        assertEquals("ben@example.com", JSON.parseObject(android.getShoppingCart()).getJSONObject("offlineMember").getString("email"));
        android.confirmMember(" ");
        assertNull(JSON.parseObject(android.getShoppingCart()).getJSONObject("offlineMember").getString("email"));
    }

    @Test
    public void addMemberAndEditMemberReachTheListTheTableAndTheBackend() throws Exception {
        members();
        // The new member gets the next id, 3, and lands in the list, the table and the backend as
        // its third member, at index 2.
        JSONObject added = JSON.parseObject(android.addMember("cara@example.com", "015200000003", 2, "2000-01-02"));
        assertEquals("3", added.getString("id"));
        assertEquals("cara@example.com", member("3").getEmail());
        assertEquals(3, rows("tblMember").size());
        assertEquals("015200000003", backend.members.get(2).getString("mobile"));

        // An edit changes the existing record in place, so the list, the table and the backend
        // each still hold three members.
        android.editMember("3", "cara@example.org", "015200000004", 1, "2000-01-03");
        assertEquals(3, MemberService.memberListParam.size());
        assertEquals("015200000004", member("3").getMobile());
        assertEquals(Integer.valueOf(1), member("3").getGender());
        assertEquals("cara@example.org", rows("tblMember").stream().filter(m -> m.getString("id").equals("3")).findFirst().get().getString("email"));
        assertEquals(3, rows("tblMember").size());
        assertEquals("2000-01-03", backend.members.get(2).getString("birthday"));
        assertEquals(3, backend.members.size());
    }

    @Test
    public void synchOrderDataUploadsTheOrdersNotYetUploaded() throws Exception {
        loadGoods();
        String first = order();
        String second = order();
        // Paid orders stay counted until they are uploaded, so the count dropping to 0 marks both
        // uploads as done.
        assertEquals("2", android.getOrderDataCount());
        android.synchOrderData();
        await(() -> "0".equals(android.getOrderDataCount()));
        JSONObject uploaded = backend.orders.get(first);
        assertEquals(Boolean.TRUE, uploaded.getBoolean("success"));
        assertEquals("CASH", uploaded.getString("paymentMethod"));
        assertEquals("5.00", uploaded.getString("totalPrice"));
        assertEquals(2, backend.orders.size());
        assertTrue(backend.orders.containsKey(second));
    }

    @Test
    public void orderTaskUploadsTheOrdersByItself() throws Exception {
        loadGoods();
        String uuid = order();
        // The task's first run starts at once, so the upload is seen without waiting for the
        // task's period.
        OrderTask.getInstance().startTask();
        await(() -> "0".equals(android.getOrderDataCount()));
        assertEquals(uuid, backend.orders.get(uuid).getString("uuid"));
    }

    @Test
    public void goodsSkuTaskBringsABackendPriceChangeToTheTill() throws Exception {
        loadGoods();
        // Only the backend's price changes; the task's first run must carry it into both the list
        // and the table, and a new cart line is then priced from it.
        backend.goods.get(0).put("price", "2.80");
        GoodsSkuTask.getInstance().startTask();
        await(() -> "2.80".equals(price("1001")));
        assertEquals("2.80", rows("tblGoodsSku").stream().filter(g -> g.getString("id").equals("1001")).findFirst().get().getString("price"));
        android.addOrderItem("1001", 1);
        assertEquals("2.80", JSON.parseObject(android.getShoppingCart()).getJSONObject("priceDetailDTO").getString("flowPrice"));
    }

    @Test
    public void logTaskSendsTheCollectedLinesAndKeepsThemWhileTheBackendIsDown() throws Exception {
        // The line is stored with a date prefix, so every check matches it by its ending.
        Params.logBean("first fault");
        for (int i = 0; i < 2; i++) { // the second failed run surely held the line (the first may be the start's)
            ShadowLog.clear();
            // Each start cancels the earlier schedule and runs again at once; with no backend, the
            // test waits for a LogTask log entry, and the line must still be queued afterwards.
            LogTask.getInstance().startTask();
            await(() -> !ShadowLog.getLogsForTag("LogTask").isEmpty());
        }
        assertTrue(Params.logList.stream().anyMatch(l -> l.endsWith(" first fault")));

        // With the backend up, the line must reach it exactly once and then leave the queue.
        backend();
        LogTask.getInstance().startTask();
        await(() -> backend.logs.stream().anyMatch(l -> l.endsWith(" first fault")));
        await(() -> Params.logList.stream().noneMatch(l -> l.endsWith(" first fault")));
        assertEquals(1, backend.logs.stream().filter(l -> l.endsWith(" first fault")).count());
    }

    @Test
    public void withTheBackendDownOrRefusingMembersAreNotAddedOrChangedAndOrdersStayCounted() throws Exception {
        members();
        // An edit of an unknown id must not create a member anywhere.
        android.editMember("99", "x@example.com", "0150", 1, "2000-01-01");
        assertEquals(2, MemberService.memberListParam.size());
        assertEquals(2, rows("tblMember").size());

        // Goods are fetched while the backend is still up, because order() sells 1001.
        GoodsDataSyncService.getInstance().sendGetRequestGoodsAsync(MainActivity.dataBase);
        down();
        order();
        // With the backend unreachable, addMember answers an empty string, and neither the new
        // member nor the edited one reaches the list or the table.
        assertEquals("", android.addMember("cara@example.com", "015200000003", 2, "2000-01-02"));
        android.editMember("1", "anna@example.org", "0150", 2, "1990-05-01");
        assertEquals(2, MemberService.memberListParam.size());
        assertEquals("anna@example.com", member("1").getEmail());
        assertEquals(2, rows("tblMember").size());
        assertTrue(rows("tblMember").stream().noneMatch(m -> m.getString("email").startsWith("cara") || m.getString("email").endsWith(".org")));

        // The queue is emptied first so that the failed upload's own line is the one awaited; the
        // order stays counted for a later try.
        Params.logList.clear();
        android.synchOrderData();
        await(() -> Params.logList.stream().anyMatch(l -> l.contains("sendOfflineOrderData")));
        assertEquals("1", android.getOrderDataCount());
    }
}
