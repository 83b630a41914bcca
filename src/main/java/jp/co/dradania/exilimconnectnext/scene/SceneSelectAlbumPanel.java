/*
 * Shows a list dialog of Scene albums, read from the App's SceneAlbumApi, with a leading entry for
 * creating a new album, and reports the chosen album to an AlbumSelectedListener. Picking that
 * first entry opens a name-entry dialog whose OK handler adds the album, reloads the list to find
 * it by id, reports it and closes both dialogs. Cancelling the list reports null and returns to
 * MainActivity, and the name dialog's Cancel button also reports null. mAlertDialog holds the list
 * dialog so that dismiss() can close it, either from the name dialog or from outside.
 */
package jp.co.dradania.exilimconnectnext.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;

/**
 * SCENE アルバム選択パネルクラス.
 */
public class SceneSelectAlbumPanel {

    private static final String TAG = SceneSelectAlbumPanel.class.getSimpleName();
    private Context mContext;
    /**
     * Taken from the context in the constructor; requires the application object to be App.
     */
    private App mApplicationContext;
    /**
     * The list dialog; it is set by show() and cleared when an existing album is picked or when
     * dismiss() runs.
     */
    private AlertDialog mAlertDialog;

    /**
     * アルバム選択リスナインターフェース.
     */
    public interface AlbumSelectedListener {
        /**
         * アルバム選択コールバック.
         * 
         * @param album 選択したアルバム. null = 選択未完了の終了
         */
        public void onAlbumSelected(SceneAlbumApi.Album album);
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     */
    public SceneSelectAlbumPanel(Context context) {
        mContext = context;
        mApplicationContext = (App)context.getApplicationContext();
    }

    /**
     * アルバム選択パネルの表示.
     * 
     * @param inListener
     *            リスナ
     */
    public void show(final AlbumSelectedListener inListener) {
        // Loaded synchronously before the dialog is built. A null result means the API is missing
        // or loading failed, and then nothing is shown and the listener is never called.
        final List<SceneAlbumApi.Album> albums = loadAlbums();
        if (albums == null) {
            // アルバム操作APIのエラーはここでは想定外としてリターンするだけ.
            android.util.Log.w(TAG, "show: loadAlbums returns null.");
            return;
        }

        // 選択アイテムの作成.
        final List<String> items = new ArrayList<String>(albums.size());
        // Index 0 is the create-new entry, so album i of the list sits at item i + 1, and the
        // click handler relies on this offset.
        items.add(mContext.getString(R.string.create_new_scene_album));
        for (SceneAlbumApi.Album a : albums) {
            items.add(a.name);
        }

        // ダイアログの表示.
        mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.select_album).setItems(items.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Example: which == 0 opens the name dialog, while which == 2 reports
                        // albums.get(1), the second album. For an existing album, mAlertDialog is
                        // cleared because the dialog is already closed.
                        if (which == 0) {
                            // アルバム新規作成を選択された場合.
                            showNewAlbumAlert(inListener);
                        } else {
                            // 既存アルバムを選択された場合.
                            mAlertDialog = null;
                            if (inListener != null) {
                                inListener.onAlbumSelected(albums.get(which - 1));
                            }
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs on back key or outside touch. It reports null, then starts MainActivity
                // with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing
                // MainActivity in the task.
                inListener.onAlbumSelected(null);
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        }).show();
    }

    /**
     * ダイアログを閉じる.
     */
    public void dismiss() {
        // The null check and the reset make every call after the first do nothing.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * 新規のアルバム作成.
     * 
     * @param inListener
     *            アルバム選択リスナ
     */
    public void showNewAlbumAlert(final AlbumSelectedListener inListener) {
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_k02_1);
        
        // アルバムタイトル入力ダイアログ表示.
        View view = LayoutInflater.from(mContext).inflate(R.layout.new_album_alert, null);
        final EditText theEditText = (EditText)view.findViewById(R.id.album_title);
        // OK gets a null listener here because a listener set through the builder closes the
        // dialog after each click. The real handler is attached to the button below, after show(),
        // so that an empty name can keep the dialog open.
        final AlertDialog theAlert = new AlertDialog.Builder(mContext)
                .setTitle(R.string.create_new_scene_album)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setPositiveButton(R.string.ok, null) // onClickはあとで登録する.
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports null, then closes the album list as well through the panel's
                        // dismiss().
                        inListener.onAlbumSelected(null); // コールバック
                        dismiss(); // パネルを閉じる.
                    }
                })
                .show();

        // OKクリックを登録. （ダイアログが自動で消えないようにするためこのような手間をかける）
        Button button = theAlert.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns the button only once show() has built the dialog, which is why this
        // code follows show().
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String albumName = theEditText.getText().toString();
                    // An empty name keeps the dialog open, but a name made only of spaces is not
                    // empty and is accepted.
                    if (!albumName.isEmpty()) {
                        SceneAlbumApi.Album album = addAlbum(albumName);
                        // If adding fails, album is null: nothing is reported, yet both dialogs
                        // still close.
                        if (album != null && inListener != null) {
                            inListener.onAlbumSelected(album);
                        }
                        theAlert.dismiss();
                        dismiss();
                    } else {
                        // 名前が空の場合はダイアログを閉じない.
                        android.util.Log.w(TAG, "NewAlbumAlert: album name is empty");
                    }
                }
            });
        }
    }

    /**
     * アルバムを追加して返す.
     * 
     * @return 追加されたアルバム. エラーの場合はnull.
     */
    private SceneAlbumApi.Album addAlbum(String inAlbumName) {
        SceneAlbumApi sceneAspi = mApplicationContext.getSceneAlbumApi();
        if (sceneAspi != null) {
            // -1 is the failure value. On success, the new album is found by reloading the whole
            // list and matching on id, and null is returned if the reload fails or no album has
            // that id.
            int albumId = sceneAspi.addAlbum(inAlbumName);
            if (albumId != -1) {
                List<SceneAlbumApi.Album> albums = loadAlbums();
                if (albums == null) {
                    return null;
                }
                for (SceneAlbumApi.Album album : albums) {
                    if (album.id == albumId) {
                        return album;
                    }
                }
            }
        }
        return null;
    }

    /**
     * アルバム一覧を返す.
     * 
     * @return アルバム一覧. エラーの場合はnull.
     */
    private List<SceneAlbumApi.Album> loadAlbums() {
        SceneAlbumApi sceneAspi = mApplicationContext.getSceneAlbumApi();
        // loadAlbums() reports success as a boolean and getAlbums() reads its result, so the two
        // calls must stay in this order.
        if (sceneAspi != null && sceneAspi.loadAlbums()) {
            return sceneAspi.getAlbums();
        }
        return null;
    }
}
