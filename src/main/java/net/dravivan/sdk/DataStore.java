package net.dravivan.sdk;

import android.content.Context;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data store: rows are saved locally with state 0, sent to the server and marked 1. On start the
 * user's data comes from the server, and for each key the higher ver wins.
 */
final class DataStore {

	static AppC.Status sStatus = AppC.Status.NONE;

	void init(final Context context, final AppC.OnInitListener onInitListener) {
		sStatus = AppC.Status.LOADING;
		Utils.connThread(new Runnable() {
			public void run() {
				try {
					DB db = new DB(context);
					JSONArray datas = Http.get(Const.API_DATAS_GETS).getJSONArray("datas");
					for (int i = 0; i < datas.length(); i++) {
						JSONObject json = datas.getJSONObject(i);
						Data data = new Data(json.getString("key"), json.getString("value"), json.getInt("ver"), 1);
						Data local = db.findDataByKey(data.key);
						if (local == null) {
							db.createData(data);
						} else if (data.ver > local.ver) {
							db.storeData(data);
						}
					}
					sStatus = AppC.Status.SUCCESS;
				} catch (Exception e) {
					sStatus = AppC.Status.FAILURE;
				}
				onInitListener.onStarted(sStatus);
			}
		});
	}

	/**
	 * Sends the rows not yet sent and marks them sent. Runs on the caller's thread.
	 */
	void sendDatas(Context context) {
		DB db = new DB(context);
		ArrayList<Data> datas = db.getDatasByNotSync();
		if (datas.isEmpty()) {
			return;
		}
		try {
			JSONArray jsons = new JSONArray();
			for (Data data : datas) {
				JSONObject json = new JSONObject();
				json.put("key", data.key);
				json.put("value", data.value);
				json.put("ver", data.ver);
				jsons.put(json);
			}
			JSONObject req = new JSONObject();
			req.put("datas", jsons);
			Http.put(Const.API_DATAS_PUTS, req);
			for (Data data : datas) {
				db.storeDataByState(data.key, "1");
			}
		} catch (Exception ignore) {
		}
	}

	Data getData(Context context, String key) {
		return new DB(context).findDataByKey(key);
	}

	void setData(Context context, String key, String value) {
		DB db = new DB(context);
		Data data = db.findDataByKey(key);
		if (data == null) {
			db.createData(new Data(key, value, 1, 0));
		} else {
			db.storeData(new Data(key, value, data.ver + 1, 0));
		}
	}

	void removeDatas(Context context) {
		new DB(context).removeDatas();
	}
}
