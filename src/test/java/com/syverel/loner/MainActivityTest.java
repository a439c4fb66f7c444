/*
 * Drives MainActivity's script entry points through Robolectric against a local user-center server
 * whose payment state a test can set. Alipay's answer comes from ShadowPayTask, and results are
 * read from logs: Platform.Callback messages under the tag "Unity", and WeChat SDK sendReq lines.
 * @Before resets the shared static state (paid flag, Alipay answer, login token) so that no test
 * inherits another's. Each test calls Init before any purchase, because purchases need the token
 * that Init stores.
 */
package com.syverel.loner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.syverel.loner.LonerTestRunner.play;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ucenter.UserCenter;

@RunWith(LonerTestRunner.class)
public class MainActivityTest {

    /** The user-center stand-in, with orders that a test may mark paid. */
    static class PaidUserCenter extends UserCenter {
        /**
         * Written by the test thread and read by the server's handler thread.
         */
        volatile boolean paid;

        PaidUserCenter() throws Exception {
            // Setting the address in the constructor guarantees lj.url exists before the first
            // activity is built.
            System.setProperty("lj.url", url());
        }

        @Override
        protected int payStatus(String orderId) {
            return paid ? 1 : 0;
        }
    }

    private static PaidUserCenter server;

    private MainActivity activity;
    private SharedPreferences orders;

    @Before
    public void launch() throws Exception {
        if (server == null) server = new PaidUserCenter();
        server.paid = false;
        ShadowPayTask.resultStatus = null;
        // The token is static on MainActivity and would otherwise carry a login over from the
        // previous test.
        MainActivity.LJ_TOKEN = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        orders = activity.getSharedPreferences("orderInfo", Context.MODE_PRIVATE);
    }

    private static JSONObject lastCallback() throws Exception {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // The UnityPlayer stub logs "gameObject.methodName message", so removing
        // "Platform.Callback " leaves the JSON.
        return new JSONObject(sent.get(sent.size() - 1).msg.replaceFirst("^Platform\\.Callback ", ""));
    }

    private static int callbackCount() {
        return ShadowLog.getLogsForTag("Unity").size();
    }

    /** The WeChat SDK logs each request it is sent; with no WeChat app here, it goes no further. */
    private static long payRequestsSent() {
        // With no WeChat app present, this count is the only trace that a pay request went out.
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(item -> item.msg.startsWith("sendReq")).count();
    }

    @Test
    public void launchStartsTheLauncherActivityWithItsThemeAndResources() throws Exception {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.syverel.loner");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals(R.style.UnityThemeSelector, launched.getPackageManager().getActivityInfo(launcher.getComponent(), 0).getThemeResource());
        assertTrue(launched.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("Loner", launched.getString(R.string.app_name));
        assertEquals(R.drawable.app_icon, launched.getApplicationInfo().icon);
    }

    @Test
    public void toastShowsTheTextLong() throws Exception {
        play(() -> MainActivity.Toast("Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void callUnitySendsProtocolResultAndDataToPlatformCallback() throws Exception {
        MainActivity.CallUnity(21, "0", new JSONObject().put("order", "7"));
        // Protocol 21 arrives as the string "21" in the JSON.
        assertEquals("Platform.Callback {\"protocol\":\"21\",\"result\":\"0\",\"data\":{\"order\":\"7\"}}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
        // A null data argument leaves out the "data" key entirely.
        MainActivity.CallUnity(21, "1", null);
        assertFalse(lastCallback().has("data"));
    }

    @Test
    public void initKeepsTheLoginTokenThatOrdersNeedAndAFailedLoginFailsEveryPurchase() throws Exception {
        // An empty device id gets DEVICE_ID_REQUIRED from the server, so no token is kept.
        play(() -> MainActivity.Init(""));
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        assertEquals("1", lastCallback().getString("result"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        // Each failed purchase reports exactly one callback, so two purchases give 2.
        assertEquals(2, callbackCount());
        assertEquals("1", lastCallback().getString("result"));
        assertTrue(orders.getAll().isEmpty());
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        // The count stays at 2: a WeChat purchase that has sent its pay request reports nothing
        // yet.
        assertEquals(2, callbackCount());
        assertNotEquals("", orders.getString("WXOrderID", ""));
    }

    @Test
    public void purchaseZFBCancelledAtAlipayReportsCancelDropsTheOrderAndLetsANewPurchasePay() throws Exception {
        play(() -> MainActivity.Init("dev-7"));
        // The PayTask stub answers 6001, which arrives as PURCHASE_CANCEL with protocol 21, and
        // the ZFB order is removed.
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        JSONObject answer = lastCallback();
        assertEquals("21", answer.getString("protocol"));
        assertEquals(MainActivity.PURCHASE_CANCEL, answer.getString("result"));
        assertFalse(orders.contains("ZFBOrderID"));
        // After a cancel, a second purchase runs the whole flow again and adds exactly one
        // callback.
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        assertEquals(2, callbackCount());
        assertEquals(MainActivity.PURCHASE_CANCEL, lastCallback().getString("result"));
    }

    @Test
    public void purchaseZFBPaidAndConfirmedReportsSuccessAndTheNextPurchasePaysAgain() throws Exception {
        // The server reports the order paid, and the shadow makes Alipay answer 9000.
        server.paid = true;
        ShadowPayTask.resultStatus = "9000";
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        assertEquals("0", lastCallback().getString("result"));
        assertFalse(orders.contains("ZFBOrderID"));
        // Going back to the stub's 6001 shows that the confirmed order left nothing behind to
        // block or alter the next purchase.
        ShadowPayTask.resultStatus = null;
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        assertEquals(MainActivity.PURCHASE_CANCEL, lastCallback().getString("result"));
    }

    @Test
    public void purchaseZFBPaidButNotConfirmedReportsFailureAndKeepsTheOrder() throws Exception {
        // Alipay says 9000, but the server still reports pay_status 0, so the result is "1" and
        // the order id stays stored.
        ShadowPayTask.resultStatus = "9000";
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseZFB("gem_60"));
        assertEquals("1", lastCallback().getString("result"));
        assertNotEquals("", orders.getString("ZFBOrderID", ""));
    }

    @Test
    public void purchaseWXStoresTheOrderSendsItsPayReqAndReportsItWhilePending() throws Exception {
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        String orderId = orders.getString("WXOrderID", "");
        assertTrue(orders.getLong("WXOrderTime", 0) > 0);
        // The first WeChat purchase sends one pay request and no callback, and stores the order id
        // and its time.
        assertEquals(0, callbackCount());
        assertEquals(1, payRequestsSent());
        // While the order is unpaid, a repeat purchase reports "1", keeps the same order id and
        // sends no new request.
        play(() -> MainActivity.PurchaseWX("vip_month"));
        assertEquals("1", lastCallback().getString("result"));
        assertEquals(orderId, orders.getString("WXOrderID", ""));
        assertEquals(1, payRequestsSent());
        // Once the server reports the order paid, the next purchase reports "0" and removes the
        // stored order.
        server.paid = true;
        play(() -> MainActivity.PurchaseWX("vip_month"));
        assertEquals("0", lastCallback().getString("result"));
        assertFalse(orders.contains("WXOrderID"));
    }

    @Test
    public void purchaseWXDropsAnOrderOlderThanFiveMinutesAndOrdersAgain() throws Exception {
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        String orderId = orders.getString("WXOrderID", "");
        // The stored time is moved to 300001 ms ago, 1 ms past five minutes, so the pending order
        // counts as stale.
        orders.edit().putLong("WXOrderTime", System.currentTimeMillis() - 300001).commit();
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        // A stale order is dropped without a callback, and a new order id is stored.
        assertEquals(0, callbackCount());
        assertNotEquals(orderId, orders.getString("WXOrderID", ""));
    }

    @Test
    public void removeOrderInfoDropsTheStoredOrderSoTheNextPurchaseOrdersAgain() throws Exception {
        play(() -> MainActivity.Init("dev-7"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        String orderId = orders.getString("WXOrderID", "");
        // Takes the names of the stored keys, here both the id and the time of the WeChat order.
        MainActivity.RemoveOrderInfo("WXOrderID", "WXOrderTime");
        assertFalse(orders.contains("WXOrderID") || orders.contains("WXOrderTime"));
        play(() -> MainActivity.PurchaseWX("vip_month"));
        assertEquals(0, callbackCount());
        assertNotEquals(orderId, orders.getString("WXOrderID", ""));
    }
}
