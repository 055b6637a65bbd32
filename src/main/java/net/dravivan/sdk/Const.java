package net.dravivan.sdk;

/**
 * 定数定義
 * 
 */
public final class Const {

	/**
	 * Sent as "os" in the Init request.
	 */
	static final String PLATFORM = "android";
	public static final String SDK_VERSION = "2.0.0";

	// ========================= シンボル ========================= //

	static final String GCM_STATUS_REGIST = "1";
	/**
	 * Stored as a string and compared with equals in PUSH.isRegist.
	 */
	static final String GCM_STATUS_NOT_REGIST = "0";

	// ========================= URL ========================= //
	static final String WEB_ITEM_STORE = "https://web.sdk-vendor.example/webview/ip/builderv21/";
	/**
	 * Not final, so the URLs below are built from whatever value it holds when the class is
	 * initialized. Assigning it later does not change them. The system properties appc.api and
	 * appc.web, when set, take the place of the given addresses.
	 */
	static String _API = System.getProperty("appc.api", "https://api.sdk-vendor.example/sdk");
	static String _WEB = System.getProperty("appc.web", "https://contents.sdk-vendor.example");
	/** 初期化 */
	static final String API_INIT = _API + "/init/launch";
	/** アイテムストア機能アイテムリスト取得API */
	static final String API_ITEMS_INIT = _API + "/items";
	/** アイテムストア機能アイテムリスト同期API */
	static final String API_ITEMS_SYNC = _API + "/items/sync";
	/** アイテムストア機能アイテムログ送信API */
	static final String API_ITEMS_LOG = _API + "/items/log";
	/** プッシュ機能デバイストークン送信API */
	static final String API_PUSH_DEVICE = _API + "/push/device";
	/** データストア機能取得 */
	static final String API_DATAS_GETS = _API + "/datas";
	/** データストア機能登録（一括） */
	static final String API_DATAS_PUTS = _API + "/datas";

	/** 復元機能 復元コード生成WEB */
	static final String WEB_RECOVER_GENERATE = _WEB + "/page/sdk/recover/generate/index.html";
	/** 復元機能 復元コード復元化WEB */
	static final String WEB_RECOVER_RESTORE = _WEB + "/page/sdk/recover/restore/index.html";
	/** 復元機能 復元完了確認API */
	static final String API_RECOVER_IS_RESTORED = _API + "/recover/isRestored";

}
