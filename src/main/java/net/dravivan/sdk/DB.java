/*
 * Keeps the SDK's local SQLite store in five tables: item categories, purchasable items, item info
 * records, active items and key/value data. Each table is reached through create, store, remove
 * and find methods. Every data method takes the class-wide static lock, gets the database from the
 * helper, runs one insert, update, delete or query, and then closes the cursor and the database
 * before the lock is released. Writes run inside a transaction that commits only when the
 * statement returns without throwing. Any exception is caught and dropped, so writers report
 * nothing and readers return an empty list, null or false.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
 * The framework calls onCreate when the file is new and onUpgrade when the stored version is lower
 * than _DB_VERSION. Each data method closes the database when it finishes, and the next call to
 * getWritableDatabase or getReadableDatabase opens it again.
 */
final class DB extends SQLiteOpenHelper {

	/**
	 * 定数
	 */
	private static final Object _LOCK = new Object();
	/**
	 * Table names used by every query below, plus the schema strings built from them.
	 */
	private static final String _ITEM_CATEGORY = "appc_item_category";
	private static final String _ITEM_PURCHASE = "appc_item_purchase";
	/**
	 * The item info table is stored as appc_purchase_item. getItemInfoLatestStoreTime writes this
	 * name literally in raw SQL, so renaming the table means changing both places.
	 */
	private static final String _ITEM_INFO = "appc_purchase_item";
	private static final String _ACTIVE_ITEM = "appc_active_item";
	private static final String _DATA = "appc_data";
	/**
	 * Raising _DB_VERSION above the version recorded in an existing file makes the helper call
	 * onUpgrade the next time the file is opened.
	 */
	private static final String _DB_NAME = "appc.db";
	private static final int _DB_VERSION = 7;
	/**
	 * Category table keyed by a text id. The key column receives ItemCategory.categoryKey, which
	 * findItemCategoryByKey searches on.
	 */
	private static final String CREATE_TABLE_ITEM_CATEGORY = "CREATE TABLE IF NOT EXISTS  " + _ITEM_CATEGORY + "( " + "id TEXT PRIMARY KEY, " + "key TEXT NOT NULL DEFAULT '', " + "name TEXT NOT NULL DEFAULT '', " + "cnt INTEGER NOT NULL DEFAULT '', " + "store_time LONG NOT NULL DEFAULT '');";
	/**
	 * Purchasable item table keyed by a text id. Its key column holds the owning category's key,
	 * which links each row to a row of the category table. Prices are kept as text.
	 */
	private static final String CREATE_TABLE_ITEM_PURCHASE = "CREATE TABLE IF NOT EXISTS  " + _ITEM_PURCHASE + "( " + "id TEXT PRIMARY KEY, " + "key TEXT NOT NULL DEFAULT '', " + "product_id TEXT NOT NULL DEFAULT '', " + "product_type TEXT NOT NULL DEFAULT '', " + "cnt INTEGER NOT NULL DEFAULT '', " + "name TEXT NOT NULL DEFAULT '', " + "price TEXT NOT NULL DEFAULT '', " + "real_price TEXT NOT NULL DEFAULT '', " + "currency_code TEXT NOT NULL DEFAULT '');";
	/**
	 * Item info table. store_time is declared TEXT, so SQLite orders and compares it as a string.
	 * Unlike the other tables, only key is NOT NULL here, so name, cnt, store_time and send_status
	 * accept NULL.
	 */
	private static final String CREATE_TABLE_PURCHASE_ITEM = "CREATE TABLE IF NOT EXISTS  " + _ITEM_INFO + "( " + "id TEXT PRIMARY KEY, " + "key TEXT NOT NULL DEFAULT '', " + "name TEXT DEFAULT '', " + "cnt INTEGER DEFAULT 0, " + "store_time TEXT DEFAULT '', " + "send_status TEXT DEFAULT '');";
	/**
	 * Active item table. SQLite assigns the integer id itself: createActiveItem never sets it and
	 * the readers never return it. Nothing makes the (key, item_id) pair unique.
	 */
	private static final String CREATE_TABLE_ACTIVE_ITEM = "CREATE TABLE IF NOT EXISTS  " + _ACTIVE_ITEM + "( " + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "key TEXT NOT NULL DEFAULT '', " + "item_id TEXT NOT NULL DEFAULT '');";
	/**
	 * Key/value table with key as primary key, so it holds at most one row per key. state defaults
	 * to '1', while getDatasByNotSync selects only rows whose state is 0.
	 */
	private static final String CREATE_TABLE_DATA = "CREATE TABLE IF NOT EXISTS  " + _DATA + "( " + "key  TEXT PRIMARY KEY, " + "value TEXT NOT NULL DEFAULT '', " + "ver INTEGER NOT NULL DEFAULT 0, " + "state TEXT NOT NULL DEFAULT '1');";

	/**
	 * コンストラクタ
	 * @param context
	 */
	public DB(Context context) {
		// A null cursor factory makes queries return the framework's default cursors.
		super(context, _DB_NAME, null, _DB_VERSION);
	}

	/**
	 * テーブルを作成します
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All five tables are created in one transaction. If any statement throws, the remaining
		// ones are skipped and setTransactionSuccessful is never reached. endTransaction then
		// rolls back the whole block, and the exception is dropped.
		try {
			db.beginTransaction();
			db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
			db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
			db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
			db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
			db.execSQL(CREATE_TABLE_DATA);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * テーブル更新します
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With _DB_VERSION at 7, an upgrade always starts from a version below 7, so the inner
		// check holds. For example, old 6 and new 7 pass both tests. Only the data table is
		// created; the other four tables are left as they are. IF NOT EXISTS turns the statement
		// into a no-op when the table is already there.
		if (oldVersion < newVersion) {
			if (oldVersion <= 7) {
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_DATA);
					db.setTransactionSuccessful();
				} catch (Exception ex) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	// data
	/**
	 * データを新規
	 * @param data
	 */
	public void createData(Data data) {
		// _LOCK is static, so it is shared by every DB instance. The helper keeps one cached
		// connection and each method closes it at the end. Without the lock, one thread could
		// close the connection while another thread is still using it.
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", data.key);
				values.put("value", data.value);
				values.put("ver", data.ver);
				values.put("state", data.state);
				// SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing.
				// Calling createData with a key that already exists therefore leaves the old row
				// unchanged, and storeData must be used to change it.
				db.insert(_DATA, null, values);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
				// back. The close that follows means the next call reopens the database.
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Overwrites value, ver and state of the row whose key matches, using update only. If no row
	 * matches, nothing is written and no row is added, so createData must run first.
	 * String.valueOf turns a null key into the text "null", which matches only a row stored with
	 * that literal key.
	 */
	public void storeData(Data data) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", data.key);
				values.put("value", data.value);
				values.put("ver", data.ver);
				values.put("state", data.state);
				String where = "key = ?";
				db.update(_DATA, values, where, new String[] { String.valueOf(data.key) });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Changes only the state column of the matching row and keeps value and ver. A key with no row
	 * changes nothing.
	 */
	public void storeDataByState(String key, String state) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("state", state);
				String where = "key = ?";
				db.update(_DATA, values, where, new String[] { key });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Deletes every row of the data table in one statement. The other four tables keep their rows.
	 */
	public void removeDatas() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_DATA, null, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns every data row in the order SQLite yields it, since no ORDER BY is given. Each row
	 * becomes a Data built from key, value, ver and state.
	 */
	public ArrayList<Data> getDatas() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<Data> datas = new ArrayList<Data>();
			try {
				cur = db.query(_DATA, new String[] { "key", "value", "ver", "state" }, null, null, null, null, null);
				// moveToFirst places the cursor on row 0, and the loop reads getCount rows,
				// advancing after each one. With 3 rows, rows 0, 1 and 2 are read, and the last
				// moveToNext steps past the end just as the loop stops. state is read with getInt,
				// so stored text '0' comes back as 0.
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						datas.add(new Data(cur.getString(0), cur.getString(1), cur.getInt(2), cur.getInt(3)));
						cur.moveToNext();
					}
				} else {
					datas = new ArrayList<Data>();
				}
			} catch (Exception ex) {
				// If reading throws partway through, the rows collected so far are discarded and
				// an empty list is returned. A caller cannot tell a failure from an empty table.
				datas = new ArrayList<Data>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return datas;
		}
	}

	/**
	 * Collects only the key column of every data row, read the same way as getDatas. The list is
	 * empty when the table is empty or the query fails.
	 */
	public ArrayList<String> getDataKeys() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<String> datas = new ArrayList<String>();
			try {
				cur = db.query(_DATA, new String[] { "key" }, null, null, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						datas.add(cur.getString(0));
						cur.moveToNext();
					}
				} else {
					datas = new ArrayList<String>();
				}
			} catch (Exception ex) {
				datas = new ArrayList<String>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return datas;
		}
	}

	/**
	 * Selects only rows whose state equals 0. Rows left at the column default '1', or stored with
	 * any other state, are not returned.
	 */
	public ArrayList<Data> getDatasByNotSync() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<Data> datas = new ArrayList<Data>();
			try {
				String where = "state = ?";
				// The argument is bound as the text "0". The state column has TEXT affinity, so an
				// integer 0 written by createData or storeData is stored as '0' and matches.
				cur = db.query(_DATA, new String[] { "key", "value", "ver", "state" }, where, new String[] { String.valueOf(0) }, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						datas.add(new Data(cur.getString(0), cur.getString(1), cur.getInt(2), cur.getInt(3)));
						cur.moveToNext();
					}
				} else {
					datas = new ArrayList<Data>();
				}
			} catch (Exception ex) {
				datas = new ArrayList<Data>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return datas;
		}
	}

	/**
	 * Since key is the primary key, at most one row can match. The method returns null both when
	 * no row has the key and when the query throws.
	 */
	public Data findDataByKey(String key) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ?";
			Cursor cur = null;
			Data data = null;
			try {
				cur = db.query(_DATA, new String[] { "key", "value", "ver", "state" }, where, new String[] { key }, null, null, null);
				if (cur.moveToFirst()) {
					data = new Data(cur.getString(0), cur.getString(1), cur.getInt(2), cur.getInt(3));
				}
			} catch (Exception ex) {
				data = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return data;
		}
	}

	/**
	 * アイテム情報を新規
	 * @param purchaseItem
	 */
	public void createItemInfo(ItemInfo purchaseItem) {
		// Inserts an item info row keyed by id. A duplicate id makes insert return -1 and the
		// existing row stays as it was.
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", purchaseItem.id);
				values.put("key", purchaseItem.key);
				values.put("name", purchaseItem.name);
				values.put("cnt", purchaseItem.count);
				values.put("store_time", purchaseItem.storeTime);
				values.put("send_status", purchaseItem.sendStatus);
				db.insert(_ITEM_INFO, null, values);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Finds the row by id and overwrites every column with the object's fields, key included. An
	 * id with no row changes nothing.
	 */
	public void storeItemInfo(ItemInfo purchaseItem) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", purchaseItem.id);
				values.put("key", purchaseItem.key);
				values.put("name", purchaseItem.name);
				values.put("cnt", purchaseItem.count);
				values.put("store_time", purchaseItem.storeTime);
				values.put("send_status", purchaseItem.sendStatus);
				String where = "id = ?";
				db.update(_ITEM_INFO, values, where, new String[] { String.valueOf(purchaseItem.id) });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Changes only send_status of the row with this id; all other columns keep their values.
	 */
	public void storeItemInfoBySendStatus(String id, String sendStatus) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("send_status", sendStatus);
				String where = "id = ?";
				db.update(_ITEM_INFO, values, where, new String[] { id });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The int id is bound as decimal text, so 42 becomes "42", which matches the TEXT id '42'.
	 * removeItemInfoById does the same delete with an id that is already a string.
	 */
	public void removeItemInfo(int id) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				String where = "id = ?";
				db.delete(_ITEM_INFO, where, new String[] { String.valueOf(id) });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Deletes every item info row and leaves the other tables untouched.
	 */
	public void removeItemInfos() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ITEM_INFO, null, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Deletes the row whose id equals the given string exactly. An id with no row deletes nothing.
	 */
	public void removeItemInfoById(String id) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				String where = "id = ?";
				db.delete(_ITEM_INFO, where, new String[] { id });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * key is not unique in this table, so the result is true when at least one row carries it. A
	 * query that throws also yields false.
	 */
	public boolean isItemInfoByKey(String key) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ?";
			Cursor cur = null;
			boolean flg = false;
			try {
				cur = db.query(_ITEM_INFO, new String[] { "id" }, where, new String[] { key }, null, null, null);
				if (cur.moveToFirst()) {
					flg = true;
				}
			} catch (Exception ex) {
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return flg;
		}
	}

	public String getItemInfoLatestStoreTime() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			String latestStoreTime = null;
			// MAX over a TEXT column compares strings, so between "100" and "99" it returns "99".
			// On an empty table the query still yields one row holding NULL, so moveToFirst
			// succeeds and getString returns null. A failure also returns null.
			String sql = "SELECT MAX(store_time) FROM appc_purchase_item";
			try {
				cur = db.rawQuery(sql, null);
				if (cur.moveToFirst()) {
					latestStoreTime = cur.getString(0);
				}
			} catch (Exception ex) {
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return latestStoreTime;
		}
	}

	/**
	 * Reads all item info rows, mapping the six selected columns positionally into the ItemInfo
	 * constructor. A failure partway through returns an empty list.
	 */
	public ArrayList<ItemInfo> findItemInfoAll() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<ItemInfo> purchaseItems = new ArrayList<ItemInfo>();
			try {
				cur = db.query(_ITEM_INFO, new String[] { "id", "key", "name", "cnt", "store_time", "send_status" }, null, null, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						purchaseItems.add(new ItemInfo(cur.getString(0), cur.getString(1), cur.getString(2), cur.getInt(3), cur.getString(4), cur.getString(5)));
						cur.moveToNext();
					}
				} else {
					purchaseItems = new ArrayList<ItemInfo>();
				}
			} catch (Exception ex) {
				purchaseItems = new ArrayList<ItemInfo>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return purchaseItems;
		}
	}

	/**
	 * Returns rows whose send_status equals the argument exactly, compared as text. This pairs
	 * with storeItemInfoBySendStatus, which sets that column per id.
	 */
	public ArrayList<ItemInfo> findItemInfosBySendStatus(String sendStatus) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
			try {
				String where = "send_status = ?";
				cur = db.query(_ITEM_INFO, new String[] { "id", "key", "name", "cnt", "store_time", "send_status" }, where, new String[] { sendStatus }, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						itemInfos.add(new ItemInfo(cur.getString(0), cur.getString(1), cur.getString(2), cur.getInt(3), cur.getString(4), cur.getString(5)));
						cur.moveToNext();
					}
				} else {
					itemInfos = new ArrayList<ItemInfo>();
				}
			} catch (Exception ex) {
				itemInfos = new ArrayList<ItemInfo>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return itemInfos;
		}
	}

	/**
	 * Several rows can share a key, and with no ORDER BY the row returned is whichever SQLite
	 * yields first. The result is null when nothing matches or the query throws.
	 */
	public ItemInfo findItemInfoByKey(String key) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ?";
			Cursor cur = null;
			ItemInfo entPurchaseItem = null;
			try {
				cur = db.query(_ITEM_INFO, new String[] { "id", "key", "name", "cnt", "store_time", "send_status" }, where, new String[] { key }, null, null, null);
				if (cur.moveToFirst()) {
					entPurchaseItem = new ItemInfo(cur.getString(0), cur.getString(1), cur.getString(2), cur.getInt(3), cur.getString(4), cur.getString(5));
				}
			} catch (Exception ex) {
				entPurchaseItem = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return entPurchaseItem;
		}
	}

	/**
	 * アイテムカテゴリを新規
	 * @param itemCategory
	 */
	public void createItemCategory(ItemCategory itemCategory) {
		// categoryKey goes into the key column and currentCount into cnt. An id that already
		// exists makes insert return -1 and the old row stays.
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				db.insert(_ITEM_CATEGORY, null, values);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Matches on id and rewrites key, name, cnt and store_time. An id with no row changes nothing.
	 */
	public void storeItemCategory(ItemCategory itemCategory) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				String where = "id = ?";
				db.update(_ITEM_CATEGORY, values, where, new String[] { String.valueOf(itemCategory.id) });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Deletes every category row. The purchase rows that pointed to those categories through their
	 * key column are kept.
	 */
	public void removeItemCategories() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ITEM_CATEGORY, null, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns the first row with this key, or null if none matches or the query throws.
	 */
	public ItemCategory findItemCategoryByKey(String key) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ?";
			Cursor cur = null;
			ItemCategory itemCategory = null;
			try {
				cur = db.query(_ITEM_CATEGORY, new String[] { "id", "key", "name", "cnt", "store_time" }, where, new String[] { key }, null, null, null);
				if (cur.moveToFirst()) {
					// The category is built with an empty purchase list. Purchase rows store the
					// category key in their key column, so findItemPurchaseByKey called with the
					// same key returns that category's items.
					itemCategory = new ItemCategory(cur.getString(0), cur.getString(1), cur.getString(2), new ArrayList<ItemPurchase>(), cur.getInt(3), cur.getString(4));
				}
			} catch (Exception ex) {
				itemCategory = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return itemCategory;
		}
	}

	/**
	 * 購入アイテムを新規
	 * @param itemPurchase
	 */
	public void createItemPurchase(ItemPurchase itemPurchase) {
		// The key column receives categoryKey, which is what links the item to its category row.
		// An id that already exists makes insert return -1 and the old row stays.
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId); // productId
				values.put("product_type", itemPurchase.productType); // productType
				values.put("cnt", itemPurchase.itemCount); // product count
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price); // product price
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				db.insert(_ITEM_PURCHASE, null, values);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Matches on id and overwrites all nine columns, including the category key. An id with no row
	 * changes nothing.
	 */
	public void storeItemPurchase(ItemPurchase itemPurchase) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId); // productId
				values.put("product_type", itemPurchase.productType); // productType
				values.put("cnt", itemPurchase.itemCount); // product count
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price); // product price
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				String where = "id = ?";
				db.update(_ITEM_PURCHASE, values, where, new String[] { String.valueOf(itemPurchase.id) });
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Deletes every purchasable item row; category rows remain.
	 */
	public void removeItemPurchases() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ITEM_PURCHASE, null, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Reads all purchasable items, mapping the nine selected columns in order into the
	 * ItemPurchase constructor. cnt is read with getInt.
	 */
	public ArrayList<ItemPurchase> findItemPurchaseAll() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<ItemPurchase> purchaseItemList = new ArrayList<ItemPurchase>();
			try {
				cur = db.query(_ITEM_PURCHASE, new String[] { "id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code" }, null, null, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						purchaseItemList.add(new ItemPurchase(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getInt(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8)));
						cur.moveToNext();
					}
				} else {
					purchaseItemList = new ArrayList<ItemPurchase>();
				}
			} catch (Exception ex) {
				purchaseItemList = new ArrayList<ItemPurchase>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return purchaseItemList;
		}
	}

	/**
	 * Returns every item whose key column equals the given category key, which can be several
	 * rows, in no set order.
	 */
	public ArrayList<ItemPurchase> findItemPurchaseByKey(String key) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ?";
			Cursor cur = null;
			ArrayList<ItemPurchase> purchaseItemList = new ArrayList<ItemPurchase>();
			try {
				cur = db.query(_ITEM_PURCHASE, new String[] { "id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code" }, where, new String[] { key }, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						purchaseItemList.add(new ItemPurchase(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getInt(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8)));
						cur.moveToNext();
					}
				} else {
					purchaseItemList = new ArrayList<ItemPurchase>();
				}
			} catch (Exception ex) {
				purchaseItemList = new ArrayList<ItemPurchase>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return purchaseItemList;
		}
	}

	/**
	 * product_id carries no unique constraint, so if several rows share it, the first row SQLite
	 * yields is returned. The result is null when nothing matches or the query throws.
	 */
	public ItemPurchase findItemPurchaseByProductId(String productId) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "product_id = ?";
			Cursor cur = null;
			ItemPurchase itemPurchase = null;
			try {
				cur = db.query(_ITEM_PURCHASE, new String[] { "id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code" }, where, new String[] { productId }, null, null, null);
				if (cur.moveToFirst()) {
					itemPurchase = new ItemPurchase(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getInt(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8));
				}
			} catch (Exception ex) {
				itemPurchase = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return itemPurchase;
		}
	}

	/**
	 * Looks up by the primary key id, so at most one row matches. The result is null when no row
	 * has that id.
	 */
	public ItemPurchase loadItemPurchase(String id) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "id = ?";
			Cursor cur = null;
			ItemPurchase itemPurchase = null;
			try {
				cur = db.query(_ITEM_PURCHASE, new String[] { "id", "key", "product_id", "product_type", "cnt", "name", "price", "real_price", "currency_code" }, where, new String[] { id }, null, null, null);
				if (cur.moveToFirst()) {
					itemPurchase = new ItemPurchase(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getInt(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8));
				}
			} catch (Exception ex) {
				itemPurchase = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return itemPurchase;
		}
	}

	/**
	 * アクティブアイテムを新規
	 * @param activeItem
	 */
	public void createActiveItem(ItemActive activeItem) {
		// No check is made for an existing (key, item_id) pair, so each call adds a new row with a
		// fresh id. Repeated calls with the same pair leave duplicate rows.
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", activeItem.key);
				values.put("item_id", activeItem.itemId);
				db.insert(_ACTIVE_ITEM, null, values);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Both key and item_id must match. A non-null result only shows that the pair was stored at
	 * least once, and the returned object carries no row id.
	 */
	public ItemActive findActiveItemsByKey_Id(String key, String itemId) {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = "key = ? AND item_id = ? ";
			Cursor cur = null;
			ItemActive entActiveItem = null;
			try {
				cur = db.query(_ACTIVE_ITEM, new String[] { "key", "item_id" }, where, new String[] { key, itemId }, null, null, null);
				if (cur.moveToFirst()) {
					entActiveItem = new ItemActive(cur.getString(0), cur.getString(1));
				}
			} catch (Exception ex) {
				entActiveItem = null;
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return entActiveItem;
		}
	}

	/**
	 * Deletes every active item row. The autoincrement counter is not reset by this delete, so
	 * later rows get higher ids.
	 */
	public void removeActiveItems() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ACTIVE_ITEM, null, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Reads key and item_id of every active item, duplicates included. The list is empty when the
	 * table is empty or the query fails.
	 */
	public ArrayList<ItemActive> findActiveItemsAll() {
		synchronized (_LOCK) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			ArrayList<ItemActive> activeItems = new ArrayList<ItemActive>();
			try {
				cur = db.query(_ACTIVE_ITEM, new String[] { "key", "item_id" }, null, null, null, null, null);
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					for (int i = 0; i < count; i++) {
						activeItems.add(new ItemActive(cur.getString(0), cur.getString(1)));
						cur.moveToNext();
					}
				} else {
					activeItems = new ArrayList<ItemActive>();
				}
			} catch (Exception ex) {
				activeItems = new ArrayList<ItemActive>();
			} finally {
				try {
					if (cur != null) cur.close();
				} catch (Exception ex) {
				}
				try {
					if (db != null) db.close();
				} catch (Exception ex) {
				}
			}
			return activeItems;
		}
	}
}
