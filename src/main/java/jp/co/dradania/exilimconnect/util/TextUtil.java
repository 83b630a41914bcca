/*
 * Text helpers: a close that never throws, and a reader that returns a raw resource's whole text,
 * decoded with a given charset name, or null on any failure along the way.
 */
package jp.co.dradania.exilimconnect.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextUtil
{
	private static final String  TAG       =   "TextUtil";
	
	/**
	 * Closeableをclose()する
	 * @param inCloseable Closeableなオブジェクト
	 * @return 例外がないとき true、例外が発生したとき false
	 */
	public static boolean close(Closeable inCloseable)
	{
		// A null argument also returns true, since there is nothing to close.
		boolean  theResult    =  true;
		try {
			if (inCloseable != null) inCloseable.close();
		} catch (Throwable t) {
			// Catching Throwable covers errors too, so callers never get an exception from here.
			Log.e(TAG , "closeable.close() failed. " + t);
			theResult =   false;
		}
		return theResult;
	}
	
	/**
	 * TextResourceを読み込む
	 * @param inResID リソースID
	 * @param inEncodeName 文字エンコード文字列(UTF8など)
	 * @param inContext Context
	 * @return 文字列 nullのときはエラー
	 */
	public static String readRawTextResource(int inResID , String inEncodeName , Context inContext)
	{
		String  theText =   null;
		InputStream theInputStream =   null;
		try {
			theInputStream =  inContext.getResources().openRawResource(inResID);
		} catch (Exception e) {
			Log.e(TAG, "openRawResource failed. " + e);
			return theText;
		}
		if (theInputStream == null) 
		{
			Log.e(TAG, "openRawResource failed. return null.");
			return theText;
		}
		
		InputStreamReader theInputStreamReader =   null;
		try {
			// An unknown charset name fails here; the stream is closed before null is returned.
			theInputStreamReader =   new InputStreamReader(theInputStream , inEncodeName);
		} catch (Exception e) {
			Log.e(TAG, "new InputStreamReader failed. " + e);
			close(theInputStream);
			return theText;
		}
		
		try {
			StringBuilder	theBuilder =  new StringBuilder();
	      int ret;
			// Characters are read one at a time until read() returns -1. An empty resource yields
			// "", while a read failure returns null with the reader still closed by the finally
			// block.
			while(true)
			{
				try {
					ret = theInputStreamReader.read();
				} catch (EOFException e) {
					break;
				} catch (Exception e) {
					Log.e(TAG, "InputStreamReader.read failed. " + e);
					return theText;		// theTextは、nullのまま
				}
				if(ret < 0) break;
				theBuilder.append((char)ret);
			}
			theText =   theBuilder.toString();
       
		} finally {
			close(theInputStreamReader);		// theInputStreamもclose()される
		}
		return theText;
	}
}
