/*
 * Static helpers for Bluetooth Low Energy support checks and for asking the user to turn Bluetooth
 * on. The OS check compares the API level with 18. The hardware check asks the package manager for
 * the BLE system feature. showEnableBleActivity launches the system enable-Bluetooth request only
 * when the OS check passes and an activity is given, and the caller's onActivityResult receives
 * the outcome.
 */
package jp.co.dradania.exilimconnect.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/***********************************************************************************************************************
 * BLE用ユーティリティクラス
 **********************************************************************************************************************/
public class BleUtil {

    /**
     * BLEが端末のAndroid OSバージョンに対して利用可能かの判別を行います。
     * APIレベル18(4.3)よりBLEサポートのため、18未満の場合でfalseを返します。
     *
     * @return 使用可否｜true:使用可能｜false:使用不可能
     */
    public static boolean isAvalableWithOSVersion() {
        boolean isAvalable = false;
        // API level 18 is the first level with the platform BLE APIs; any lower level returns
        // false.
        if (Build.VERSION.SDK_INT >= 18) {
            isAvalable = true;
        }
        return isAvalable;
    }

    /**
     * BLEが端末のハードウェアに対して利用可能かの判別を行います。
     * @param context 判定に使用するコンテキスト
     * @return true：利用可 ／ false：利用不可
     */
    public static boolean isAvalableWithHardware(Context context) {
        // ハードウェアに対しデバイスの情報を問い合わせます。
        // Bluetooth Low Energyがサポートされていないデバイスの場合にfalseを返します。
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * BluetoothのOn/Off設定画面を呼び出します。
     * <p/>
     * 呼び出し先での結果を Activity#onActivityResultで受け取る事ができます。
     * resultCode が Activity.RESULT_OKの場合、ユーザーがBluetoothをONにしたことを示します。
     * resultCode が Activity.RESULT_CANCELEDの場合、ユーザーがBluetoothをONにせずに、
     * 設定操作を終えたことを示しまします。
     *
     * @param activity 呼び出し元のアクティビティ。nullの場合、何も処理しません。
     * @param requestCode 呼び出し結果のリクエストコード。
     */
    public static void showEnableBleActivity(Activity activity, int requestCode) {

        // Android 4.3以降のAndroid端末以外は何も処理しません。（BLE未対応）
        if (!isAvalableWithOSVersion() || (activity == null)) {
            // On this early return nothing is started, so the caller's onActivityResult is never
            // called for this requestCode.
            return;
        }

        // OSに備わっているBluetoothのOn/Off設定画面をコールします。
        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // requestCode is passed through unchanged so the caller can match the returned result to
        // this request.
        activity.startActivityForResult(bluetoothIntent, requestCode);
    }

}
