package com.braviro.origami.orchid;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows its bar while a page loads, and turns the server's game://ACTION[/ID] links into the
 * screen's messages.
 */
public class CustomWebViewClient extends WebViewClient
{
	private final GameScreen _screen;
	private final WebView _view;
	private final ProgressBar _progress;

	public CustomWebViewClient(Game game, GameActivity activity, WebView view, GameScreen screen, ProgressBar progress)
	{
		_screen = screen;
		_view = view;
		_progress = progress;
	}

	@Override
	public void onPageStarted(WebView view, String sUrl, Bitmap favicon)
	{
		_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String sUrl)
	{
		_progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String sUrl)
	{
		if (!sUrl.startsWith("game://"))
		{
			// False lets the WebView load any ordinary page as normal.
			return false;
		}
		String[] parts = sUrl.substring("game://".length()).split("/", 2);
		String sAction = parts[0];
		if (sAction.equals("offers"))
		{
			_screen.sendMessageToUI(GameScreen.TAPJOY_OFFERWALL, null);
		}
		else if (sAction.equals("featured"))
		{
			_screen.sendMessageToUI(GameScreen.TAPJOY_FULLSCREEN_FEATURE, null);
		}
		else if (sAction.equals("sponsorpay"))
		{
			_screen.sendMessageToUI(GameScreen.OPEN_SPONSORPAY, null);
		}
		else if (sAction.equals("appcircle"))
		{
			_screen.sendMessageToUI(GameScreen.OPEN_FLURRY_APPCIRCLE, null);
		}
		else if (sAction.equals("papaya"))
		{
			_screen.sendMessageToUI(GameScreen.OPEN_PAPAYA, null);
		}
		else if (sAction.equals("chartboost"))
		{
			_screen.sendMessageToUI(GameScreen.OPEN_CHARTBOOST_MORE, null);
		}
		else if (sAction.equals("buystars") && parts.length > 1)
		{
			_screen.sendMessageToUI(GameScreen.BUY_STARS, parts[1]);
		}
		else if (sAction.equals("close"))
		{
			// the overlay that holds this page
			_screen.sendMessageToUI(((View) _view.getParent()).getId(), GameScreen.INVISIBLE_INT);
		}
		return true;
	}
}
