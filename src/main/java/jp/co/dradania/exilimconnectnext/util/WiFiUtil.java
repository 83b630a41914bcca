/*
 * Manages saved Wi-Fi network configurations through WifiManager so the device can join a chosen
 * access point. connectAp finds the saved entry for an SSID or adds one built from a BSSID,
 * passphrase and security type. It then raises that entry's priority above every other, saves, and
 * enables it while disabling the rest before reassociating. updateAp follows the same
 * save-and-enable sequence after replacing only the passphrase. SSIDs and keys are stored and
 * compared in double-quoted form, so every lookup goes through convertToQuotedString.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiUtil
{
	/**
	 * セキュリティ機能 なし
	 */
	public static final int SECURITY_NONE = 0;
	/**
	 * セキュリティ機能 WEP
	 */
	public static final int SECURITY_WEP = 1;
	/**
	 * セキュリティ機能 WPA/WPA2
	 */
	public static final int SECURITY_WPA = 2;

	/**
	 * connectAp の結果: 0 は成功, それ以外は失敗した手順
	 */
	public static final int ERROR_NONE = 0;
	/**
	 * Each code names the step of connectAp that failed. ERROR_ADD_NETWORK is also returned when
	 * an existing entry is found but its networkId is -1.
	 */
	public static final int ERROR_ADD_NETWORK = 1;
	public static final int ERROR_UPDATE_NETWORK = 2;
	public static final int ERROR_ENABLE_NETWORK = 3;
	public static final int ERROR_SAVE_CONFIGURATION = 4;
	public static final int ERROR_FIND_CONFIGURATION = 5;

	static final String TAG = WiFiUtil.class.getSimpleName();

	/**
	 * Priority ceiling: when the next priority would reach this value, every saved network is
	 * renumbered from zero before use.
	 */
	private static final int MAX_PRIORITY = 999999;
	/**
	 * Every instance method reads and writes saved networks through this manager.
	 */
	private WifiManager mWifiManager;

	public WiFiUtil(@NonNull WifiManager inWifiManager)
	{
		mWifiManager = inWifiManager;
	}

	public static void waitWifiEnabled(@NonNull WifiManager inWifiManager)
	{
		// 無効なら有効化し、有効になるのを待つ
		boolean isWifiOn = false;
		// Blocks the calling thread until the state reads ENABLED, or until enabling is refused
		// or fails. Enabling is requested only once, and the loop polls at a short interval.
		while (inWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
		{
			if (!isWifiOn)
			{
				isWifiOn = true;
				if (!inWifiManager.setWifiEnabled(true))
				{
					Log.w(TAG, "Fail to WifiManager::setWifiEnabled(true)");
					return;
				}
			}
			// Stops waiting if the state turns unknown, so the loop cannot spin forever on a radio
			// that reports no state.
			if (inWifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN)
			{
				Log.w(TAG, "Wi-Fi state is unknown while waiting for enabled");
				return;
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so the caller can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Returns null on every failure path: no ConnectivityManager, no connected active network,
	 * Wi-Fi off or missing, or no connection info.
	 */
	public static String getConnectedSSID(ConnectivityManager inConnectivityManager, WifiManager inWifiManager)
	{
		String theSSID = null;
		if (inConnectivityManager == null)
		{
			Log.w(TAG, "[SSID] Cannot get ConnectivityManager");
		}
		else
		{
			NetworkInfo theNetworkInfo = inConnectivityManager.getActiveNetworkInfo();
			// Only checks that some active network is connected; the SSID itself is then read from
			// WifiManager.
			if ((theNetworkInfo != null) && theNetworkInfo.isConnected())
			{
				if ((inWifiManager != null) && inWifiManager.isWifiEnabled())
				{
					WifiInfo theWifiInfo = inWifiManager.getConnectionInfo();
					if (theWifiInfo == null)
					{
						Log.d(TAG, "[SSID] WifiInfo is invalid");
					}
					else
					{
						theSSID = theWifiInfo.getSSID();
						if (theSSID != null)
						{
							// Removes every double quote in the string, not just the outer pair,
							// so "\"Cam\"" becomes "Cam".
							theSSID = theSSID.replace("\"", ""); /** 前後に付与される場合がある為・・ */
						}
					}
				}
				else
				{
					Log.w(TAG, "[SSID] WifiManager is invalid");
				}
			}
			else
			{
				Log.d(TAG, "[SSID] NetworkInfo is invalid. info=" + theNetworkInfo);
			}
		}
		return theSSID;
	}

	/**
	 * Returns ERROR_NONE even if the final reassociate() fails; that failure is only logged.
	 */
	public int connectAp(String inBSSID, String inSSID, String inPassword, int inSecurity, Context inContext)
	{
		Log.v(TAG, "Enter connectAp(\"" + inSSID + "\")");
		int theError = ERROR_NONE;
		WifiConfiguration theWifiConfiguration = findWifiConfiguration(inSSID);
		if (theWifiConfiguration == null)
		{
			theWifiConfiguration = addWifiConfiguration(inBSSID, inSSID, inPassword, inSecurity);
		}
		else if (theWifiConfiguration.networkId != -1)
		{
			Log.v(TAG, "Did find configuration: " + theWifiConfiguration.SSID + ", priority=" + theWifiConfiguration.priority);
		}
		else
		{
			Log.w(TAG, "Did find configuration (but description is -1): " + theWifiConfiguration.SSID + ", priority="
					+ theWifiConfiguration.priority);
		}
		// Covers a found entry, a newly added entry, and the failure case where adding returned
		// null or left networkId at -1.
		if ((theWifiConfiguration != null) && (theWifiConfiguration.networkId != -1))
		{
			// getMaxPriority returns at least 0, so the new priority is at least 1.
			int theNewPriority = getMaxPriority() + 1;
			if (theNewPriority >= MAX_PRIORITY)
			{
				// Renumbering rewrites the saved entries, so the target entry is looked up again
				// instead of reusing the stale object.
				theNewPriority = shiftPriorityAndSave();
				theWifiConfiguration = findWifiConfiguration(inSSID);
			}
			theWifiConfiguration.priority = theNewPriority;
			// The network id returned here is used for the next enable, so that call acts on the
			// entry as the framework now holds it.
			int theNetworkDescription = mWifiManager.updateNetwork(theWifiConfiguration);
			if (theNetworkDescription != -1)
			{
				// Enables without disabling the others, so the entry is active before the
				// configuration is saved.
				if (mWifiManager.enableNetwork(theNetworkDescription, false))
				{
					if (mWifiManager.saveConfiguration())
					{
						// Looked up again after saving so the networkId passed to enableNetwork is
						// the one currently stored.
						theWifiConfiguration = findWifiConfiguration(inSSID);
						if (theWifiConfiguration != null)
						{
							// Re-enable all APs once the network state changes
							ReenableAllApsWhenNetworkStateChanged.schedule(inContext);
							// Passing true disables every other saved network, which is why
							// re-enabling is scheduled just before this call.
							if (mWifiManager.enableNetwork(theWifiConfiguration.networkId, true))
							{
								if (!mWifiManager.reassociate())
								{
									Log.e(TAG, "Fail to WifiManager::reassociate()");
								}
							}
							else
							{
								Log.e(TAG, "Fail to WifiManager::enableNetwork(true)");
								theError = ERROR_ENABLE_NETWORK;
							}
						}
						else
						{
							Log.e(TAG, "Fail to find configuration: \"" + inSSID
									+ "\" after enableNetwork,saveConfiguration.");
							theError = ERROR_FIND_CONFIGURATION;
						}
					}
					else
					{
						Log.e(TAG, "Fail to WifiManager::saveConfiguration()");
						theError = ERROR_SAVE_CONFIGURATION;
					}
				}
				else
				{
					Log.e(TAG, "Fail to WifiManager::enableNetwork(false)");
					theError = ERROR_ENABLE_NETWORK;
				}
			}
			else
			{
				Log.w(TAG, "Fail to WifiManager::updateNetwork() for set priority");
				theError = ERROR_UPDATE_NETWORK;
			}
		}
		else
		{
			theError = ERROR_ADD_NETWORK;
		}
		Log.v(TAG, "Exit connectAp(\"" + inSSID + "\") = " + theError);
		return theError;
	}

	/**
	 * APにアップデートをかける
	 *
	 * @param inSSID　SSID
	 * @param inPassword パスワード
	 * @param inContext コンテキスト
	 */
	public void updateAp(String inSSID, String inPassword, Context inContext)
	{
		// Only preSharedKey changes here; priority and other fields keep their saved values.
		// Failures are logged and nothing is returned to the caller.
		Log.v(TAG, "Enter updateAp(\"" + inSSID + "\")");
		WifiConfiguration theWifiConfiguration = findWifiConfiguration(inSSID);
		if (theWifiConfiguration != null)
		{
			if (theWifiConfiguration.networkId != -1)
			{
				// The passphrase is quoted the same way createWifiConfiguration does for WPA.
				theWifiConfiguration.preSharedKey = convertToQuotedString(inPassword);
				int theNetworkDescription = mWifiManager.updateNetwork(theWifiConfiguration);
				if (theNetworkDescription != -1)
				{
					if (mWifiManager.enableNetwork(theNetworkDescription, false))
					{
						if (mWifiManager.saveConfiguration())
						{
							theWifiConfiguration = findWifiConfiguration(inSSID);
							if (theWifiConfiguration != null)
							{
								// Re-enable all APs once the network state changes
								ReenableAllApsWhenNetworkStateChanged.schedule(inContext);
								if (mWifiManager.enableNetwork(theWifiConfiguration.networkId, true))
								{
									if (!mWifiManager.reassociate())
									{
										Log.e(TAG, "Fail to WifiManager::reassociate()");
									}
								}
								else
								{
									Log.e(TAG, "Fail to WifiManager::enableNetwork(true)");
								}
							}
							else
							{
								Log.e(TAG, "Fail to find configuration: \"" + inSSID
										+ "\" after enableNetwork,saveConfiguration.");
							}
						}
						else
						{
							Log.e(TAG, "Fail to WifiManager::saveConfiguration()");
						}
					}
					else
					{
						Log.e(TAG, "Fail to WifiManager::enableNetwork(false)");
					}
				}
				else
				{
					Log.w(TAG, "Fail to WifiManager::updateNetwork() for set preSharedKey");
				}
			}
			else
			{
				Log.w(TAG, "Did find configuration (but description is -1): " + theWifiConfiguration.SSID + ", priority="
						+ theWifiConfiguration.priority);
			}
		}
		else
		{
			// No such configuration.
			Log.v(TAG, "Configuration not found for \"" + inSSID + "\"");
		}
		Log.v(TAG, "Exit updateAp(\"" + inSSID + "\")");
	}

	/**
	 * Removes only the first saved entry whose SSID matches the quoted form. It returns true only
	 * when both the removal and the save succeed.
	 */
	public static boolean deleteAp(@NonNull WifiManager inWifiManager, String inSSID)
	{
		boolean isDeleted = false;
		List<WifiConfiguration> theList = inWifiManager.getConfiguredNetworks();
		if (theList != null)
		{
			for (WifiConfiguration cfg : theList)
			{
				if ((cfg.SSID != null) && cfg.SSID.equals(convertToQuotedString(inSSID)))
				{
					if (inWifiManager.removeNetwork(cfg.networkId))
					{
						if (inWifiManager.saveConfiguration())
						{
							isDeleted = true;
						}
						else
						{
							Log.e(TAG, "Fail to WifiManager::saveConfiguration() after removeNetwork.");
						}
					}
					else
					{
						Log.e(TAG, "Fail to removeNetwork");
					}
					break;
				}
			}
		}
		return isDeleted;
	}

	/**
	 * Results of each enableNetwork call are ignored, and reconnect() runs even when the list is
	 * null.
	 */
	public static void enableAllAp(@NonNull WifiManager inWifiManager)
	{
		List<WifiConfiguration> theList = inWifiManager.getConfiguredNetworks();
		if (theList != null)
		{
			for (WifiConfiguration cfg : theList)
			{
				inWifiManager.enableNetwork(cfg.networkId, false);
			}
		}
		inWifiManager.reconnect();
	}

	/**
	 * On success it returns the entry re-read after saving, which carries its assigned networkId.
	 * Otherwise it returns the locally built object, whose networkId stays -1, so connectAp
	 * reports ERROR_ADD_NETWORK.
	 */
	private WifiConfiguration addWifiConfiguration(String inBSSID, String inSSID, String inPassword, int inSecurity)
	{
		WifiConfiguration theWifiConfiguration = createWifiConfiguration(inBSSID, inSSID, inPassword, inSecurity);
		if (mWifiManager.addNetwork(theWifiConfiguration) != -1)
		{
			Log.d(TAG, "Did addNetwork: " + theWifiConfiguration.SSID);
			if (mWifiManager.saveConfiguration())
			{
				theWifiConfiguration = findWifiConfiguration(inSSID);
				if (theWifiConfiguration == null)
				{
					Log.e(TAG, "Fail to find configuration: \"" + inSSID + "\" after saveConfiguration.");
				}
			}
			else
			{
				Log.e(TAG, "Fail to WifiManager::saveConfiguration() after addNetwork.");
			}
		}
		else
		{
			Log.e(TAG, "Fail to addNetwork");
		}
		return theWifiConfiguration;
	}

	/**
	 * Stored SSIDs are in quoted form, so the input is quoted before comparing. The first match
	 * wins.
	 */
	private WifiConfiguration findWifiConfiguration(String inSSID)
	{
		WifiConfiguration theWifiConfiguration = null;
		List<WifiConfiguration> theList = mWifiManager.getConfiguredNetworks();
		if (theList != null)
		{
			for (WifiConfiguration cfg : theList)
			{
				if ((cfg.SSID != null) && cfg.SSID.equals(convertToQuotedString(inSSID)))
				{
					theWifiConfiguration = cfg;
					break;
				}
			}
		}
		return theWifiConfiguration;
	}

	/**
	 * Starts at 0, so negative priorities are ignored and an empty list gives 0.
	 */
	private int getMaxPriority()
	{
		List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
		int pri = 0;
		for (WifiConfiguration config : configurations)
		{
			if (config.priority > pri)
			{
				pri = config.priority;
			}
		}
		return pri;
	}

	/**
	 * Sorts by current priority and reassigns 0..size-1 in that order. The return value is size,
	 * one above the highest assigned priority. Example: priorities 5, 999998 and 10 become 0, 2
	 * and 1, and the method returns 3.
	 */
	private int shiftPriorityAndSave()
	{
		List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
		sortByPriority(configurations);
		int size = configurations.size();
		for (int i = 0; i < size; i++)
		{
			WifiConfiguration config = configurations.get(i);
			config.priority = i;
			mWifiManager.updateNetwork(config);
		}
		mWifiManager.saveConfiguration();
		return size;
	}

	private void sortByPriority(List<WifiConfiguration> configurations)
	{
		Collections.sort(configurations, new Comparator<WifiConfiguration>()
		{

			@Override
			public int compare(WifiConfiguration object1, WifiConfiguration object2)
			{
				// Ascending by priority. Collections.sort is stable, so entries with equal
				// priority keep their list order.
				return object1.priority - object2.priority;
			}
		});
	}

	/**
	 * The BSSID is stored as given, without quoting. Security values other than the three
	 * constants set no key-management bits.
	 */
	private WifiConfiguration createWifiConfiguration(String inBSSID, String inSSID, String inPassword, int inSecurity)
	{
		WifiConfiguration theWifiConfiguration = new WifiConfiguration();
		theWifiConfiguration.SSID = convertToQuotedString(inSSID);
		theWifiConfiguration.BSSID = inBSSID;
		theWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
		if (inSecurity == SECURITY_NONE)
		{
			// No security
			theWifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE);
		}
		else if (inSecurity == SECURITY_WEP)
		{
			// WEP
			theWifiConfiguration.wepKeys[0] = convertToQuotedString(inPassword);
			// The WEP key sits in slot 0 and that slot is used for transmit; both 40- and 104-bit
			// group ciphers are allowed.
			theWifiConfiguration.wepTxKeyIndex = 0;
			theWifiConfiguration.allowedKeyManagement.set(KeyMgmt.NONE);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
		}
		else if (inSecurity == SECURITY_WPA)
		{
			// WPA/WPA2
			theWifiConfiguration.preSharedKey = convertToQuotedString(inPassword);
			// Allows both WPA and RSN (WPA2) with TKIP or CCMP, so either generation of access
			// point can match.
			theWifiConfiguration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			theWifiConfiguration.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			theWifiConfiguration.allowedProtocols.set(Protocol.WPA);
			theWifiConfiguration.allowedProtocols.set(Protocol.RSN);
			theWifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			theWifiConfiguration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP40);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.WEP104);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.CCMP);
			theWifiConfiguration.allowedGroupCiphers.set(GroupCipher.TKIP);
		}
		return theWifiConfiguration;
	}

	/**
	 * Null or empty input gives an empty string. Otherwise the string is wrapped in double quotes
	 * unless it already starts and ends with one. Example: abc becomes "abc", while "abc" is
	 * returned unchanged.
	 */
	public static String convertToQuotedString(String inString)
	{
		String theString;
		if (TextUtils.isEmpty(inString))
		{
			theString = "";
		}
		else
		{
			int lastPos = inString.length() - 1;
			// A one-character string has lastPos 0, so a lone quote character is wrapped rather
			// than treated as already quoted.
			if (lastPos <= 0 || inString.charAt(0) != '"' || inString.charAt(lastPos) != '"')
			{
				theString = "\"" + inString + "\"";
			}
			else
			{
				theString = inString;
			}
		}

		return theString;
	}
}
