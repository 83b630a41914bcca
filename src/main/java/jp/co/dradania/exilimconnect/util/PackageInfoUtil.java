/*
 * Reads the running app's own version name and display label through PackageManager. An empty
 * string is returned when the wrapper is null or any lookup throws, since every exception is
 * swallowed.
 */
package jp.co.dradania.exilimconnect.util;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoUtil
{
	public static String getVersionName(ContextWrapper inContextWrapper)
	{
		String theVersionName = "";
		try
		{
			if (inContextWrapper != null)
			{
				// GET_ACTIVITIES also loads the activity entries, though only versionName is read
				// from the result.
				PackageInfo theInfo =
						inContextWrapper.getPackageManager().getPackageInfo(
								inContextWrapper.getPackageName(), PackageManager.GET_ACTIVITIES);
				theVersionName = theInfo.versionName;
			}
		}
		catch (Exception e)
		{
		}

		return theVersionName;
	}

	public static String getApplicationName(ContextWrapper inContextWrapper)
	{
		String theApplicationName = "";
		try
		{
			if (inContextWrapper != null)
			{
				PackageInfo theInfo =
						inContextWrapper.getPackageManager().getPackageInfo(
								inContextWrapper.getPackageName(), PackageManager.GET_ACTIVITIES);
				CharSequence theCharSequence =
						theInfo.applicationInfo.loadLabel(inContextWrapper.getPackageManager());
				theApplicationName = theCharSequence.toString();
			}
		}
		catch (Exception e)
		{
		}

		return theApplicationName;
	}
}
