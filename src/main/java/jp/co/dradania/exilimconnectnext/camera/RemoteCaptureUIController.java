/*
 * Keeps the remote_capture table in step with the state of each capture-screen control by writing
 * through the content resolver to RemoteCaptureProvider. UIType gives each control a fixed integer
 * code, which is stored in the type column and decoded with fromInt. prepareRecords must run
 * before the update methods. It empties the table and inserts one hidden, disabled row for each
 * code other than NONE, and each update method then rewrites columns of the rows whose type
 * matches.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureProvider.RemoteCaptureProviderColumns;

/**
 * RemoteCaptureコンテンツの操作を行う。.
 */
public class RemoteCaptureUIController {

	/** ログデバッグ用 */
	private static final String TAG = RemoteCaptureUIController.class.getSimpleName();

	/**
	 * UIの種類
	 */
	public enum UIType {
		/** 不明 */
		NONE(0),
		/** セルフタイマー */
		SELFTIMER(1),
		/** フラッシュ */
		FLASH(2),
		/** 撮影モード */
		REC_MODE(3),
		/** 画角 */
		WIDE_MODE(4),
		/** インターバル */
		INTERVAL_MODE(5),
		/** ズームバー */
		ZOOM(6),
		/** 過去 */
		PAST(7),
		/** 最近 */
		RECENT(8),
		/** シャッターボタン */
		SHUTTER(9),
		/** 静止画動画モード */
		STILL_MOVIE_MODE(10),
		/** メッセージ表示 */
		WAIT_MESSAGE(11),
		/** カウントダウン */
		COUNTDOWN(12),
		/** モーションシャッター */
		MOTION_SHUTTER(13),
		/** 電池残量 */
		BATTERY_LEVEL(14),
		/** 撮影可能枚数 */
		POSSIBLE_SHOTS(15),
		/** 撮影可能時間 */
		POSSIBLE_REC_TIME(16),
		/** ラインガイド */
		LINE_GUIDE(17),
		/** ヒューマンフォームガイド */
		HUMAN_FORM_GUIDE(18),
		/** スルー画 */
		THROUGH(19),
		/** スルー画枠 */
		THROUGH_MASK(20),
		/** ロングレッグス */
		LONG_LEGS(21),
		/** ホームアップ */
		HOME_AS_UP(100),
		/** 設定 */
		SETTING(101),
		/** 全画面表示 */
		FULL_SCREEN(102),
		/** Look In */
		LOOKIN(103),
		/** 構図分析/アルバム */
		ANALYZER_OR_ALBUM(104),
		/** ワンショット */
		ONE_SHOT(105),
		/** リアルタイム */
		REAL_TIME(106),
		/** キャリブレーション */
		CALIBRATION(107),;

		private final int mValue;

		private UIType(int value) {
			mValue = value;
		}

		public int intValue() {
			return mValue;
		}

		/**
		 * Linear search over the constants in declaration order; an unknown code, e.g. 50, falls
		 * back to NONE.
		 */
		public static UIType fromInt(int value) {
			UIType[] values = values();
			for (UIType item : values) {
				if (value == item.mValue) {
					return item;
				}
			}
			return NONE;
		}
	}

	/** テーブルアクセス用Uriの定義 */
	private static final Uri CONTENT_URI =
			RemoteCaptureProviderColumns.CONTENT_URI;

	/** コンテクスト */
	private Context mContext;

	/**
	 * コンストラクタ.
	 * @param context
	 */
	public RemoteCaptureUIController(Context context) {
		mContext = context;
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * テーブルから全件削除.
	 * @param context
	 */
	public static void removeAll(Context context) {
		// Uses the table URI with a null selection, so RemoteCaptureProvider.delete removes every
		// row.
		context.getContentResolver().delete(
				CONTENT_URI,
				null,
				null);
	}

	/**
	 * テーブルの整理
	 */
	public void prepareRecords() {
		// すべて削除
		removeAll(getContext());
		// 初期状態では全件無効にしておく
		UIType[] values = UIType.values();
		// Inserts rows in declaration order, skipping NONE, so each code from SELFTIMER(1) to
		// CALIBRATION(107) gets one row with VALUE null and INT_VALUE 0.
		for (UIType item : values) {
			if (item != UIType.NONE) {
				insertRecord(item, false, false, null, 0);
			}
		}
	}

	/**
	 * Clears only the enabled flag on each non-NONE row, leaving visibility and values as they
	 * are.
	 */
	public void disableAllItems() {
		UIType[] values = UIType.values();
		for (UIType item : values) {
			if (item != UIType.NONE) {
				updateEnabled(item, false);
			}
		}
	}

	/**
	 * Shorthand that leaves VALUE unchanged, because the longer overload skips VALUE when the
	 * string is null.
	 */
	public void update(UIType type, boolean isVisible, boolean isEnabled, int value) {
		update(type, isVisible, isEnabled, null, value);
	}

	public void update(UIType type,
			boolean isVisible, boolean isEnabled, String stringValue, int intValue) {
		ContentValues values = new ContentValues();
		// Boolean values are bound as 1 or 0 in the INTEGER columns.
		values.put(RemoteCaptureProviderColumns.VISIBILITY, Boolean.valueOf(isVisible));
		values.put(RemoteCaptureProviderColumns.ENABLED, Boolean.valueOf(isEnabled));
		values.put(RemoteCaptureProviderColumns.INT_VALUE, Integer.valueOf(intValue));
		// A null string leaves the stored VALUE untouched instead of clearing it.
		if (stringValue != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, stringValue);
		}
		updateRecord(type, values);
	}

	/**
	 * 文字列value値を更新する場合のメソッド.
	 * @param type
	 * @param value
	 */
	public void updateStringValue(UIType type, String value) {
		ContentValues values = new ContentValues();
		// Unlike update, a null here is put into the values and sets VALUE to null.
		values.put(RemoteCaptureProviderColumns.VALUE, value);
		updateRecord(type, values);
	}

	/**
	 * 可視及び使用可能フラグ更新処理.
	 * @param type
	 * @param isVisible
	 * @param isEnabled
	 */
	public void updateVisibilityAndEnabled(UIType type, boolean isVisible, boolean isEnabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, Boolean.valueOf(isVisible));
		values.put(RemoteCaptureProviderColumns.ENABLED, Boolean.valueOf(isEnabled));
		updateRecord(type, values);
	}

	/**
	 * 可視フラグ更新処理.
	 * @param type
	 * @param isVisible
	 */
	public void updateVisibility(UIType type, boolean isVisible) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, Boolean.valueOf(isVisible));
		updateRecord(type, values);
	}

	/**
	 * UI使用可能フラグ更新処理.
	 * @param type
	 * @param isEnabled
	 */
	public void updateEnabled(UIType type, boolean isEnabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.ENABLED, Boolean.valueOf(isEnabled));
		updateRecord(type, values);
	}

	/**
	 * 行の追加.
	 * @param type
	 * @param isVisible
	 * @param isEnabled
	 * @param stringValue
	 * @param intValue
	 */
	private void insertRecord(UIType type, boolean isVisible, boolean isEnabled,
			String stringValue, int intValue) {
		ContentValues values = new ContentValues();
		// Stores the numeric code from intValue, not the enum name, matching what updateRecord and
		// fromInt expect.
		values.put(RemoteCaptureProviderColumns.TYPE, Integer.valueOf(type.intValue()));
		values.put(RemoteCaptureProviderColumns.VISIBILITY, Boolean.valueOf(isVisible));
		values.put(RemoteCaptureProviderColumns.ENABLED, Boolean.valueOf(isEnabled));
		if (stringValue != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, stringValue);
		}
		values.put(RemoteCaptureProviderColumns.INT_VALUE, Integer.valueOf(intValue));
		// CONTENT_URI is the table URI, the only one RemoteCaptureProvider.insert accepts.
		getContext().getContentResolver().insert(CONTENT_URI, values);
	}

	/**
	 * 行の更新.
	 * @param type
	 * @param values
	 */
	private void updateRecord(UIType type, ContentValues values) {
		// Selects rows by type code, e.g. FLASH becomes "type=?" with argument "2"; if
		// prepareRecords has not inserted that row, nothing changes and the returned count of 0 is
		// ignored here.
		String whereClause = RemoteCaptureProviderColumns.TYPE + "=?";
		String[] args = { String.valueOf(type.intValue()) };
		getContext().getContentResolver().update(CONTENT_URI,
				values, whereClause, args);
	}
}
