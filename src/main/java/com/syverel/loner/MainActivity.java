/*
 * Bridges a Unity game to WeChat and Alipay payments backed by an account server. Init registers
 * the WeChat app, reloads any pending order from the "orderInfo" preferences that onCreate opens,
 * and logs in by device ID to get the bearer token that later requests carry. Each purchase first
 * settles any pending order for its channel. It then asks the server for a new order through
 * GetPayOrder and GetPostResult, stores the order's id and time, and hands the signed order to the
 * payment SDK. Results reach Unity as JSON through CallUnity, and RemoveOrderInfo clears the
 * pending slot.
 */
package com.syverel.loner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static IWXAPI _wxAPI;
    /**
     * The result sent to Unity when the payer cancels; the Alipay handler gives it for 6001.
     */
    public static final String PURCHASE_CANCEL = "13579";

    /**
     * In-memory copies of the pending order for each channel. A time above zero marks an order as
     * pending. The same values are persisted under the keys WXOrderID/WXOrderTime and
     * ZFBOrderID/ZFBOrderTime.
     */
    private static String _WXOrderID;
    private static long _WXOrderTime;
    private static String _ZFBOrderID;
    private static long _ZFBOrderTime;

    /**
     * Set in onCreate and used as the context for the WeChat API, the Alipay task and toasts, so
     * the activity must be created before any static method runs.
     */
    private static MainActivity _Instance;

    //orderinfo
    private static SharedPreferences _SP;

    /**
     * Receives the Alipay result from the payment thread. Built with the no-argument constructor,
     * it runs on the looper of the thread that initializes this class, so Unity is called back
     * there rather than from the worker.
     */
    private static Handler _ZFBHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case _ZFBMessage:
                    Map<String, String> result = (Map<String, String>)msg.obj;
                    String resultStatus = result.get("resultStatus");
                    // Maps SDK codes to the values Unity expects: 6001 becomes the cancel code and
                    // 9000 becomes "0". Any other code passes through unchanged, including the "1"
                    // set after a failed server check.
                    if (resultStatus.equals("6001"))
                    {
                        resultStatus = PURCHASE_CANCEL;
                    }
                    else if (resultStatus.equals("9000"))
                    {
                        resultStatus = "0";
                    }
                    // Only cancel, success and 4000 clear the pending order. For other codes the
                    // order stays stored, so the next PurchaseZFB within five minutes rechecks it
                    // with the server instead of opening a new order.
                    if (resultStatus.equals(PURCHASE_CANCEL) || resultStatus.equals("0") || resultStatus.equals("4000")) {RemoveOrderInfo("ZFBOrderID","ZFBOrderTime");}

                    CallUnity(ProtocolEnum.Purchase.value(),resultStatus,null);
                    break;
            }
        }
    };

    private static final int _ZFBMessage = 222;
    /**
     * Age in milliseconds (300000 ms = 5 minutes) after which an unconfirmed pending order is
     * dropped and a new one may be created.
     */
    private static final int _ClearOrderInfoTime = 300000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _Instance=this;
        // Opened here because Init and every purchase read and write order state through it.
        _SP=getSharedPreferences("orderInfo",MODE_PRIVATE);
    }

    /**
     * Posts the JSON body to LJ_URL plus the given path and parses the reply as JSON. The bearer
     * token is added only when isToken is set, so the implicit-login call can run before a token
     * exists. Returns null on any status other than 200 or on any exception, and callers treat
     * null as failure. Blocks the calling thread for the whole round trip.
     */
    private static JSONObject GetPostResult(String url, boolean isToken, JSONObject content){
        JSONObject result=null;
        try {
            HttpClient httpClient = Util.getNewHttpClient();
            HttpPost request = new HttpPost(LJ_URL + url);
            request.setHeader("appid", LJ_APP_ID);
            request.setHeader("Accept", "application/vnd.bluefir.v1+json");
            if (isToken) request.setHeader("Authorization", "Bearer " + LJ_TOKEN);
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(content.toString()));

            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e("Loner", "httpGet fail, status code = " + response.getStatusLine().getStatusCode());
                return null;
            }
            result = new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            Log.e("Loner", "GetPostResultError: "+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates a server order and returns the data.order_info string for the payment SDK, or null
     * when the request fails or result is not OK. Channel 2 stores the order in the WeChat slot,
     * and any other value uses the Alipay slot. commit writes synchronously, so the pending order
     * survives a restart before payment ends.
     */
    private static String  GetPayOrder(String productID, int paychannel){
        String jsonstr=null;
        try {
            JSONObject content= new JSONObject();
            content.put("product_id",productID);
            content.put("order_type",1);
            content.put("pay_channel",paychannel);
            content.put("channel", 0);
            content.put("server_id", "0");
            JSONObject jo=GetPostResult("/pays/createPayOrder",true,content);
            if (jo!=null){
                String result=jo.getString("result");
                if (result.equals("OK")){
                    SharedPreferences.Editor editor=_SP.edit();
                    if (paychannel==2){
                        _WXOrderID=jo.getJSONObject("data").getString("order_id");
                        editor.putString("WXOrderID",_WXOrderID);
                        _WXOrderTime=System.currentTimeMillis();
                        editor.putLong("WXOrderTime",_WXOrderTime);
                    }else {
                        _ZFBOrderID=jo.getJSONObject("data").getString("order_id");
                        editor.putString("ZFBOrderID",_ZFBOrderID);
                        _ZFBOrderTime=System.currentTimeMillis();
                        editor.putLong("ZFBOrderTime",_ZFBOrderTime);
                    }
                    editor.commit();
                    jsonstr = jo.getJSONObject("data").getString("order_info");
                }else Log.e("Loner","GetPayOrder: "+result+jo.toString());
            }
        }catch (Exception e){
            Log.e("Loner", "GetPayOrderError: "+e.getMessage());
            e.printStackTrace();
        }
        return jsonstr;
    }

    /**
     * True only when the server answers OK and data.pay_status equals 1; a null reply, any other
     * status or any exception yields false.
     */
    private static boolean CheckPayOrder(String orderid, int paychannel){
        boolean result=false;
        try{
            JSONObject content= new JSONObject();
            content.put("order_id",orderid);
            content.put("pay_channel",paychannel);
            JSONObject jo=GetPostResult("/pays/checkPayOrder",true,content);
            if (jo==null) Log.e("Loner","CheckPayOrder: data is null");
            else {
                String resultStr=jo.getString("result");
                if (resultStr.equals("OK") && jo.getJSONObject("data").getInt("pay_status")==1){
                    result=true;
                }else Log.e("Loner","CheckPayOrder: "+resultStr+jo.toString());
            }
        }catch (Exception e){
            Log.e("Loner", "CheckPayOrderError: "+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks the pending order first. A paid order reports "0" and stops. An unpaid one older than
     * five minutes is cleared and a new order follows. A younger unpaid one reports "1" and stops.
     * For example, an unpaid order stored 2 minutes ago blocks a new WeChat purchase for 3 more
     * minutes.
     */
    public static void PurchaseWX(String productID){
        if (_WXOrderTime>0) {
            if (CheckPayOrder(_WXOrderID,2)){
                CallUnity(ProtocolEnum.Purchase.value(), "0", null);
                RemoveOrderInfo("WXOrderID", "WXOrderTime");
                return;
            } else if (System.currentTimeMillis()-_WXOrderTime>_ClearOrderInfoTime){
                RemoveOrderInfo("WXOrderID","WXOrderTime");
            } else {
                CallUnity(ProtocolEnum.Purchase.value(), "1", null);
                return;
            }
        }
        try {
            String jsonstr = GetPayOrder(productID, 2);
            if (jsonstr!=null) {
                JSONObject jo = new JSONObject(jsonstr);
                if (jo != null) {

                    PayReq req = new PayReq();
                    req.appId = jo.getString("appid");
                    req.partnerId = jo.getString("partnerid");
                    req.prepayId = jo.getString("prepayid");
                    req.nonceStr = jo.getString("noncestr");
                    req.timeStamp = jo.getString("timestamp");
                    req.packageValue = jo.getString("package");
                    req.sign = jo.getString("sign");
                    // Needs _wxAPI from Init; the payment result is not reported from this method.
                    _wxAPI.sendReq(req);
                }
            }else CallUnity(ProtocolEnum.Purchase.value(), "1", null);
        }catch (Exception e){
            // Unlike the null-order branch, an exception here also clears the stored order, so a
            // retry starts fresh.
            Log.e("Loner","PurchaseWXError: "+e.getMessage());
            e.printStackTrace();
            CallUnity(ProtocolEnum.Purchase.value(), "1", null);
            RemoveOrderInfo("WXOrderID","WXOrderTime");
        }
    }

    /**
     * Follows the same pending-order rules as PurchaseWX, using channel 5. payV2 blocks while the
     * Alipay screen is shown, so it runs on a new thread and its result comes back through
     * _ZFBHandler.
     */
    public static void PurchaseZFB(final String productID){
        if (_ZFBOrderTime>0) {
            if (CheckPayOrder(_ZFBOrderID,5)) {
                CallUnity(ProtocolEnum.Purchase.value(), "0", null);
                RemoveOrderInfo("ZFBOrderID","ZFBOrderTime");
                return;
            } else if (System.currentTimeMillis()-_ZFBOrderTime>_ClearOrderInfoTime){
                RemoveOrderInfo("ZFBOrderID","ZFBOrderTime");
            } else {
                CallUnity(ProtocolEnum.Purchase.value(), "1", null);
                return;
            }
        }
        final String json=GetPayOrder(productID,5);
        if (json!=null) {
            try {
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(_Instance);
                        Map<String, String> result = alipay.payV2(json, true);
                        // A success from the SDK is confirmed with the server. If the server does
                        // not report the order paid, the map is copied and marked "1", so the
                        // handler reports failure and keeps the order pending.
                        if (result != null && "9000".equals(result.get("resultStatus")) && !CheckPayOrder(_ZFBOrderID, 5)) {
                            result = new HashMap<String, String>(result);
                            result.put("resultStatus", "1");
                        }

                        Message msg = new Message();
                        msg.what = _ZFBMessage;
                        msg.obj = result;
                        _ZFBHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } catch (Exception e) {
                Log.e("Loner", "PurchaseZFBError: " + e.getMessage());
                e.printStackTrace();
                CallUnity(ProtocolEnum.Purchase.value(), "1", null);
                RemoveOrderInfo("ZFBOrderID", "ZFBOrderTime");
            }
        }
        else {
            CallUnity(ProtocolEnum.Purchase.value(), "1", null);
        }
    }

    /**
     * Removes the two given keys, then reloads both times from storage. The removed channel's time
     * becomes 0 and the other channel's time stays as stored. IDs are not reloaded, but a zero
     * time alone skips the pending check.
     */
    public static void RemoveOrderInfo(String orderid,String ordertime){
        SharedPreferences.Editor editor=_SP.edit();
        editor.remove(orderid);
        editor.remove(ordertime);
        editor.commit();
        _WXOrderTime=_SP.getLong("WXOrderTime",0);
        _ZFBOrderTime=_SP.getLong("ZFBOrderTime",0);
    }

    /**
     * Sends {protocol, result, data} as a JSON string to the Callback method of the Unity object
     * named Platform. protocol is sent as text, so Purchase gives "21", and a null data leaves
     * that key out.
     */
    public static void CallUnity(int protocol,String result,JSONObject data){
        JSONObject message=new JSONObject();
        try {
            message.put("protocol",String.valueOf(protocol));
            message.put("result",result);
            message.put("data",data);
        }catch (Exception e){
            Log.e("Loner","CallUnityFail:"+e.getMessage());
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("Platform","Callback",message.toString());
    }

    /**
     * Must run after onCreate, since it uses _Instance and _SP, and before any purchase, which
     * needs _wxAPI and LJ_TOKEN. A failed login leaves LJ_TOKEN unset and is only logged.
     */
    public static void Init(String deviceID){
        _wxAPI = WXAPIFactory.createWXAPI(_Instance, WX_APP_ID,true);
        _wxAPI.registerApp(WX_APP_ID);
        // Restores a pending order saved by GetPayOrder in an earlier session; missing keys give
        // an empty id and a time of 0, meaning nothing is pending.
        _WXOrderID=_SP.getString("WXOrderID","");
        _WXOrderTime=_SP.getLong("WXOrderTime",0);
        _ZFBOrderID=_SP.getString("ZFBOrderID","");
        _ZFBOrderTime=_SP.getLong("ZFBOrderTime",0);
        try {
            JSONObject content= new JSONObject();
            content.put("device_id",deviceID);
            content.put("channel", 0);
            JSONObject jo=MainActivity.GetPostResult("/users/implicitLogin",false,content);
            if (jo!=null){
                String result=jo.getString("result");
                if (result.equals("OK")){
                    LJ_TOKEN=jo.getJSONObject("data").getString("access_token");
                }else Log.e("Loner","HideLoginFail: "+result);
            }
        }catch (Exception e){
            Log.e("Loner", "InitError: "+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void Toast(final String str){
        // Posts to the UI thread so that callers on other threads can show a toast.
        _Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(_Instance, str, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public static final String LJ_APP_ID = "YOUR_LJ_APP_ID";
    /**
     * Read from the lj.url system property, falling back to the given default when it is unset.
     */
    public static final String LJ_URL = System.getProperty("lj.url", "https://ucenter.gamestudio.example/api");
    /**
     * Set by Init from the login reply and sent as the bearer token by GetPostResult when isToken
     * is true.
     */
    public static String LJ_TOKEN;

    /*************************************************渠道枚举协议************************************************************/
    public enum ProtocolEnum {
        Login(10),//登录
        Logout(11),//退出登录
        QueryProduct(20),//查询商品列表
        Purchase(21),//购买
        RestoreProducts(22),//恢复购买
        VideoAD(30),//看广告
        LoadAchievements(40),//读取成就
        CompleteAchievement(41),//完成成就
        RevealAchievement(42),//公开成就
        UploadData(43),//上传数据
        DownloadData(44)//下载数据
        ;

        private ProtocolEnum(int value){
            this.value=value;
        }

        private int value =0;
        /**
         * Returns the code that CallUnity sends as the protocol field.
         */
        public int value(){
            return this.value;
        }
    }
}
