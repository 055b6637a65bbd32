/*
 * Runs the SDK's setup and exposes its push, item store, data store and recover features through
 * static state that all AppC instances share. The constructor records the Activity and its
 * application Context. on() fills sAPIs with the requested features. start() runs Init against the
 * server, then starts each feature and polls sAPIs on a timer until every feature has removed
 * itself or the poll limit is reached. The result goes to the started listener, or to the recover
 * listener when a restore or reset re-ran setup, and finish() flushes pending data and drops all
 * shared state.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;

import org.json.JSONObject;

/**
 * AppCokeのSDKが実処理するクラスです。
 *
 */
public final class AppC {

    /**
     * Serializes start, restored and reset so that only one of them changes _INIT_TYPE and runs
     * execInit at a time; the setup work they hand off keeps running after the lock is released.
     */
    private static final Object _LOCK = new Object();

    /**
     * Chooses which listener callStarted notifies: NORMAL goes to onStartedListener, while RESTORE
     * and RESET go to onRecoverListener.
     */
    private static InitType _INIT_TYPE = InitType.NORMAL;
    private enum InitType {
        NORMAL, RESTORE, RESET
    }

    /**
     * Activity used to launch the store and recover screens and as the default push target;
     * sContext is its application Context and is used by every Preference and store call. The
     * constructor sets both and finish clears both.
     */
    private static Activity mActivity;
    private static Context sContext;

    /**
     * Holds the features requested through on() that have not yet finished starting. Each start
     * callback removes its entry on SUCCESS, so an empty set means setup is done; finish sets it
     * to null and init recreates it.
     */
    private static EnumSet<API> sAPIs = EnumSet.noneOf(API.class);
    /**
     * Progress state used by Init and the feature classes through their sStatus fields; SUCCESS
     * lets Init skip the server call, and LOADING keeps the item store screen from opening.
     */
    enum Status {
        NONE, SUCCESS, FAILURE, LOADING
    }
    public enum API {
        PUSH, ITEM_STORE, DATA_STORE;
    }

    /**
     * The watch timer, its task and the Handler the task posts to; the timer exists only between
     * startAPIs and cancelAPIs, so a non-null timer means a watch is running.
     */
    private static Timer sAPIsTimer;
    private static StartTimerTask sAPIsExecTask;
    private static Handler sAPIsExecHandler;

    /**
     * データストア機能を操作するクラスです。
     */
    public static final class DATA_STORE {
        /**
         * Builds the DataStore on first use and at once sends any data left unsent, so each public
         * method has a store to work on even if start has not run.
         */
        private void init() {
            if (dataStore == null) {
                dataStore = new DataStore();
                dataStore.sendDatas(sContext);
            }
        }
        private DataStore dataStore;

        /**
         * Called by execAPIs; SUCCESS reported to the listener removes DATA_STORE from sAPIs.
         */
        void start(final OnInitListener onInitListener) {
            init();
            dataStore.init(sContext, onInitListener);
        }

        /**
         * 保存されている文字列型のデータを取得します。
         * @param key キー名
         * @return 文字列型データ。存在しない場合は空文字
         */
        public String get(String key){
            init();
            Data entData = dataStore.getData(sContext, key);
            // A missing key comes back as an empty string, so a stored empty value and an absent
            // key look the same to the caller.
            return entData == null ? "" : entData.value;
        }

        /**
         * 500文字までの文字列型データを保存します。
         * @param key 保存するキー名です。最大１００文字まで設定可能です。
         * @param value 保存する文字列型データです。５００文字まで設定可能です。
         * @return 保存が成功した場合はtrue、保存が失敗した場合はfalseを返却します。
         */
        public boolean put(String key, String value) {
            boolean result = true;
            init();
            // Limits are checked before anything is stored, so a 101-character key or a
            // 501-character value returns false and leaves the store unchanged. Both arguments
            // must be non-null because their lengths are read.
            if(key.length() > 100 || value.length() > 500){
                result = false;
            }else{
                // The value is written locally first and the upload is handed to Utils.connThread
                // rather than run inline, so true is returned once the local write is made.
                dataStore.setData(sContext, key, value);
                Utils.connThread(new Runnable() {
                    public void run() {
                        dataStore.sendDatas(sContext);
                    }
                });
            }
            return result;
        }

        /**
         * 未送信のデータがあれば、直ちに送信します。
         */
        public void sends(){
            init();
            dataStore.sendDatas(sContext);
        }

        /**
         * 保存されている文字列型のデータを削除します。
         */
        public void removes() {
            init();
            dataStore.removeDatas(sContext);
        }

        /**
         * Drops the store so that the next call builds a fresh one, which again sends pending
         * data.
         */
        void finish(){
            dataStore = null;
        }
    }

    /**
     * アイテムストア機能を操作するクラスです。
     */
    public static final class ITEM_STORE {
        /**
         * Same lazy creation as in DATA_STORE: the first use builds the ItemStore and sends
         * pending item changes.
         */
        private void init() {
            if (itemStore == null) {
                itemStore = new ItemStore();
                itemStore.sendItems(sContext);
            }
        }
        private ItemStore itemStore;

        /**
         * 指定のアイテムに対し、視覚効果を適応します。<br><br>
         * (例)<br>
         * setActiveItems("shine", "item1", "item2")<br>
         * <br>
         * 第一引数のpatternには、視覚効果のパターン名を指定します。<br>
         * 第二引数以降のitemKeyには、対象アイテムのアイテムキーを指定します。
         *
         * @param pattern 適応する視覚効果のパターン名です。
         * @param itemKeys 対象のアイテムキーです。
         */
        public void setActiveItems(String pattern, String... itemKeys){

            // init runs before the argument check, so even a call with no keys creates the store.
            init();

            // An empty pattern, or null or no keys, records nothing; otherwise one ItemActive is
            // stored per key, so ("shine", "item1", "item2") stores two entries.
            if (TextUtils.isEmpty(pattern) || itemKeys == null || itemKeys.length == 0) {
                return;
            }
            for (String itemKey : itemKeys) {
                ItemActive entActiveItem = new ItemActive(pattern, itemKey);
                itemStore.createActiveItem(sContext, entActiveItem);
            }
        }

        void start(final OnInitListener onInitListener) {
            init();
            itemStore.init(sContext, onInitListener);
        }

        /**
         * アイテムストア画面を開きます。
         */
        public void openItemStore(){
            init();

            // Status comes from the static ItemStore.sStatus, not from this instance's store.
            AppC.Status status = ItemStore.sStatus;
            if (status == AppC.Status.LOADING) {
                // 読み込み中の場合は開かない
                return ;
            }

            // Needs the Activity passed to the constructor, so this must be called before finish
            // clears it.
            Intent intent = new Intent(mActivity, ItemStoreActivity.class);
            mActivity.startActivity(intent);
        }

        /**
         * 指定アイテムのアイテム個数を指定数だけ増加する。
         * @param key アイテム特定キーです。
         * @param num 増加させる個数です。
         * @return 増加後のアイテム個数
         */
        public int addItemCount(String key, int num) {
            init();
            return itemStore.addItemCount(sContext, key, num, true);
        }

        /**
         * 指定アイテムのアイテム個数をセットする。
         * @param key アイテム特定キーです。
         * @param num アイテム個数
         * @return セットしたアイテム個数
         */
        public int setItemCount(String key,int num) {
            init();
            return itemStore.setItemCount(sContext, key, num, true);
        }

        /**
         * 指定アイテムのアイテム個数を取得する。
         * @param key アイテム特定キーです。
         * @return アイテム個数
         */
        public int getItemCount(String key) {
            init();
            return itemStore.getItemCount(sContext, key);
        }

        /**
         * 未送信のアイテム増減分があれば、直ちに送信します。
         */
        public void sendItems(){
            init();
            itemStore.sendItems(sContext);
        }

        /**
         * 保存されているアイテム情報を削除します。
         */
        public void removeItems() {
            init();
            itemStore.removeItems(sContext);
        }

        /**
         * 指定したアイテム特定キーから、Itemインスタンスを取得します
         * @param key アイテム特定キー
         * @return 取得したアイテムです。アイテムが存在しない場合、keyとnameは空文字、countは0となります。
         */
        public Item getItem(String key) {
            init();
            ItemInfo entPurchaseItem = itemStore.getItem(sContext, key);
            // An unknown key gives an Item with an empty key, an empty name and a count of 0
            // instead of null.
            if (entPurchaseItem == null) {
                return new Item();
            }
            return new Item(entPurchaseItem);
        }

        /**
         * 登録済みのアイテムデータを全て取得します。
         * @return アイテムデータの一覧です。登録済みのアイテムが存在しない場合、サイズは0となります。
         */
        public ArrayList<Item> getItems() {
            init();
            ArrayList<Item> items = new ArrayList<Item>();
            // Each stored ItemInfo is copied into an Item, so an empty result from ItemStore gives
            // an empty list.
            ArrayList<ItemInfo> entPurchaseItems = itemStore.getItems(sContext);
            for (ItemInfo entPurchaseItem : entPurchaseItems) {
                items.add(new Item(entPurchaseItem));
            }
            return items;
        }

        /**
         * 固有のアイテムを表します。このクラスは直接new不可能です。
         */
        public class Item {
            /**
             * Values are copied from ItemInfo when the Item is built, so a later count change in
             * the store does not show up in an existing Item.
             */
            private String key;
            private String name;
            private int count;

            /**
             * Item is a non-static inner class, so each one belongs to an ITEM_STORE instance; its
             * package-private constructors keep outside code from creating it.
             */
            Item() {
                key = "";
                name = "";
                count = 0;
            }

            Item(ItemInfo entPurchaseItem) {
                key = entPurchaseItem.key;
                name = entPurchaseItem.name;
                count = entPurchaseItem.count;
            }

            /**
             * アイテム特定キーを取得する。
             */
            public String getKey() {
                return key;
            }

            /**
             * アイテム名を取得する。
             */
            public String getName() {
                return name;
            }

            /**
             * アイテム個数を取得する。
             */
            public int getCount() {
                return count;
            }
        }

        /**
         * Drops the ItemStore; the next call builds a new one and sends pending items again.
         */
        void finish(){
            itemStore = null;
        }
    }

    /**
     * プッシュ機能を操作するクラスです。
     */
    public static final class PUSH {
        /**
         * Created lazily by init; start and unregist need it, while isRegist and getParam read
         * only Preference.
         */
        private Push push;

        void init() {
            if (push == null) {
                push = new Push();
            }
        }

        /**
         * The checks run in order. An already registered device succeeds at once, even without a
         * push key. Otherwise a push key stored by Init is required, and registration is tried
         * only when both a target Activity and a nonzero icon are stored.
         */
        void start(final OnInitListener onInitListener) {
            init();
            if (isRegist()) {
                onInitListener.onStarted(Status.SUCCESS);
                return;
            }

            String pushKey = Preference.getPushKey(sContext);
            if (TextUtils.isEmpty(pushKey)) {
                onInitListener.onStarted(Status.FAILURE);
                return;
            }

            // 通知から開くActivityが未設定の場合は起動元のActivityを使う
            String activityName = Preference.getGCMActivity(sContext);
            // The fallback target is the class name of the Activity passed to the constructor; it
            // applies only when on(PUSH, clazz, iconId) stored nothing.
            if (TextUtils.isEmpty(activityName)) {
                Preference.setGCMActivity(sContext, mActivity.getClass().getName());
            }

            // 通知アイコンが未設定の場合はアプリのアイコンを探す
            int iconId = Preference.getGCMIconId(sContext);
            // A stored id of 0 means unset. The drawable ic_launcher is tried first and app_icon
            // second, so if ic_launcher resolves to a nonzero id, that id is saved and app_icon is
            // never looked up.
            if (iconId == 0) {
                iconId = PushService.cnvIconId(sContext, "ic_launcher");
                if (iconId == 0) {
                    iconId = PushService.cnvIconId(sContext, "app_icon");
                }
            }
            if (iconId != 0) {
                Preference.setGCMIconId(sContext, iconId);
            }

            // Both values are read again from Preference, so an explicit setting and a fallback
            // count the same. If no icon was found, FAILURE is reported and PUSH stays in sAPIs.
            if (!TextUtils.isEmpty(Preference.getGCMActivity(sContext))
                    && Preference.getGCMIconId(sContext) != 0) {
                push.register(sContext, pushKey, onInitListener);
            } else {
                onInitListener.onStarted(Status.FAILURE);
            }
        }

        /**
         * プッシュ通知で受け取ったパラメータを取得します。取得後はクリアされます。
         * @return デコード済みのパラメータ。存在しない場合は空文字
         */
        public String getParam() {
            // Works without init or a Push instance. The stored value is cleared before it is
            // decoded, so it is returned at most once; if decoding throws, the value is already
            // gone and an empty string is returned.
            String param = "";
            try {
                String encoded = Preference.getPushParam(sContext);
                if (TextUtils.isEmpty(encoded)) {
                    param = "";
                } else {
                    Preference.clearPushParam(sContext);
                    param = URLDecoder.decode(encoded, "utf-8");
                }
            } catch (Exception ignore) {}
            return param;
        }

        /**
         * プッシュ通知の登録を解除します。
         */
        public void unregist() {
            // After unregistering, the push key is cleared and the status set to not registered,
            // so a later start fails at the push-key check until Init stores a key again.
            init();
            push.unregister(sContext);
            Preference.setPushKey(sContext, null);
            Preference.setGCMStatus(sContext, Const.GCM_STATUS_NOT_REGIST);
        }

        /**
         * プッシュ通知が登録済みかどうかを返します。
         */
        public boolean isRegist() {
            // getGCMStatus must return a non-null value, because equals is called on it.
            return Preference.getGCMStatus(sContext).equals(Const.GCM_STATUS_REGIST);
        }

        void finish() {
            // Clears the shared Push_2 field, so the next execInit builds a new PUSH when PUSH is
            // requested.
            Push_2 = null;
        }
    }

    /**
     * アプリ復元機能のフォームを開くクラスです。
     */
    public static final class RECOVER {
        /**
         * 復元機能の復元キー生成機能フォームを開きます。
         */
        public void openGenerate() {
            // The screen is started first; sync, which flushes item and data changes and then
            // sleeps 2 s, is handed to Utils.connThread so it does not run inline.
            Intent intent = new Intent(mActivity, RecoverGenerateActivity.class);
            mActivity.startActivity(intent);

            // 未送信のデータを送信しておく
            Utils.connThread(new Runnable() {
                public void run() {
                    sync();
                }
            });
        }

        /**
         * 復元機能の復元キー復元入力フォームを開きます。
         */
        public void openRestore() {
            Intent intent = new Intent(mActivity, RecoverRestoreActivity.class);
            mActivity.startActivity(intent);

            // 未送信のデータを送信しておく
            Utils.connThread(new Runnable() {
                public void run() {
                    sync();
                }
            });
        }

        /**
         * リストアが完了したかをサーバに問い合わせます。
         */
        public void confirmRestored() {
            // Asks the server through Http.get, and a true isRestored flag sends the returned
            // token into AppC.restored. A missing or false flag, or any exception, ends quietly
            // with no callback.
            Utils.connThread(new Runnable() {
                public void run() {
                    JSONObject jsonRes = null;
                    try {
                        jsonRes = Http.get(Const.API_RECOVER_IS_RESTORED);
                        if (jsonRes.optBoolean("isRestored")) {
                            AppC.restored(jsonRes.getString("token"));
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    private static void execInit() {
        // The Handler is created once, on the thread of the first caller, and reused; the timer's
        // checks are posted to it.
        if (sAPIsExecHandler == null) {
            sAPIsExecHandler = new Handler();
        }

        // 各APIのインスタンスを作成する
        Recover = new RECOVER();
        if (sAPIs.contains(API.PUSH) && Push_2 == null) {
            Push_2 = new PUSH();
        }
        if (sAPIs.contains(API.DATA_STORE) && DataStore_2 == null) {
            DataStore_2 = new DATA_STORE();
        }
        if (sAPIs.contains(API.ITEM_STORE) && ItemStore_2 == null) {
            ItemStore_2 = new ITEM_STORE();
        }

        // When Init reports SUCCESS, startAPIs(300) starts the features at once and makes the
        // first watch check about 300 ms later; any other status calls callStarted(false) right
        // away.
        new Init().exec(sContext, new OnInitListener() {
            public void onStarted(Status status) {
                if (status == Status.SUCCESS) {
                    // 各機能のinitに移行
                    startAPIs(300);
                } else {
                    // エラーの場合
                    callStarted(false);
                }
            }
        });
    }

    private static OnStartedListener onStartedListener;
    private static OnItemStoreViewListener onItemStoreViewListener;
    private static OnRecoverViewListener onRecoverViewListener;
    private static OnRecoverListener onRecoverListener;
    /**
     * Each setter replaces a static listener shared by all instances and returns this for
     * chaining; the listener that callStarted will use must be set before setup finishes.
     */
    public AppC setOnStartedListener(OnStartedListener onStartedListener) {
        AppC.onStartedListener = onStartedListener;
        return this;
    }
    public AppC setOnItemStoreViewListener(OnItemStoreViewListener onItemStoreViewListener) {
        AppC.onItemStoreViewListener = onItemStoreViewListener;
        return this;
    }
    public AppC setOnRecoverViewListener(OnRecoverViewListener onRecoverViewListener) {
        AppC.onRecoverViewListener = onRecoverViewListener;
        return this;
    }
    public AppC setOnRecoverListener(OnRecoverListener onRecoverListener) {
        AppC.onRecoverListener = onRecoverListener;
        return this;
    }
    /**
     * AppCメディア用のSDKを実行するインスタンスを生成
     * @param activity 各リスナーを実装していれば、そのリスナーとして登録されます。
     */
    public AppC(Activity activity) {
        // Each listener interface the Activity implements is registered; if this block throws,
        // init still runs so the context is set.
        try {
            if (activity instanceof OnStartedListener) {
                onStartedListener = (OnStartedListener) activity;
            }
            if (activity instanceof OnRecoverListener) {
                onRecoverListener = (OnRecoverListener) activity;
            }
            if (activity instanceof OnItemStoreViewListener) {
                onItemStoreViewListener = (OnItemStoreViewListener) activity;
            }
            if (activity instanceof OnRecoverViewListener) {
                onRecoverViewListener = (OnRecoverViewListener) activity;
            }
            init(activity);
        } catch (Exception e) {
            init(activity);
        }
    }
    private void init(Activity activity) {
        mActivity = activity;
        sContext = activity.getApplicationContext();
        // After finish has set sAPIs to null, a new instance recreates it so features can be
        // requested again.
        if (sAPIs == null) {
            sAPIs = EnumSet.noneOf(API.class);
        }
    }

    /**
     * 使いたい機能名(AppC.API.xxxx)をon関数で指定してください。
     * @param api AppC.API.xxxxx
     * @return 当クラスのインスタンス
     */
    public AppC on(API api) {
        // ITEM_STORE pulls in DATA_STORE, so on(ITEM_STORE) on an empty set leaves {DATA_STORE,
        // ITEM_STORE}; a repeated request changes nothing.
        if (!sAPIs.contains(api)) {
            if (api == API.ITEM_STORE && !sAPIs.contains(API.DATA_STORE)) {
                sAPIs.add(API.DATA_STORE);
            }
            sAPIs.add(api);
        }
        return this;
    }

    /**
     * プッシュ機能を利用する場合に指定するプッシュ通知された際に開くActivityのClass名を
     * クライアントから引っ張ってくるようにしたメソッド
     * @param api AppC.API.xxxxx
     * @param clazz プッシュ通知された際に開くActivity
     * @param iconId プッシュ通知の際のアイコン画像
     * @return 当クラスのインスタンス
     */
    public AppC on(API api, Class<? extends Activity> clazz, int iconId) {
        // For PUSH the target Activity and icon are stored before the feature is added, and
        // PUSH.start then skips its fallbacks; for other APIs clazz and iconId are ignored.
        if (api == API.PUSH) {
            Preference.setGCMActivity(sContext, clazz.getName());
            Preference.setGCMIconId(sContext, iconId);
        }
        return on(api);
    }

    /**
     * メディアキーを設定します。空の場合は何もしません。
     * @param mediaKey メディアキー
     * @return 当クラスのインスタンス
     */
    public AppC setMediaKey(String mediaKey) {
        if(!TextUtils.isEmpty(mediaKey)) {
            Preference.setMediaKey(sContext, mediaKey);
        }
        return this;
    }

    /**
     * 初期化処理を開始します。
     * @return 当クラスのインスタンス
     */
    public AppC start() {
        // Marks a normal launch so the result goes to onStartedListener; if a watch timer is
        // already running, startAPIs does not start a second one.
        synchronized (_LOCK) {
            _INIT_TYPE = InitType.NORMAL;
            execInit();
            return this;
        }
    }

    /**
     * Feature objects built by execInit; each stays null until its API has been requested through
     * on() and setup has run.
     */
    public static DATA_STORE DataStore_2;

    public static ITEM_STORE ItemStore_2;
    /**
     * Called when the item store screen closes; onItemStoreViewListener must be set by then, and
     * the same holds for onRecoverViewListener below.
     */
    static void closedItemStoreView() {
        onItemStoreViewListener.onClosedView();
    }

    public static PUSH Push_2;

    public static RECOVER Recover;
    static void closedRecoverGenerate() {
        onRecoverViewListener.onClosedGenerateView();
    }
    static void closedRecoverRestore() {
        onRecoverViewListener.onClosedRestoreView();
    }
    static void restored(final String token) {
        synchronized (_LOCK) {
            // Order matters. sync flushes pending changes while the old token is still stored,
            // clear wipes the local data and the token, then the new token is saved and setup runs
            // again in RESTORE mode, so the result goes to onRecoverListener.onRestored.
            sync();
            clear();
            _INIT_TYPE = InitType.RESTORE;
            Preference.setToken(sContext, token);
            execInit();
        }
    }
    /**
     * Same sequence as restored; only the mode differs, so the result goes to onReset.
     */
    static void reset(final String token) {
        synchronized (_LOCK) {
            sync();
            clear();
            _INIT_TYPE = InitType.RESET;
            Preference.setToken(sContext, token);
            execInit();
        }
    }

    /**
     * sdkの終了処理。各スケジューラの停止を行いnullセットする
     */
    public void finish() {
        // Teardown runs on a Runnable handed to Utils.connThread. Each store is flushed before it
        // is dropped, and the context is cleared last because those flushes read it. Every status
        // returns to NONE so that the next start calls the server again.
        try {
            Utils.connThread(new Runnable() {
                public void run() {
                    try {
                        cancelAPIs();
                        if (Push_2 != null) {
                            Push_2.finish();
                            Push.sStatus = Status.NONE;
                        }
                        if (DataStore_2 != null) {
                            DataStore_2.sends();
                            DataStore_2.finish();
                            DataStore.sStatus = Status.NONE;
                        }
                        if (ItemStore_2 != null) {
                            ItemStore_2.sendItems();
                            ItemStore_2.finish();
                            ItemStore.sStatus = Status.NONE;
                        }
                        if (sAPIs != null) {
                            sAPIs.clear();
                            // Once sAPIs is null, only the constructor's init recreates it.
                            sAPIs = null;
                        }
                        mActivity = null;
                        sContext = null;
                        Init.sStatus = Status.NONE;
                    } catch (Exception ignore) {}
                }
            });
        } catch (Exception ignore) {}
    }

    private static void clear() {
        // Resets Init so the next execInit calls the server, empties the token and inquiry key,
        // unregisters push and deletes local items and data. Each cleared feature is put back into
        // sAPIs so the following execAPIs starts it again. Any exception quietly skips the
        // remaining steps.
        try {
            Init.sStatus = Status.NONE;
            Preference.setToken(sContext, "");
            Preference.setInquiryKey(sContext, "");
            if (Push_2 != null) {
                Push.sStatus = Status.NONE;
                Push_2.unregist();
                Push_2.finish();
                sAPIs.add(API.PUSH);
            }
            if (ItemStore_2 != null) {
                ItemStore_2.removeItems();
                ItemStore_2.finish();
                ItemStore.sStatus = Status.NONE;
                sAPIs.add(API.ITEM_STORE);
            }
            if (DataStore_2 != null) {
                DataStore_2.removes();
                DataStore_2.finish();
                DataStore.sStatus = Status.NONE;
                sAPIs.add(API.DATA_STORE);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Sends pending item and data changes, then sleeps 2000 ms, which blocks the thread it runs
     * on.
     */
    static void sync() {
        try {
            if (ItemStore_2 != null) {
                ItemStore_2.sendItems();
            }
            if (DataStore_2 != null) {
                DataStore_2.sends();
            }
            Thread.sleep(2 * 1000);
        } catch (Exception ignore) { }
    }

    public static String getInquiryKey() {
        // Returns the inquiry key that Init saved from the server response; a context must be set.
        return Preference.getInquiryKey(sContext);
    }

    /**
     * sdkの実行完了を監視するタイマータスクの実行開始処理
     */
    private static void startAPIs(long beginTime) {
        // Does nothing if a watch is already running. The task first runs after beginTime ms and
        // then every 500 ms on a daemon timer. execAPIs is called only once, right after
        // scheduling, and the timer never repeats it.
        if (sAPIsTimer == null) {
            sAPIsExecTask = new StartTimerTask();
            sAPIsTimer = new Timer(true);
            sAPIsTimer.schedule(sAPIsExecTask, beginTime, 500);
            execAPIs();
        }
    }

    /**
     * sdkの実行完了を監視するタイマータスクの停止処理
     */
    private static void cancelAPIs() {
        // Cancels and nulls both the timer and its task so that startAPIs can begin a new watch.
        if (sAPIsTimer != null) {
            sAPIsTimer.cancel();
            sAPIsTimer = null;

            sAPIsExecTask.cancel();
            sAPIsExecTask = null;
        }
    }

    /**
     * SDK対象の各アプリ機能が完了判定に入るまでを見張るタイマータスク用クラス
     */
    static final class StartTimerTask extends TimerTask {
        /**
         * With the 300 ms delay and the 500 ms period, the 31st check comes at about 300 + 30 ×
         * 500 = 15300 ms; it finds checkCount at 30 and reports failure if any feature is still in
         * sAPIs.
         */
        private static final int CHECK_MAX_COUNT = 30;
        private int checkCount = 0;

        @Override
        public void run() {
            // The check is posted to sAPIsExecHandler, so sAPIs is read and the listener is called
            // on the Handler's thread. An empty set succeeds on the first check, including when no
            // feature was requested.
            sAPIsExecHandler.post(new Runnable() {
                public void run() {
                    try {
                        if (sAPIs.isEmpty()) {
                            // すべての機能の初期化が完了した状態
                            cancelAPIs();
                            callStarted(true);
                        } else if (checkCount >= CHECK_MAX_COUNT) {
                            // 時間がかかりすぎている場合は失敗とする
                            cancelAPIs();
                            callStarted(false);
                        } else {
                            checkCount++;
                        }
                    } catch (Exception e) {
                        cancelAPIs();
                        callStarted(false);
                    }
                }
            });
        }
    }

    private static void execAPIs() {
        try {
            // Features start only when Init left a token. Without one, nothing starts and a
            // non-empty sAPIs times out; a feature is removed only on SUCCESS, so a FAILURE also
            // ends in a timeout.
            if (!TextUtils.isEmpty(Preference.getToken(sContext))) {
                if (sAPIs.contains(API.PUSH)) {
                    Push_2.start(new OnInitListener() {
                        public void onStarted(Status status) {
                            if (status == Status.SUCCESS) {
                                sAPIs.remove(API.PUSH);
                            }
                        }
                    });
                }
                if (sAPIs.contains(API.DATA_STORE)) {
                    DataStore_2.start(new OnInitListener() {
                        public void onStarted(Status status) {
                            if (status == Status.SUCCESS) {
                                sAPIs.remove(API.DATA_STORE);
                            }
                        }
                    });
                }
                if (sAPIs.contains(API.ITEM_STORE)) {
                    ItemStore_2.start(new OnInitListener() {
                        public void onStarted(Status status) {
                            if (status == Status.SUCCESS) {
                                sAPIs.remove(API.ITEM_STORE);
                            }
                        }
                    });
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Returns an empty string once finish has cleared the context, instead of reading Preference.
     */
    static String getToken() {
        return sContext == null ? "" : Preference.getToken(sContext);
    }

    private static void callStarted(boolean isStarted) {
        // Sends a single result to the listener that matches _INIT_TYPE, and that listener must be
        // set.
        switch (_INIT_TYPE) {
            case NORMAL:
                onStartedListener.onStarted(isStarted);
                break;
            case RESTORE:
                onRecoverListener.onRestored(isStarted);
                break;
            case RESET:
                onRecoverListener.onReset(isStarted);
                break;
        }

    }

    /**
     * アプリ初期化完了後呼ばれるコールバックインターフェースです。
     *
     */
    public interface OnStartedListener {
        /**
         * 初期化が完了すると呼ばれるメソッドです。
         * @param isStarted 初期化が成功すればtrue、失敗すればfalseを通知します。
         */
        void onStarted(boolean isStarted);
    }

    /**
     * アイテムストア画面操作が完了したタイミングで呼ばれるコールバックインターフェースです。
     *
     */
    public interface OnItemStoreViewListener {

        /**
         * アイテムストア画面のコンテンツを閉じたことを通知します。
         */
        void onClosedView();
    }

    /**
     * 復元機能の復元キー生成機能/復元キー復元入力フォームを閉じたときに呼ばれるコールバックインターフェースです。
     */
    public interface OnRecoverViewListener {

        /**
         * 復元機能の復元キー復元入力フォームのコンテンツを閉じたことを通知します。
         */
        void onClosedRestoreView();

        /**
         * 復元機能の復元キー生成機能フォームのコンテンツを閉じたことを通知します。
         */
        void onClosedGenerateView();
    }

    /**
     * 復元機能の完了イベントを通知する為のコールバックインターフェースです。
     */
    public interface OnRecoverListener {

        /**
         * 復元後の初期化の完了を通知します。
         * @param isSuccess 初期化が成功した場合、trueを渡します。
         */
        void onRestored(boolean isSuccess);

        /**
         * リセット後の初期化の完了を通知します。
         * @param isSuccess 初期化が成功した場合、trueを渡します。
         */
        void onReset(boolean isSuccess);
    }

    /**
     * Internal callback that Init and each feature's start use to report a Status.
     */
    static interface OnInitListener {
        void onStarted(Status status);
    }
}
