/*
 * Keeps an in-memory set of paired peripheral records and mirrors changes to app preferences
 * through AppPreferences. load() must run first, because it creates the set that add, remove and
 * both list getters use. hasPairingMT, findWithAddress and clear still work when the set was never
 * loaded. Each add, and each remove that changes the set, writes the whole set back. clear() wipes
 * the stored copy directly.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * {@link PeripheralInfoForMT}のマネージャー。<br/>
 * ペアリング済みMTの情報を管理し、永続化する
 */
public class SavedPeripheralInfoManagerForMT {
	
	private static final String TAG = SavedPeripheralInfoManagerForMT.class.getSimpleName();
	
	
	/**
	 * MTのペリフェラルID
	 */
	public static final String MT_PERIPHERAL_ID = "CMT";
	
	/** コンテキスト */
	private Context mContext;
	
	/** 保存済みのMT情報 */
	private HashSet<PeripheralInfoForMT> mPeripheralInfos;
	
	
	public SavedPeripheralInfoManagerForMT(Context context) {
		mContext = context;
	}
	
	
	////////////////////////////////////////////////////////////////
	// コンテキスト参照
	////////////////////////////////////////////////////////////////
	
	/**
	 * コンテキスト
	 * @return コンテキスト
	 */
	private Context getContext() {
		return mContext;
	}
	
	
	////////////////////////////////////////////////////////////////
	// 永続化
	////////////////////////////////////////////////////////////////
	
	/** ロード */
	public void load() {
		Context c = getContext();
		List<PeripheralInfoForMT> infos = AppPreferences.getMTBleDeviceInfos(c);
		// A HashSet collapses entries that are equal under PeripheralInfoForMT's equals/hashCode.
		// Each call replaces any earlier set rather than merging into it.
		mPeripheralInfos = new HashSet<PeripheralInfoForMT>(infos);
		for (PeripheralInfoForMT pi : mPeripheralInfos) {
			Log.d(TAG, "Loaded "+pi);
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	// CRUD
	////////////////////////////////////////////////////////////////
	
	/**
	 * ペアリング済みのMTがあるかどうか
	 * @return 1台以上ある場合は<code>true</code>
	 */
	public boolean hasPairingMT() {
		if (mPeripheralInfos == null) {
			return false;
		}
		return !mPeripheralInfos.isEmpty();
	}
	
	/**
	 * BLE物理的アドレスのリスト
	 * @return アドレスのリスト
	 */
	public List<String> getAddressList() {
		// Depends on load() having created the set. Order follows HashSet iteration, not the
		// stored order; an unchanged set iterates the same way, so getDisplayNameList yields names
		// in matching positions.
		List<String> devices = new ArrayList<String>(mPeripheralInfos.size());
		for (PeripheralInfoForMT pi : mPeripheralInfos) {
			devices.add(pi.getDeviceAddress());
		}
		return devices;
	}
	
	/**
	 * 表示名のリスト
	 * @return 表示名のリスト
	 */
	public List<String> getDisplayNameList() {
		List<String> names = new ArrayList<String>(mPeripheralInfos.size());
		for (PeripheralInfoForMT pi : mPeripheralInfos) {
			names.add(pi.getDisplayName());
		}
		return names;
		
	}
	
	/**
	 * 物理的アドレスから、ペアリング済みMT情報を検索
	 * @param address 物理的アドレス
	 * @return ペアリング済みMT情報。見つからない場合は<code>null</code>
	 */
	public PeripheralInfoForMT findWithAddress(String address) {
		if (mPeripheralInfos != null) {
			for (PeripheralInfoForMT pi : mPeripheralInfos) {
				// Exact, case-sensitive String comparison. The first record whose address matches
				// is returned.
				if (pi.getDeviceAddress().equals(address)) {
					return pi;
				}
			}
		}
		return null;
	}
	
	/**
	 * 物理的アドレスから、ペアリング済みMT情報を削除。
	 * @param address 物理的アドレス
	 */
	public void removeWithAddress(String address) {
		PeripheralInfoForMT pi = findWithAddress(address);
		// When no record has the address, pi is null and remove() does nothing, so nothing is
		// saved.
		remove(pi);
	}

	
	/**
	 * ペアリング済みMT情報を追加
	 * @param pi ペアリング済みMT情報
	 */
	public void add(PeripheralInfoForMT pi) {
		if (pi != null) {
			Log.d(TAG, "Will add: "+pi);
			// save() runs even when an equal record was already present and the set did not
			// change.
			mPeripheralInfos.add(pi);
			save();
		}
	}
	
	/**
	 * ペアリング済みMT情報を削除
	 * @param pi ペアリング済みMT情報
	 */
	public void remove(PeripheralInfoForMT pi) {
		if (pi != null) {
			Log.d(TAG, "Will remove: "+pi);
			// Saves only when the set actually held the record.
			if (mPeripheralInfos.remove(pi)) {
				save();
			}
		}
	}
	
	/**
	 * MTのペアリング情報を、RAMと永続ストレージから両方とも削除
	 */
	public void clear() {
		Context c = getContext();
		// The stored copy is cleared even if load() never ran and the set is still null.
		AppPreferences.clearMTBleDeviceInfos(c);
		if (mPeripheralInfos != null) {
			mPeripheralInfos.clear();
		}
	}
	
	/** セーブ */
	private void save() {
		// The set is copied into a list because AppPreferences takes a List.
		List<PeripheralInfoForMT> infos = new ArrayList<PeripheralInfoForMT>(mPeripheralInfos.size());
		infos.addAll(mPeripheralInfos);
		Context c = getContext();
		AppPreferences.setMTBleDeviceInfos(infos, c);
	}

}
