package com.velnolix.body.help;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventDispatch;
import com.velnolix.body.event.ZEventMgr;

/**
 * Shows the game's help page. Activity_Help_WebView carries the activity as arg and the page url
 * as arg1; the page opens in a full-screen WebView dialog that back closes.
 */
public class HelpMgr {

	public HelpMgr() {
		System.out.println("=============HelpMgr");
		ZEventCenter.addStateListener(ZEventMgr.Activity_Help_WebView, helpWebView_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
	}

	public void OnDestroy() {
		ZEventCenter.removeStateListener(ZEventMgr.Activity_Help_WebView, helpWebView_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
	}

	private ZEventDispatch helpWebView_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			ShowHelp((Context) event.arg, event.arg1.toString());
		}
	};

	private ZEventDispatch OnDestroy_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent event) {
			OnDestroy();
		}
	};

	/**
	 * Views are made on the UI thread, since Unity calls in from its own thread.
	 */
	public void ShowHelp(final Context context, final String url) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(context);
				// Links on the help page open in the same view rather than in a browser.
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);
				Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.setContentView(webView);
				dialog.show();
			}
		});
	}
}
