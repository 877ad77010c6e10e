/*
 * Keeps one MQTT client connected for the current sender and forwards each arriving message to the
 * shared MsgSyncCenter. The constructor reads the app key, user id, device id and broker address
 * from the "msgSyncCenter" preferences once, and takes the sender id from the center.
 * sendMessageKeepAlive checks the network, holds a partial wake lock and calls checkConnection,
 * which builds or rebuilds the client and connects it. A successful connect subscribes to three
 * fixed topics and then, through two group-list requests, to one topic per group; payloads and
 * connect events reach the center wrapped as {"msg": ...}.
 */
package com.selvono.msgsync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.selvono.msgsync.MsgSyncCenter;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttUtils implements MqttCallbackExtended {

    private static String TAG = "MqttUtils";

    private Context mContext;
    private MsgSyncCenter center;
    /**
     * Broker URI given to MqttAndroidClient; read once, so a changed preference takes effect only
     * in a new instance.
     */
    private String mqttServer;
    /**
     * Used both as the MQTT client id and inside the per-user topics; checkConnection compares it
     * with the live client's id.
     */
    private String senderId;

    /** 公共主题 **/
    private String TOPIC_PUSH = "/push/";
    /**
     * Used only for the test-user check and logging; deviceId and appKey feed the topic names
     * built in subscribeTopics.
     */
    private String userId;
    private String deviceId;
    private String appKey;
    SharedPreferences sp;
    /**
     * Null until checkConnection first runs and again after disconnect; the public subscribe
     * methods test it before use.
     */
    MqttAndroidClient mClient;

    /**
     * A userId equal to this value makes checkConnection return without connecting.
     */
    private static String TEST_USER_ID="test";

    /**
     * All values are read once here, so later changes to the preferences or the center's user are
     * seen only by a new instance.
     */
    public MqttUtils(Context mContext) {
        this.mContext = mContext;
        this.center = MsgSyncCenter.getInstance(mContext);
        sp = mContext.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
        this.appKey= sp.getString("APP_APPKEY", "");
        this.userId = sp.getString("MQTT_USERID", "");
        this.deviceId = sp.getString("DEVICE_ID", "");
        this.senderId=center.getHttpUser();
        this.mqttServer=sp.getString("MQTT_ADDRESS","");
    }

    /**
     * Connects only when validateNet reports a usable network; the partial wake lock keeps the CPU
     * awake while checkConnection runs, and the connect call itself is asynchronous.
     */
    public void sendMessageKeepAlive() {
        boolean hasNetwork = validateNet();
        if (!hasNetwork) {
            Log.d(TAG, "hasNetwork false");
        } else {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            wl.acquire();
            checkConnection();
            wl.release();
        }
    }

    public void checkConnection(){
        // USER_LOGOUT defaults to true, so nothing connects until a login has stored false.
        if(sp.getBoolean("USER_LOGOUT",true) || TEST_USER_ID.equals(userId)){//用户退出,不需要链接
            return;
        }

        // A client built for another sender id is torn down, which leaves mClient null so the next
        // block builds one for the current id.
        if(mClient!=null && !senderId.equals(mClient.getClientId())){
            //用户重新进行登录
            disconnect();
        }

        if(mClient==null){
            //实例化
            mClient = new MqttAndroidClient(mContext,mqttServer,senderId);
            // Registering this object makes messageArrived, connectComplete and connectionLost
            // below receive the client's events.
            mClient.setCallback(this);
            Log.v(TAG, "initMqtt server=" + mqttServer + " userid=" + userId);
        }

        // An already connected client is left alone, so nothing is resubscribed on this path.
        if(mClient.isConnected()){
            Log.d(TAG, "已连接,直接返回");
        }else{
            connect();
        }
    }

    /**
     * 连接
     */
    private void connect() {
        // Automatic reconnect with clean session off lets the broker keep the session and its
        // subscriptions across drops; connect timeout and keep-alive are both 30 seconds.
        MqttConnectOptions option = new MqttConnectOptions();
        option.setAutomaticReconnect(true);
        option.setCleanSession(false);
        option.setConnectionTimeout(30);
        option.setKeepAliveInterval(30);
        try {
            mClient.connect(option, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken mqttToken) {
                    // Subscriptions are made only here, after a connect requested by this method;
                    // automatic reconnects report through connectComplete, which does not call
                    // subscribeTopics.
                    subscribeTopics();
                }

                @Override
                public void onFailure(IMqttToken mqttToken, Throwable e) {
                    Log.e(TAG, "连接失败:"+ e.getMessage());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            Log.w(TAG, "connectException:" + e.getMessage());
        }
    }

    /**
     * Subscribes at QoS 0 without listeners, then starts the group subscriptions. With deviceId
     * "d1", appKey "k" and senderId "s", the topics are /push/im/d1, /push/k/u/s and /push/im/u/s.
     */
    private void subscribeTopics(){
        try{
            //IM消息推送的公共主题
            mClient.subscribe(TOPIC_PUSH + "im/"+deviceId,0,null,null);
            Log.d(TAG, "subCribeTopic:" + TOPIC_PUSH + "im/"+deviceId);
            //需要用户订阅的自己的主题
            mClient.subscribe(TOPIC_PUSH+appKey+"/u/"+senderId,0,null,null);
            Log.d(TAG, "subCribeTopic:" + TOPIC_PUSH+appKey+"/u/"+senderId);
            //需要用户个人订阅的主题
            mClient.subscribe(TOPIC_PUSH + "im/u/"+senderId,0,null,null);
            Log.d(TAG, "subCribeTopic:" + TOPIC_PUSH + "im/u/"+senderId);
            //需要用户订阅管理的主题群主题
            subGroup();
        } catch (Exception e) {
            // An exception from any subscribe skips the ones after it, including subGroup.
            Log.d(TAG, "subCribeException:" + e.getMessage());
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "连接丢失");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "发送成功");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload is decoded with the platform default charset and passed on unchanged as the
        // msg value.
        Log.d(TAG, "messageArrived Topic=" + topic + "====>" + new String(message.getPayload()));
        notify(new String(message.getPayload()));
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.d(TAG, "连接成功,URL=" + serverURI);
        // Runs on the first connect and on every automatic reconnect; the center receives the
        // literal text "complete".
        notify("complete");
    }

    /**
     * Every event reaches the center in the same shape, a JSON object with a single msg field.
     */
    private void notify(String msg){
        JSONObject json = new JSONObject();
        try {
            json.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.center.handlePushMsg(json);
    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        try{
            if(this.mClient!=null){
                // The field is cleared before the release steps, so checkConnection builds a fresh
                // client even if one of them throws.
                MqttAndroidClient client = this.mClient;
                this.mClient = null;
                //释放客户端, 同一用户再次连接时 Paho 服务不会沿用旧的连接
                client.unregisterResources();
                client.close();
                // Checked after close; a disconnect with a 1 ms quiesce timeout is sent only while
                // the client still reports a connection.
                if(client.isConnected()){
                    client.disconnect(1);
                }
            }
        }catch(Exception e){
            Log.w(TAG, "disconnect==>" + e.getMessage());
        }
    }

    /**
     * 验证网络
     *
     * @return boolean
     */
    public boolean validateNet() {
        // True only when an active network exists, is connected, reports state CONNECTED and is
        // available; every other case, including a missing ConnectivityManager or an exception,
        // yields false.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED && info.isAvailable()) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.w("error", e.toString());
            return false;
        }
        return false;
    }

    /**
     * Sends two group-list requests through the center that differ only in type_status, 1 and 2,
     * and subscribes to each returned group. A failed request does nothing, so those groups stay
     * unsubscribed until subscribeTopics runs again.
     */
    private void subGroup(){
        JSONObject json = new JSONObject();
        try {
            json.put("tip","0");
            json.put("emp_tip","0");
            json.put("active","1");
            json.put("type_status", 1);
        } catch (JSONException e) {
        }

        this.center.loadGroupList(json,new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject json) {
                JSONArray groups=json.optJSONArray("list");
                for(int i=0; groups!=null && i<groups.length(); i++){
                    JSONObject group=groups.optJSONObject(i);
                    if(group!=null){
                        // Entries without a non-empty id are skipped; a group with id "42" becomes
                        // topic /push/im/g/42 through subscribeToTopic.
                        String groupId=group.optString("id","");
                        if(!"".equals(groupId)){
                            subscribeToTopic("g/"+groupId);
                        }
                    }
                }
            }

            @Override
            public void faild(JSONObject json) {

            }
        });

        JSONObject json1 = new JSONObject();
        try {
            json1.put("tip","0");
            json1.put("emp_tip","0");
            json1.put("active","1");
            json1.put("type_status", 2);
        } catch (JSONException e) {
        }

        // Same handling as above for the type_status 2 list.
        this.center.loadGroupList(json1,new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject json) {
                JSONArray groups=json.optJSONArray("list");
                for(int i=0; groups!=null && i<groups.length(); i++){
                    JSONObject group=groups.optJSONObject(i);
                    if(group!=null){
                        String groupId=group.optString("id","");
                        if(!"".equals(groupId)){
                            subscribeToTopic("g/"+groupId);
                        }
                    }
                }
            }

            @Override
            public void faild(JSONObject json) {

            }
        });
    }

    /**
     * 根据主题订阅消息
     */
    public void subscribeToTopic(String topicName) {
        // Needs a live connection; otherwise the request is only logged and dropped, not queued
        // for later.
        if (this.mClient!=null && this.mClient.isConnected()){
            try {
                // The /push/im/ prefix is added here, so callers pass only the suffix, such as
                // g/42.
                this.mClient.subscribe(TOPIC_PUSH + "im/" +topicName, 0);
                Log.v(TAG, "add Topic---------" + TOPIC_PUSH + "im/" +topicName);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "Connection error");
        }
    }

    /**
     * 根据主题退订消息
     */
    public void unsubscribeToTopic(String topicName) {
        // Adds the same prefix as subscribeToTopic, so the name must match the one used when
        // subscribing.
        if (this.mClient!=null && this.mClient.isConnected()){
            try {
                this.mClient.unsubscribe(TOPIC_PUSH + "im/" +topicName);
                Log.v(TAG, "delete Topic---------" + TOPIC_PUSH + "im/" +topicName);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "Connection error");
        }
    }
}
