/*
 * Shows short toasts from any thread: a call on the main thread shows the toast at once, and a
 * call from any other thread posts it to the main looper. debug() does the same only in debug
 * builds. The resource-id overload resolves the string on the calling thread first.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.co.dradania.exilimconnectnext.BuildConfig;

public class ToastUtil
{
  static public void show(final Context inContext , int inStringResID)
  {
    // The string is resolved here, before any switch to the main thread.
    show(inContext , inContext.getString(inStringResID));
  }

  static public void show(final Context inContext , final String inMessage)
  {
    Looper theMainLooper =   Looper.getMainLooper();
    // Compares thread ids to tell whether the caller is already on the main thread.
    if (theMainLooper.getThread().getId() == Thread.currentThread().getId())
    {
      showLengthShort(inContext , inMessage);
    }else{
      // A Handler on the main looper runs the Runnable later on the main thread, because toasts
      // need a looper thread. The context stays referenced until then.
      Handler     theHandler      =   new Handler(Looper.getMainLooper());
      theHandler.post(new Runnable(){
        @Override
        public void run()
        {
          showLengthShort(inContext , inMessage);
        }
      });
    }
  }

  /**
   * Developer diagnostics: shown as show() does, but only in a debug build.
   */
  static public void debug(final Context inContext , final String inMessage)
  {
    if (BuildConfig.DEBUG)
    {
      show(inContext , inMessage);
    }
  }

  static public void showLengthShort(Context inContext , String inMessage)
  {
    // Calls Toast directly, so it must run on a thread with a looper; show() arranges that.
    Toast.makeText(inContext, inMessage, Toast.LENGTH_SHORT).show();
  }
}
