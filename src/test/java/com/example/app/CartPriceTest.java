/*
 * Exercises the till's cart and pricing rules through the page's "Android" interface after goods
 * are loaded. Helpers build adjustment requests, read totals and line prices from the cart JSON
 * and format search and log results, so each check is one assertion. Line adjustments (price,
 * discount, gift, no-barcode price), order adjustments (price, discount, voucher, first-order
 * discount) and clerk adjustments are stacked and undone, and every worked total is checked in
 * cents. Goods search, no-barcode SKUs, whole-order discount shortcuts and the log of deleted cart
 * lines, filtered by name, operator and time, are covered too.
 */
package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Cart, price adjustments, discount shortcuts and the cart monitor log, through the "Android" interface. */
public class CartPriceTest extends TillTestBase {

    /**
     * Arguments come in pairs of SKU and count; the cart returned is the one after the last add,
     * or the starting cart when no pairs are given.
     */
    private String fill(Object... skuNum) throws Exception {
        loadGoods();
        String cart = android.getShoppingCart();
        for (int i = 0; i < skuNum.length; i += 2) {
            cart = android.addOrderItem((String) skuNum[i], (Integer) skuNum[i + 1]);
        }
        return cart;
    }

    /**
     * Extra arguments are key and value pairs added to the DTO; fastjson leaves null map entries
     * out when serialising, so order-wide adjustments carry no skuId.
     */
    private String adjust(String type, String sku, Double value, Object... more) {
        JSONObject dto = new JSONObject().fluentPut("adjustType", type).fluentPut("skuId", sku).fluentPut("adjustValue", value);
        for (int i = 0; i < more.length; i += 2) {
            dto.put((String) more[i], more[i + 1]);
        }
        return android.adjustPrice(dto.toJSONString());
    }

    /** The order's priceDetailDTO: goodsPrice, flowPrice, tradeUpdatePrice, clerkUpdatePrice, voucherAmount. */
    private static void totals(String cart, String goods, String flow, double trade, double clerk, double voucher) {
        // goodsPrice and flowPrice are compared as text, so the two-decimal formatting is checked
        // too; the other three are compared as numbers within 0.001.
        JSONObject p = JSON.parseObject(cart).getJSONObject("priceDetailDTO");
        assertEquals(goods, p.getString("goodsPrice"));
        assertEquals(flow, p.getString("flowPrice"));
        assertEquals(trade, p.getDoubleValue("tradeUpdatePrice"), 0.001);
        assertEquals(clerk, p.getDoubleValue("clerkUpdatePrice"), 0.001);
        assertEquals(voucher, p.getDoubleValue("voucherAmount"), 0.001);
    }

    /**
     * Only the first cart group is read, and these tests find every line in it.
     */
    private static JSONArray lines(String cart) {
        return JSON.parseObject(cart).getJSONArray("cartList").getJSONObject(0).getJSONArray("skuList");
    }

    /** A line, its priceDetailDTO checked against goodsPrice, flowPrice, discountPrice, updatePrice (as many as given). */
    private static JSONObject line(String cart, String sku, double... v) {
        for (Object o : lines(cart)) {
            JSONObject line = (JSONObject) o;
            if (sku.equals(line.getJSONObject("goodsSku").getString("id"))) {
                JSONObject p = line.getJSONObject("priceDetailDTO");
                // Checks stop after as many names as values given, so line(c, sku, 1.5, 1.5)
                // checks only the goods and flow price.
                String[] names = {"goodsPrice", "flowPrice", "discountPrice", "updatePrice"};
                for (int i = 0; i < v.length; i++) {
                    assertEquals(names[i], v[i], p.getDoubleValue(names[i]), 0.001);
                }
                return line;
            }
        }
        // A missing line fails the test here instead of returning null to the caller.
        throw new AssertionError("no line " + sku);
    }

    private static int adjustments(String cart) {
        // Counts the adjustments still recorded on the cart, which shows whether one was replaced,
        // removed or never added.
        return JSON.parseObject(cart).getJSONObject("shoppingCartBean").getJSONArray("priceAdjustDTOList").size();
    }

    private String found(String key, int page, int size) {
        JSONObject r = JSON.parseObject(android.findGoods(key, page, size));
        // A result is formatted as the total, a colon and the listed ids, such as "3:1001 1002";
        // trim drops the last space, and an empty page gives just "3:".
        StringBuilder s = new StringBuilder(r.getString("total") + ":");
        for (Object o : r.getJSONArray("list")) {
            s.append(((JSONObject) o).getString("id")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void findGoodsByNameEnglishNameAndSnPagedWithoutNoBarcodeGoods() throws Exception {
        loadGoods();
        // A search matches the Chinese name, the English name in any case, or a full or partial
        // barcode; the partial one matches 1001 to 1003, paged two at a time, and the no-barcode
        // searches find nothing.
        assertEquals("1:1002", found("绿茶", 1, 10));
        assertEquals("1:1003", found("cHOCOLATE cookies", 1, 10));
        assertEquals("1:1001", found("4001234500011", 1, 10));
        assertEquals("3:1001 1002", found("40012345", 1, 2));
        assertEquals("3:1003", found("40012345", 2, 2));
        assertEquals("3:", found("40012345", 3, 2));
        assertEquals("0:", found("无码", 1, 10));
        assertEquals("0:", found("no barcode", 1, 10));
    }

    @Test
    public void noBarcodeSkusEachOnceInTheCart() throws Exception {
        loadGoods();
        // getWumaSkuId hands out the next no-barcode SKU not yet in the cart, or an empty string
        // once both are used; adding one again is refused with "false".
        assertEquals("2001", android.getWumaSkuId());
        android.addOrderItem("2001", 1);
        assertEquals("2002", android.getWumaSkuId());
        android.addOrderItem("2002", 1);
        assertEquals("", android.getWumaSkuId());
        assertEquals("false", android.addOrderItem("2001", 1));
        assertEquals(2, lines(android.getShoppingCart()).size());
    }

    @Test
    public void addUpdateDeleteAndClearTheCart() throws Exception {
        String c = fill("1001", 2, "1003", 1);
        // Two 1001 at 2.50 plus one 1003 at 4.99 make 9.99, with no adjustments.
        totals(c, "9.99", "9.99", 0, 0, 0);
        line(c, "1003", 4.99, 4.99, 0, 0);
        // Adding a SKU already in the cart raises that line's count to 3 (7.50) instead of adding
        // a line, for a total of 12.49.
        c = android.addOrderItem("1001", 1);
        assertEquals(2, lines(c).size());
        assertEquals("3", line(c, "1001", 7.5, 7.5, 0, 0).getString("num"));
        totals(c, "12.49", "12.49", 0, 0, 0);
        assertEquals("false", android.addOrderItem("9999", 1));
        // updateOrderItem sets the count rather than adding to it: 4 x 2.50 + 4.99 = 14.99.
        c = android.updateOrderItem("1001", 4);
        totals(c, "14.99", "14.99", 0, 0, 0);
        c = android.deleteOrderItem("1003");
        assertEquals(1, lines(c).size());
        totals(c, "10.00", "10.00", 0, 0, 0);
        // Deleting the 1003 line wrote a monitor log entry under its Chinese name.
        assertEquals("巧克力饼干", log(null, null, null, null, 1, 10).getJSONArray("list").getJSONObject(0).getString("goodsName"));
        c = android.clearShoppingCartAll();
        assertTrue(lines(c).isEmpty());
        totals(c, "0.00", "0.00", 0, 0, 0);
    }

    @Test
    public void adjustLinePriceDiscountGiftAndNoBarcodePrice() throws Exception {
        fill("1001", 2, "1003", 1, "2001", 1);
        // A line price of 4.00 on the two 1001 (5.00) shows updatePrice -1; a later discount to
        // 4.50 replaces it and shows discountPrice 0.5 with updatePrice 0.
        String c = adjust("SKU_PRICE", "1001", 4.0);
        line(c, "1001", 5, 4, 0, -1);
        c = adjust("SKU_DISCOUNT", "1001", 4.5);
        line(c, "1001", 5, 4.5, 0.5, 0);
        // A gift line has every price at 0, and the no-barcode price sets the goods price itself,
        // so goods are 5.00 + 0 + 1.50 = 6.50 and flow is 4.50 + 0 + 1.50 = 6.00.
        c = adjust("SKU_PRICE", "1003", null, "giftFlag", true);
        assertTrue(line(c, "1003", 0, 0, 0, 0).getBooleanValue("giftFlag"));
        c = adjust("SKU_PRICE", "2001", 1.5, "singleAdjustValue", 1.5);
        line(c, "2001", 1.5, 1.5);
        totals(c, "6.50", "6.00", 0, 0, 0);
        // Setting 1001 back to its own 5.00 removes its adjustment, leaving two: the gift and the
        // no-barcode price.
        c = adjust("SKU_PRICE", "1001", 5.0);
        line(c, "1001", 5, 5, 0, 0);
        assertEquals(2, adjustments(c));
        totals(c, "6.50", "6.50", 0, 0, 0);
    }

    @Test
    public void adjustOrderPriceAndDiscount() throws Exception {
        fill("1001", 2, "1003", 1);
        // An order price of 8.00 on 9.99 records 1.99 as tradeUpdatePrice; an order discount to
        // 9.00 replaces it, leaving one adjustment worth 0.99.
        totals(adjust("TRADE_PRICE", null, 8.0), "9.99", "8.00", 1.99, 0, 0);
        String c = adjust("TRADE_DISCOUNT", null, 9.0);
        totals(c, "9.99", "9.00", 0.99, 0, 0);
        assertEquals(1, adjustments(c));
        // A voucher is refused while an order adjustment exists; pricing the order at its own 9.99
        // removes the adjustment and allows the voucher again.
        assertFalse(android.checkUseVoucher());
        c = adjust("TRADE_PRICE", null, 9.99);
        totals(c, "9.99", "9.99", 0, 0, 0);
        assertEquals(0, adjustments(c));
        assertTrue(android.checkUseVoucher());
    }

    @Test
    public void voucherAndFirstOrderDiscount() throws Exception {
        fill("1001", 2, "1003", 1);
        assertTrue(android.checkUseVoucher());
        // A 3.00 voucher gives 6.99; a 20.00 voucher keeps voucherAmount at 20, but the flow price
        // stops at 0.00.
        totals(adjust("TRADE_DISCOUNT", null, null, "voucherAmount", 3.0), "9.99", "6.99", 0, 0, 3);
        totals(android.clearVoucherAmount(), "9.99", "9.99", 0, 0, 0);
        totals(adjust("TRADE_DISCOUNT", null, null, "voucherAmount", 20.0), "9.99", "0.00", 0, 0, 20);
        android.clearVoucherAmount();
        adjust("SKU_PRICE", "1001", 4.0);
        adjust("TRADE_PRICE", null, 8.0);
        // With the first-order discount on, the lowered 1001 goes back to 5.00 and the 8.00 order
        // price is dropped, giving 9.99 less 1.00. Turning it off restores both, so lines are 4.00
        // + 4.99 = 8.99, and 8.00 means 0.99 off.
        String c = android.adjustPriceUseFirstOrderDiscount(true);
        totals(c, "9.99", "8.99", 1.00, 0, 0);
        line(c, "1001", 5, 5, 0, 0);
        assertFalse(android.checkUseVoucher());
        c = android.adjustPriceUseFirstOrderDiscount(false);
        line(c, "1001", 5, 4, 0, -1);
        totals(c, "9.99", "8.00", 0.99, 0, 0);
    }

    @Test
    public void clerkDiscountAndVoucher() throws Exception {
        fill("1001", 4);
        // Four 1001 make 10.00: a clerk discount of 0.8 takes off 2.00, a 3.00 clerk voucher
        // stacks to 5.00 off, and a 20.00 voucher is capped at the 10.00 total.
        totals(adjust("CLERK_DISCOUNT", null, 0.8), "10.00", "8.00", 0, 2, 0);
        totals(adjust("CLERK_VOUCHER", null, 3.0), "10.00", "5.00", 0, 5, 0);
        totals(adjust("CLERK_VOUCHER", null, 20.0), "10.00", "0.00", 0, 10, 0);
        // Clearing the voucher channel keeps the discount; discounts of 1.5 or -0.5 replace it and
        // take nothing off, and clearing both channels restores 10.00.
        android.clearClerkChannel("[\"CLERK_VOUCHER\"]");
        totals(android.getShoppingCart(), "10.00", "8.00", 0, 2, 0);
        totals(adjust("CLERK_DISCOUNT", null, 1.5), "10.00", "10.00", 0, 0, 0);
        totals(adjust("CLERK_DISCOUNT", null, -0.5), "10.00", "10.00", 0, 0, 0);
        adjust("CLERK_DISCOUNT", null, 0.5);
        adjust("CLERK_VOUCHER", null, 1.0);
        android.clearClerkChannel("[\"CLERK_DISCOUNT\",\"CLERK_VOUCHER\"]");
        totals(android.getShoppingCart(), "10.00", "10.00", 0, 0, 0);
    }

    @Test
    public void wholeDiscountShortcutsHighestFirst() {
        // The shortcuts are added out of order but listed highest first; deleting the middle one
        // by id leaves 0.95 and 0.7 in both the list and the table.
        android.addWholeDiscountShortcut(0.9);
        android.addWholeDiscountShortcut(0.7);
        android.addWholeDiscountShortcut(0.95);
        JSONArray all = JSON.parseArray(android.findWholeDiscountShortcut());
        assertEquals("[0.95,0.9,0.7]", JSON.toJSONString(all.stream().map(o -> ((JSONObject) o).getDouble("discount")).toArray()));
        android.delWholeDiscountShortcut(all.getJSONObject(1).getString("id"));
        assertEquals(2, MainActivity.dataBase.discountShortcutDao().getAll().size());
        assertEquals(0.7, JSON.parseArray(android.findWholeDiscountShortcut()).getJSONObject(1).getDoubleValue("discount"), 0);
    }

    @Test
    public void pricesEqualToTheOriginalInCentsAddNoAdjustment() throws Exception {
        // Three 1002 make 9.60, though 3.2 x 3 in doubles is 9.600000000000001; setting the line
        // or the order to 9.6 must still add nothing and keep the voucher usable.
        fill("1002", 3);
        assertEquals(0, adjustments(adjust("SKU_PRICE", "1002", 9.6)));
        assertTrue(android.checkUseVoucher());
        assertEquals(0, adjustments(adjust("TRADE_PRICE", null, 9.6)));
        assertTrue(android.checkUseVoucher());
    }

    @Test
    public void orderAdjustmentOverEachKindOfLineAdjustment() throws Exception {
        fill("1001", 2, "1003", 1, "2001", 1);
        // The line discount to 4.00 brings lines to 8.99, so an order price of 8.00 is 0.99 off,
        // while goodsPrice stays 9.99.
        adjust("SKU_DISCOUNT", "1001", 4.0);
        totals(adjust("TRADE_PRICE", null, 8.0), "9.99", "8.00", 0.99, 0, 0);
        // Making 1003 a gift drops it from both sums, leaving goods at 5.00 and lines at 4.00, so
        // an order discount to 3.00 is 1.00 off.
        adjust("SKU_PRICE", "1003", null, "giftFlag", true);
        totals(adjust("TRADE_DISCOUNT", null, 3.0), "5.00", "3.00", 1, 0, 0);
        adjust("SKU_PRICE", "2001", 1.5, "singleAdjustValue", 1.5);
        totals(adjust("TRADE_PRICE", null, 5.0), "6.50", "5.00", 0.5, 0, 0);
        totals(adjust("CLERK_DISCOUNT", null, 0.5), "6.50", "2.50", 0.5, 2.5, 0);
        // Updating a line's count, even to the same 2, drops the order adjustment but keeps the
        // line discount and the clerk discount: 5.50 x 0.5 = 2.75.
        totals(android.updateOrderItem("1001", 2), "6.50", "2.75", 0, 2.75, 0);
    }

    @Test
    public void voucherAndFirstOrderKeepOnlyRaisedAndNoBarcodePrices() throws Exception {
        fill("1001", 2, "1003", 1, "2001", 1);
        // Raising 1001 above its price keeps the voucher allowed, while a discount that lowers
        // 1003 blocks it.
        adjust("SKU_PRICE", "1001", 6.0);
        assertTrue(android.checkUseVoucher());
        adjust("SKU_DISCOUNT", "1003", 4.0);
        assertFalse(android.checkUseVoucher());
        adjust("SKU_PRICE", "2001", 1.5, "singleAdjustValue", 1.5);
        // The voucher keeps the raised 1001 and the no-barcode price but drops 1003's lowering:
        // 6.00 + 4.99 + 1.50 = 12.49, less 2.00 is 10.49.
        totals(adjust("TRADE_DISCOUNT", null, null, "voucherAmount", 2.0), "11.49", "10.49", 0, 0, 2);
        adjust("SKU_PRICE", "1003", 4.0);
        assertFalse(android.checkUseVoucher());
        // The first-order discount also starts from 12.49 of kept lines, even with 1003 repriced
        // to 4.00: 12.49 less 1.25 is 11.24, against goods of 11.49.
        totals(android.adjustPriceUseFirstOrderDiscount(true), "11.49", "11.24", 1.25, 0, 0);
    }

    private JSONObject log(String name, String operator, String start, String end, int page, int size) {
        // Null filters are left out of the query JSON, while pageNumber and pageSize are always
        // sent.
        JSONObject q = new JSONObject().fluentPut("goodsName", name).fluentPut("operator", operator)
                .fluentPut("startDate", start).fluentPut("endDate", end).fluentPut("pageNumber", page).fluentPut("pageSize", size);
        return JSON.parseObject(android.findMonitorLogPage(q.toJSONString()));
    }

    private static String at(long offsetMs, String pattern) {
        // Formats now plus the offset in the default time zone, so a query bound can sit a minute
        // before or after the entries.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + offsetMs));
    }

    @Test
    public void monitorLogOfDeletedLinesByNameOperatorTimePaged() throws Exception {
        fill("1001", 1, "1002", 1, "1003", 1);
        // One operator deletes 1001 and the next deletes 1002 and 1003, so the three entries
        // differ in both name and operator.
        android.setOperator1("alice", "1", "A1");
        android.deleteOrderItem("1001");
        android.setOperator1("bob", "2", "B2");
        android.deleteOrderItem("1002");
        android.deleteOrderItem("1003");
        // Newest entries come first: page 2 of size 2 holds only the oldest, 1001 by the first
        // operator, out of 3 entries on 2 pages.
        JSONObject all = log(null, null, null, null, 2, 2);
        assertEquals("3/2", all.getString("total") + "/" + all.getString("pages"));
        assertEquals("矿泉水 alice", all.getJSONArray("list").getJSONObject(0).getString("goodsName") + " " + all.getJSONArray("list").getJSONObject(0).getString("operator"));
        assertEquals(2, log(null, null, null, null, 1, 2).getJSONArray("list").size());
        JSONObject tea = log("绿茶", null, null, null, 1, 10);
        assertEquals("1 bob", tea.getString("total") + " " + tea.getJSONArray("list").getJSONObject(0).getString("operator"));
        // The operator filter matches the whole name only, so a prefix finds nothing.
        assertEquals(2, log(null, "bob", null, null, 1, 10).getIntValue("total"));
        assertEquals(0, log(null, "bo", null, null, 1, 10).getIntValue("total"));
        // Bounds a minute either side, in either the T or the space format, include all three
        // entries; a start after now or an end before now includes none.
        assertEquals(3, log(null, null, at(-60000, "yyyy-MM-dd'T'HH:mm:ss"), at(60000, "yyyy-MM-dd HH:mm:ss"), 1, 10).getIntValue("total"));
        assertEquals(0, log(null, null, at(60000, "yyyy-MM-dd HH:mm:ss"), null, 1, 10).getIntValue("total"));
        assertEquals(0, log(null, null, null, at(-60000, "yyyy-MM-dd'T'HH:mm:ss"), 1, 10).getIntValue("total"));
    }
}
