/*
 * Lets the user pick an album from the list held by the application's album API, or create a new
 * one, and reports the choice through AlbumSelectedListener. show() loads the albums and builds a
 * list dialog whose first row is a create entry, so album rows are shifted by one. Picking the
 * create row opens a second dialog, which adds the album and reports the new entry. mAlertDialog
 * holds the list dialog so that dismiss(), called from the second dialog, closes the list too.
 * Cancelling the list reports null and brings MainActivity back with CLEAR_TOP.
 */
package jp.co.dradania.exilimconnect.util;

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

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.ui.MainActivity;

public class SceneSelectAlbumPanel
{
  private static final String     TAG                             = SceneSelectAlbumPanel.class.getSimpleName();
  /**
   * The list dialog from the latest show(); null after an existing album was picked or after
   * dismiss().
   */
  private AlertDialog             mAlertDialog                    = null;
  private Context                 mContext                        = null;
  /**
   * Supplies the album API on every load, so albums are read again each time rather than cached
   * here.
   */
  private RemoteApp               mApplicationContext             = null;

  /**
   * 「アルバムID」の選択完了を受け取ることができる通知
   */
  public interface AlbumSelectedListener
  {
    public void onAlbumSelected(SceneAlbumApi.Album inAlbum);
  }

  /**
   * コンストラクタ
   * @param inContext
   */
  public SceneSelectAlbumPanel(Context inContext)
  {
    mContext            =   inContext;
    // Throws ClassCastException if the application class is not RemoteApp.
    mApplicationContext =   (RemoteApp)mContext.getApplicationContext();
  }

  /**
   * 表示
   * @param inListener 選択完了を受け取る通知
   */
  public void show(final AlbumSelectedListener inListener)
  {
    final List<SceneAlbumApi.Album> theAlbums =   loadAlbums();
    // When the API is missing or loading fails, nothing is shown and the listener is never called.
    if (theAlbums == null)
    {
      Log.w(TAG, "show: loadAlbums returns null.");
    }else{
      ArrayList<String> theArrayList =   new ArrayList<String>(theAlbums.size());
      // Row 0 is the create entry, and album i lands at row i+1. For example, three albums give
      // four rows, and row 2 maps to theAlbums.get(1).
      theArrayList.add(mContext.getString(R.string.create_new_scene_album));
      for (SceneAlbumApi.Album theAlbum:theAlbums)
        theArrayList.add(theAlbum.name);
      mAlertDialog =  new AlertDialog.Builder(mContext)
                                      .setTitle(R.string.select_album)
                                      .setItems(theArrayList.toArray(new String[0]), new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface inDialog, int inWhichItem)
        {
          if (inWhichItem == 0)
          {
            // 新規アルバム作成
            showNewAlbumAlert(inListener);
          }else{
            // An item click dismisses the list by itself, so only the reference is cleared.
            mAlertDialog    =   null;
            if (inListener != null)
            {
              SceneAlbumApi.Album theAlbum =   theAlbums.get(inWhichItem - 1);
              inListener.onAlbumSelected(theAlbum);
            }
          }
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) 
        {
          // inListener must be non-null on this path, since it is called directly. It receives
          // null, then MainActivity is brought forward with CLEAR_TOP, which closes the activities
          // above it.
          inListener.onAlbumSelected(null);
          Intent intent = new Intent(mContext,MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          mContext.startActivity(intent);
        }
          
      }).show();
    }
  }

  /**
   * 非表示
   */
  public void dismiss()
  {
    if (mAlertDialog != null)
    {
      mAlertDialog.dismiss();
      mAlertDialog  =   null;
    }
  }

  /**
   * 新しい「アルバム」を作成するアラートを表示
   * @param inListener 選択完了を受け取る通知
   */
  public void showNewAlbumAlert(final AlbumSelectedListener inListener)
  {
    // The layout must contain an EditText with the id album_title.
    View theView =   LayoutInflater.from(mContext).inflate(R.layout.new_album_alert , null);
    final EditText theEditText   =   (EditText)theView.findViewById(R.id.album_title);
    // The positive button gets no listener here; its handler is installed after show(). A click
    // then does not dismiss the dialog on its own, so an empty name keeps it open.
    final AlertDialog theAlert = new AlertDialog.Builder(mContext)
    .setTitle(R.string.create_new_scene_album)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setView(theView)
    .setPositiveButton(R.string.ok,null)
    .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancelling creation reports null and also closes the album list behind this dialog.
        inListener.onAlbumSelected(null);
        dismiss();
      }
    })
    .show();
    // getButton returns the button only after show() has created the dialog's views, hence this
    // order.
    Button thePositiveButton = theAlert.getButton(DialogInterface.BUTTON_POSITIVE);
      if (thePositiveButton != null)
      {
        thePositiveButton.setOnClickListener(new android.view.View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            String theString = theEditText.getText().toString();
            // An empty name only logs, and the dialog stays open for another try. A name of only
            // spaces is accepted.
            if (theString.isEmpty() == false)
            {
              // Null when adding or finding the album failed; the listener then receives null, as
              // it does on cancel.
              SceneAlbumApi.Album theAlbum   =   addAlbum(theString);
              if (inListener != null) inListener.onAlbumSelected(theAlbum);
              // Closes this dialog first, then the album list through dismiss().
              theAlert.dismiss();
              dismiss();
            }else{
              Log.w(TAG, "NewAlbumAlert: album name is empty");
            }
          }
        });
      }
  }
  
  /**
   * アルバムを追加
   * @param inName アルバム名
   */
  private SceneAlbumApi.Album addAlbum(String inName)
  {
    SceneAlbumApi     theAlbumApi =   mApplicationContext.getSceneAlbumApi();
    SceneAlbumApi.Album theAddAlbum =   null;
    if (theAlbumApi != null)
    {
      // -1 means the add failed; any other value is the new album's id.
      int   theID =   theAlbumApi.addAlbum(inName);    // 追加
      if (theID != -1)
      {
        // The list is reloaded and searched for that id, so the returned object comes from the
        // fresh list. The result is null when the reload fails or no album has that id.
        List<SceneAlbumApi.Album> theAlbums =   loadAlbums();
        if (theAlbums != null)
        for (SceneAlbumApi.Album theAlbum: theAlbums)
        {
          if (theAlbum.id == theID)
          {
            theAddAlbum =   theAlbum;
            break;
          }
        }
      }
    }
    return theAddAlbum;
  }

  /**
   * アルバムを読み込む。
   * 内部にあるデータを読み込む。
   */
  private List<SceneAlbumApi.Album> loadAlbums()
  {
    SceneAlbumApi     theAlbumApi =   mApplicationContext.getSceneAlbumApi();
    List<SceneAlbumApi.Album> theAlbums =   null;
    // Short-circuit: loadAlbums() runs only when the API exists, and getAlbums() only after a
    // successful load.
    if ((theAlbumApi != null) && theAlbumApi.loadAlbums())
    {
      theAlbums =   theAlbumApi.getAlbums();
    }
    return theAlbums;
  }
}
