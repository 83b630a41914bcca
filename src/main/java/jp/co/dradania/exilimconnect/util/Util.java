/*
 * Shared static helpers: sleep and join that report interruption as false, IP address packing and
 * subnet comparison, reachability and Wi-Fi address lookup, connectivity checks, MediaStore path
 * lookup, dp conversion, a one-shot delayed task, a dialog that ignores the back key, and a no-op
 * gesture listener. getNumericIpAddress packs an address into two longs with the first byte
 * lowest, and isSameNetwork compares two such values under an interface's prefix mask. Only
 * DelayedTask keeps state, a field guarded by its own lock.
 */
package jp.co.dradania.exilimconnect.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class Util
{
	private static final String  TAG       =   "Util";
	
	/**
	 * 指定されたミリ秒数、カレントスレッドをスリープする
	 * @param inMillisec ミリ秒単位のスリープする時間
	 *@return スリープに成功したとき true、InterruptedExceptionなどの例外が発生したとき false
	 */
	public static boolean sleep(long inMillisec)
	{
		// Returns false when the sleep was interrupted; Thread.sleep clears the thread's interrupt
		// flag before throwing.
		boolean  theResult    =   true;
		try {
		 Thread.sleep(inMillisec);
		} catch (Exception e) {
		 Log.e(TAG, "Thread.sleep() failed. " + e);
		 theResult =   false;
		}
		return theResult;
	}

	/**
	 * スレッドの終了を待つ
	 * @param inThread Threadオブジェクト
	 * @return 正常に終了したとき true、InterruptedExceptionなどの例外が発生したとき false
	 */
	public static boolean join(Thread inThread)
	{
		boolean  theResult    =   true;
		try {
			// Blocks until the thread ends. A null inThread throws NullPointerException, which is
			// caught here and reported as false.
			inThread.join();
		} catch (Exception e) {
			Log.e(TAG, "Thread.join() failed. " + e);
			theResult =   false;
		}
		return theResult;
	}
	
	/**
	 * スレッドの開始と終了を待つ
	 * @param inThread Threadオブジェクト
	 * @return 正常に終了したとき true、InterruptedExceptionなどの例外が発生したとき false
	 */
	public static boolean startAndjoin(Thread inThread)
	{
		// start() is outside any try, so a thread that was already started throws
		// IllegalThreadStateException to the caller. Otherwise the caller blocks for the thread's
		// whole run.
		inThread.start();
		return join(inThread);
	}
	
	/**
	 * Closeableをclose()する
	 * @param inCloseable Closeableなオブジェクト
	 * @return 例外がないとき true、例外が発生したとき false
	 */
	public static boolean close(Closeable inCloseable)
	{
		boolean  theResult    =   true;
		try {
			// null is accepted and counts as success.
			if (inCloseable != null) inCloseable.close();
		} catch (Throwable t) {
			Log.e(TAG , "closeable.close() failed. " + t);
			theResult =   false;
		}
		return theResult;
	}
	
	/**
	 * IPv4またはIPv6のIPアドレスを長整数値配列として取得する。
	 * @param inAddress  IPアドレス(InetAddress)
	 * @param outNumericAddress  数値化したIPアドレスを格納する。IPv4,IPv6とも2倍長整数配列のローバイトlong[0]から順に格納される。配列のサイズは必ず2であること
	 * @return IPアドレスの長さ(バイト単位)
	 */
	static public int getNumericIpAddress(InetAddress inAddress , long[] outNumericAddress)
	{
		byte[] theAddressBytes  =   inAddress.getAddress();
		switch (theAddressBytes.length)
		{
		// Any other length leaves outNumericAddress untouched but is still returned, so callers
		// can detect it.
		default:
			break;
		
		case	4:
			// & 0xFFL widens each byte without sign extension; otherwise a byte such as 192 would
			// turn negative and set all upper bits.
			outNumericAddress[0]  =   ((theAddressBytes[0] & 0xFFL) << 0) | ((theAddressBytes[1] & 0xFFL) << 8) |
																	((theAddressBytes[2] & 0xFFL) << 16) | ((theAddressBytes[3] & 0xFFL) << 24);
			outNumericAddress[1]  =   0;		// upper is 0
			break;

		case	16:
			// For IPv6, bytes 0-7 fill word [0] and bytes 8-15 fill word [1], with the first byte
			// of each group lowest.
			outNumericAddress[0]  =   ((theAddressBytes[0] & 0xFFL) << 0) | ((theAddressBytes[1] & 0xFFL) << 8) |
			                          ((theAddressBytes[2] & 0xFFL) << 16) | ((theAddressBytes[3] & 0xFFL) << 24) |
                                               ((theAddressBytes[4] & 0xFFL) << 32) | ((theAddressBytes[5] & 0xFFL) << 40) |
                                               ((theAddressBytes[6] & 0xFFL) << 48) | ((theAddressBytes[7] & 0xFFL) << 56);
			outNumericAddress[1]  =   ((theAddressBytes[8] & 0xFFL) << 0) | ((theAddressBytes[9] & 0xFFL) << 8) |
                                                ((theAddressBytes[10] & 0xFFL) << 16) | ((theAddressBytes[11] & 0xFFL) << 24) |
                                                ((theAddressBytes[12] & 0xFFL) << 32) | ((theAddressBytes[13] & 0xFFL) << 40) |
                                                ((theAddressBytes[14] & 0xFFL) << 48) | ((theAddressBytes[15] & 0xFFL) << 56);
			break;
	}
	
	return theAddressBytes.length;
	}
	
	/**
	 * 2つのIPv4,IPv6アドレスが同じネットワークかどうかを調べる。
	 * 比較するIPアドレスは、インターフェイスのネットワーク接頭辞長を利用する。
	 * @param inInterfaceAddress InterfaceAddress
	 * @param inNumericAddress2  数値化されたIP v4,IPv6アドレス。IPv4,IPv6とも2倍長整数配列のローバイトlong[0]から順に格納されていること
	 * @param inAddrbytes2Len    アドレス格納バイト数 4(IPv4) , 16(IPv6)
	 * @return 同じネットワークアドレスのとき true、それ以外 false
	 */
	static public boolean isSameNetwork(InterfaceAddress inInterfaceAddress , long inNumericAddress2[] , int inAddrbytes2Len)
	{
		boolean theResult =   false;
		InetAddress thisInetAddress =   inInterfaceAddress.getAddress();
		long[] theNumericAddress1   =   new long[2];
		// Returns false at once when the families differ, for example an IPv4 interface against a
		// 16-byte address.
		int nbytes  =   getNumericIpAddress(thisInetAddress , theNumericAddress1);
		if (nbytes != inAddrbytes2Len) return theResult;
		
		// Prefix length in bits, for example 24 for a /24 interface.
		short   nNetworkPrefixLength1   =   inInterfaceAddress.getNetworkPrefixLength();
		long theMask[]  =   {0 , 0};
		switch (nbytes)
		{
		default:
			break;
			
		case	4:	// IPv4
			theMask[0]  =   0xFFFFFFFFFFFFFFFFL;
			if (nNetworkPrefixLength1 < 64) theMask[0] =   ~(theMask[0] << nNetworkPrefixLength1);
			theResult =   (((theNumericAddress1[0] & theMask[0]) == (inNumericAddress2[0] & theMask[0])) ? true : false);
			break;
		
		case	16:	// IPv6
			theMask[0]  =   0xFFFFFFFFFFFFFFFFL;
			theMask[1]  =   0xFFFFFFFFFFFFFFFFL;
			// Prefix bits beyond 64 apply to word [1]. A /48 gives mask[0] = the low 48 bits and
			// mask[1] = ~(ones << 0) = 0, so word [1] is ignored. A /64 keeps word [0] whole and
			// ignores word [1], and a /128 keeps both words whole.
			int nNetworkPrefixLength2   =   nNetworkPrefixLength1 - 64;	// 上位ワード[1] のネットワーク長
			if (nNetworkPrefixLength2 < 0) nNetworkPrefixLength2 =   0;	// 接頭辞が下位ワードに収まるときは上位ワードを比較しない
			if (nNetworkPrefixLength1 < 64) theMask[0] =   ~(theMask[0] << nNetworkPrefixLength1);
			if (nNetworkPrefixLength2 < 64) theMask[1] =   ~(theMask[1] << nNetworkPrefixLength2);
			// Both words must match under their masks.
			theResult =   (((theNumericAddress1[0] & theMask[0]) == (inNumericAddress2[0] & theMask[0])) && ((theNumericAddress1[1] & theMask[1]) == (inNumericAddress2[1] & theMask[1])) ? true : false);
			break;
		}
		return theResult;
	}

	/**
	 * 「到達可能」か調べる。
	 * InetAddressのisReachable()では、同じインターフェースにあるどのアドレスからも到達可能というように
	 * 返答してしまう問題に対応するためのメソッド。
	 * @param inNetworkInterface 調べるインターフェイス
	 * @param inInetAddress 	 到達可能か調べるInetAddress
	 * @param inTTL 	 	 	 TTL
	 * @param inTimeOut 	 	 タイムアウト時間
	 * @return inInetAddressの宛先に到達可能なとき、そこへ到達可能なインターフェイスの送信元アドレスを返す。到達できないときnullを返す。
	 * @see InterfaceAddress#getAddress()
	 */
	public static InetAddress isReachable(NetworkInterface inNetworkInterface, InetAddress inInetAddress, int inTTL, int inTimeOut)
	{
		boolean theResult =   false;
		try {
			// Probes through the given interface with the TTL and the timeout in milliseconds. An
			// exception or a false result returns null.
			theResult =   inInetAddress.isReachable(inNetworkInterface , inTTL, inTimeOut);
		} catch (Exception e) {
			Log.e(TAG, "InetAddress.isReachable failed. " + e);
			return null;
		}
		if (theResult == false) return null;
		
		// Returns the first non-loopback address on the interface with the same byte length as the
		// target, that is, the same family. If none exists, the result is null even when the
		// target is reachable.
		int   nAddressLen =   inInetAddress.getAddress().length;
		InetAddress theSendinelInetAddress =   null;
		Enumeration<InetAddress> it = inNetworkInterface.getInetAddresses();
		while (it.hasMoreElements()) 
		{
       InetAddress theSrcAddress = it.nextElement();
       if (theSrcAddress.isLoopbackAddress()) continue;
       if (theSrcAddress.getAddress().length == nAddressLen) 
       {
       	 theSendinelInetAddress =   theSrcAddress;
       	 break;
       }
		}
		return theSendinelInetAddress;
	}
	
	/**
	 * WIFIのIPv4アドレスを取得する
	 * 現在のところ、インターフェイスに割り当てられたIPv4アドレスは1つのはず。
	 * @param inContext
	 * @return WIFIのIPアドレスを返す。WIFIにつながっていないときはnullが返る
	 */
	public static InetAddress getWifiIpAddress(Context inContext)
	{
		WifiManager  theWifiManager =   (WifiManager)inContext.getSystemService(Context.WIFI_SERVICE);
		return getWifiIpAddress(theWifiManager);
	}

	/**
	 * WIFIのIPv4アドレスを取得する
	 * @param inWifiManager WifiManager
	 * @return WIFIのIPアドレスを返す。WIFIにつながっていないときはnullが返る
	 */
	public static InetAddress getWifiIpAddress(WifiManager inWifiManager)
	{
		InetAddress  theResultAddress =   null;
		if (inWifiManager != null) 
		{
			WifiInfo    theWifiInfo     =   inWifiManager.getConnectionInfo();
			// WifiInfo packs the IPv4 address with the first octet in the lowest byte, for example
			// 0x0A01A8C0 unpacks to 192, 168, 1, 10. A value of 0 means no address, and null is
			// returned.
			int   nIpAddress  =   theWifiInfo.getIpAddress();
			if (nIpAddress == 0) return null;
			byte[] theIpAddressBytes  =   { (byte)((nIpAddress >> 0) & 0xFF)  , (byte)((nIpAddress >> 8) & 0xFF) , (byte)((nIpAddress >> 16) & 0xFF) , (byte)((nIpAddress >> 24) & 0xFF) }; 
			try {
				theResultAddress  =   InetAddress.getByAddress(theIpAddressBytes);
			} catch (Exception e) {
				Log.e(TAG, "InetAddress.getByAddress failed. " + e);
			}
		}
		return theResultAddress;
	}
	
	/**
	 * ネットワークに接続されているかチェックする
	 * @param inContext	コンテキスト
	 * @param inCheckWifiConnected	WIFI接続のみチェックする場合 true
	 * @return 接続状態のとき true、そうでないとき、あるいはエラー時false
	 */
   public static boolean getNetworkConnected(Context inContext , boolean inCheckWifiConnected)
   {
      // WIFI状態取得
        boolean theIsWifiEnabled  =   false;
        WifiManager theWifiManager  =   (WifiManager)inContext.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi radio state matters only when inCheckWifiConnected is true; otherwise it is
        // read and ignored.
        if (theWifiManager != null) theIsWifiEnabled  =   (theWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ? true : false;     
        if (inCheckWifiConnected && (theIsWifiEnabled == false)) return false;
        
        // ネットワーク接続チェック
      ConnectivityManager cm = (ConnectivityManager) inContext.getSystemService(
                      Context.CONNECTIVITY_SERVICE);
      if(cm == null)
      {
         Log.d(TAG, "connectivityManager == null");
         return false;
      }
      
      // The active network must be connected, not merely available. With the Wi-Fi check, its type
      // name must also equal "WIFI", so a connected mobile network returns false.
      NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
      if((currentNetwork != null) && currentNetwork.isConnected())
      {
         if(inCheckWifiConnected)
         {
         	final String WIFI_NETWORK_TYPENAME =   "WIFI";
         	String networkTypeName  =   currentNetwork.getTypeName();
            return networkTypeName.equals(WIFI_NETWORK_TYPENAME);  // WIFIに接続しているかのみチェック
         }
         return true;   // ネットワークに接続している
      }
      return false;
   }

   /**
    * ネットワークに繋がっているか
    * @param inContext コンテキスト
    * @return true:接続可 false:接続不可
    */
   public static boolean isNetworkAvailable(Context inContext)
   {
     boolean isNetwork   =   false;
     ConnectivityManager theConnectivityManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
     if (theConnectivityManager != null)
     {
       NetworkInfo theNetworkInfo =   theConnectivityManager.getActiveNetworkInfo();
       // Unlike getNetworkConnected, this uses isAvailable(), which reports that connectivity is
       // possible rather than established.
       isNetwork  =   ((theNetworkInfo != null) && theNetworkInfo.isAvailable());
     }
     return isNetwork;
   }

	/**
	 * 現在のAndroidデバイスにおいて、MediaStoreに記憶されたファイルパスを得る
	 * @param inUri	MediaStoreのURI
	 * @param inColumnName 使用するカラム名
	 * @param inContentResolver ContentResolver
	 * @return 対象となるファイルパス。取得できなかったときnull
	 */
	public static String getMediaContentPath(Uri inUri , String inColumnName , ContentResolver inContentResolver)
	{
		String theFilePath  =   null;
		
		String[] projection =   { inColumnName };
		// A null cursor, a missing column or an empty result each log and return null.
		Cursor cursor = inContentResolver.query(inUri, projection, null, null, null);
		if (cursor == null) 
		{
			Log.e(TAG , "contentResolver.query failed. returns null.");
		}else{
			try {
				int columnIndex =   cursor.getColumnIndex(inColumnName);
				if (columnIndex >= 0)
				{
					// Only the first row is read; any further rows are ignored.
					if (cursor.moveToFirst() == false)		// 結果の先頭行にカーソルを移動
					{
						Log.e(TAG , "cursor.moveToFirst failed.");
					}else{
						theFilePath =   cursor.getString(columnIndex);
					}
				}else{
					Log.e(TAG , "cursor.getColumnIndex failed.");
				}
			} finally {
				// Once a cursor exists it is closed on every path, including exceptions from
				// getColumnIndex or getString.
				cursor.close();
			}
		}
		return theFilePath;
	}
	
	/**
	 * dipをpixelに変換する
	 * @param inDip dip値
	 * @param inContext Context
	 * @return PIX値(float)
	 */
	public static float dipToPix(float inDip , Context inContext)
	{
		// Scales by the display density, for example 10 dp at density 2.0 gives 20.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inDip, inContext.getResources().getDisplayMetrics());
	}
	/**
	 * 指定の時間後に実行するタスク
	 */
	public static class DelayedTask
	{
		/**
		 * Non-null from start() until the task has finished running or cancelStart() is called; it
		 * doubles as the started flag.
		 */
		private Timer	mTimer	   =	null;
	 
		/**
		 * 遅延したタスクを実行する
		 * @param inTask 実行するRunnable
		 * @param inDelay 遅延する時間(msec)
		 */
		public synchronized void start(final Runnable inTask ,	int inDelay)
		{
			// A second start() while a task is pending or still running is ignored, not queued.
			if (wasStarted()) return;
			// A new Timer each time, kept in a final local so the task can tell whether it is
			// still the current one.
			final Timer theTimer  =   new Timer();
			mTimer  =   theTimer;
			mTimer.schedule(new TimerTask(){
				@Override
				public void run()
				{
					inTask.run();
					synchronized (DelayedTask.this)
					{
						// Clears the field only if no cancel and restart replaced it in the
						// meantime. The lock is taken only after inTask.run(), so the task itself
						// runs on the Timer's thread without the lock.
						if (mTimer == theTimer) mTimer	=	null;
					}
				}
			}, inDelay);
		}
		
		
		/**
		 * start()で開始したタスクの開始をキャンセルする
		 */
		public synchronized void cancelStart()
		{
			if (wasStarted())
			{
				// Cancelling stops a pending task. A task already running goes on to the end, but
				// mTimer is null at once, so wasStarted() turns false and a new start() may
				// overlap it.
				mTimer.cancel();
				mTimer  =   null;
			}
		}
		
		/**
		 * DelayedTask.start()で、既にタスクは開始されたか調べる
		 * @return start()でタスクが開始されている or これから開始されるとき true
		 */
		public synchronized boolean wasStarted()
		{
			return (mTimer != null);
		}
	}
	
	/**
	 * キャンセル不可能なAlertDialog
	 */
	public static class UnpausableAlertDialog extends AlertDialog
	{
		/**
		 * Inflates inLayoutID with no parent and sets it as the dialog's view before any show().
		 */
		public UnpausableAlertDialog(Context inContext , int inLayoutID)
		{
			super(inContext);
 		setView(((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(inLayoutID, null));
		}
		
		/**
		 * 戻るキーを無効にする
		 */
		@Override
		public void onBackPressed()
		{
			// キー入力をスキップする
		}
	}
	
	/**
	 * GestureDetector.OnGestureListenerのデフォルト実装。
	 * 値を返すメソッドはすべて falseを返す。
	 *
	 */
	public static class DefaultOnGestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * Every boolean callback returns false, reporting the event as not consumed; subclasses
         * override only the callbacks they need.
         */
        @Override
        public boolean onDown(MotionEvent e) 
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            ;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }
}
