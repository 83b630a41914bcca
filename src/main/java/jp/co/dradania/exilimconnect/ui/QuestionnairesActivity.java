package jp.co.dradania.exilimconnect.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.util.PackageInfoUtil;

public class QuestionnairesActivity extends Activity
{
	private static final String TAG = QuestionnairesActivity.class.getSimpleName();

	/**
	 * Bundled page, loaded from the app's raw resources whenever the remote page fails, so it
	 * needs no network.
	 */
	private static final String IN_APP_HTML_FILE_URL = "file:///android_res/raw/questionnaires_no_net.html";

	private RemoteApp mApplicationContext;
	private ActionBar mActionBar;
	protected WebView mWebView;
	protected View mProgressBar;
	/**
	 * Process-wide flag that each onCreate sets at its end; because it is static it outlives this
	 * activity instance and stays set until setIsViewShownOnce changes it or the process restarts.
	 */
	private static boolean sIsViewShownOnce = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		Log.i(TAG, "onCreate:");
		setContentView(R.layout.activity_questionnaires);

		mApplicationContext = (RemoteApp)getApplicationContext();
		mWebView = (WebView)findViewById(R.id.webView);
		mProgressBar = findViewById(R.id.progressBar);
		mActionBar = getActionBar();
		mActionBar.setHomeButtonEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		if (inSavedInstanceState != null)
		{
			mWebView.restoreState(inSavedInstanceState);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts under the name InterfaceName; only methods marked
		// @JavascriptInterface, here viewSource, can be called from JavaScript.
		mWebView.addJavascriptInterface(this, "InterfaceName");
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(final WebView inWebView, final String inUrl)
			{
				Log.d(TAG, "onPageFinished: " + inUrl);
				if (mProgressBar != null)
				{
					mProgressBar.setVisibility(View.GONE);
				}
				setProgressBarIndeterminateVisibility(false);
				setTitle(inWebView.getTitle());
				// Runs after every finished load, including the offline page, and passes the
				// rendered body HTML to viewSource so the page can be checked for the server's
				// error text.
				inWebView.loadUrl("javascript:window.InterfaceName.viewSource(document.body.innerHTML);");
			}

			@Override
			public void onPageStarted(final WebView inWebView, final String inUrl, final Bitmap inFavicon)
			{
				Log.d(TAG, "onPageStarted: " + inUrl);
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView inWebView, final String inUrl)
			{
				Log.d(TAG, "shouldOverrideUrlLoading: " + inUrl);
				if (inUrl.startsWith("app://"))
				{
					invokeNativeMethod(inUrl);
				}
				return true;
			}

			@Override
			public void onReceivedError(final WebView inWebView, final int inErrorCode, final String inDescription, final String inFailingUrl)
			{
				Log.i(TAG, "onReceivedError(" + inErrorCode + ", " + inDescription + ", " + inFailingUrl + ")");
				inWebView.loadUrl(IN_APP_HTML_FILE_URL);
			}
		});

		String theUrlString;
		if (mApplicationContext.isUpgrade())
		{
			// The user agent becomes the stock string plus " <app name> <version>", for example
			// "... Name 2.1", so requests to the upgrade site carry the app name and version.
			String theUserAgent = mWebView.getSettings().getUserAgentString();
			Log.d(TAG, "Org userAgent: \"" + theUserAgent + "\"");

			String theAppNameWithVersion = PackageInfoUtil.getApplicationName(this) + " " + PackageInfoUtil.getVersionName(this);
			Log.d(TAG, "AppNameWithVersion: \"" + theAppNameWithVersion + "\"");

			mWebView.getSettings().setUserAgentString(theUserAgent + " " + theAppNameWithVersion);

			theUrlString = getString(R.string.questionnaires_site_upgrade);
		}
		else
		{
			theUrlString = getString(R.string.questionnaires_site);
		}

		// Clearing the cache forces a fresh fetch each time the screen opens, and clearing the
		// history leaves no earlier page to go back to.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl(theUrlString);
		QuestionnairesActivity.setIsViewShownOnce(true);
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so the back key does nothing here and the page's
		// buttons are what close the screen.
		Log.i(TAG, "onBackPressed:");
	}

	public static boolean isViewShownOnce()
	{
		return sIsViewShownOnce;
	}

	public static void setIsViewShownOnce(final boolean inValue)
	{
		Log.d(TAG, "setIsViewShownOnce(" + inValue + ")");
		QuestionnairesActivity.sIsViewShownOnce = inValue;
	}

	@JavascriptInterface
	public void viewSource(final String inString)
	{
		if (inString != null)
		{
			// JavaScript-bridge calls arrive on a WebView background thread, so the switch to the
			// offline page is posted to the UI thread, which is the thread that may touch the
			// WebView.
			if (inString.indexOf("Error occurred by your request") != -1)
			{
				Log.d(TAG, "viewSource(" + inString + ")");
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mWebView.loadUrl(IN_APP_HTML_FILE_URL);
						}
					});
			}
		}
	}

	private void invokeNativeMethod(final String inUrl)
	{
		if (inUrl.endsWith("okButton"))
		{
			okButtonOnWebView();
		}
		else if (inUrl.endsWith("cancelButton"))
		{
			cancelButtonOnWebView();
		}
		else if (inUrl.endsWith("serverError"))
		{
			laterButtonOnWebView();
		}
	}

	private void okButtonOnWebView()
	{
		Log.d(TAG, "okButtonOnWebView:");
		AppPreferences.setQuestionnairesAccepted(true, this);
		finish();
	}

	private void cancelButtonOnWebView()
	{
		Log.d(TAG, "cancelButtonOnWebView:");
		AppPreferences.setQuestionnairesAccepted(false, this);
		finish();
	}

	/**
	 * The page's server-error action is handled like cancel: the questionnaire is recorded as not
	 * accepted and the screen closes.
	 */
	private void laterButtonOnWebView()
	{
		Log.d(TAG, "laterButtonOnWebView:");
		AppPreferences.setQuestionnairesAccepted(false, this);
		finish();
	}
}
