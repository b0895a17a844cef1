/*
 * Displays a bundled HTML dialog whose name is the view's object value. reloadData loads the asset
 * "dialog-<name>.html", injects a viewport sized to the response display size (or the default one)
 * and an embedded font, then loads the result into a WebView. The WebView stays transparent until
 * the page finishes, then turns white and the view becomes visible.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HtmlUtils;

import org.apache.commons.lang3.StringUtils;

public class DialogWebView extends ObjectView<String>
{

	private static final String TAG = DialogWebView.class.getSimpleName();
	public WebView vwWebView;
	protected boolean pending = true;

	public DialogWebView(Context context)
	{
		super(context);
	}

	public DialogWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DialogWebView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void reloadData()
	{
		Log.d(TAG, "reloadData");
		// Returns early until both the name and the WebView exist; onInflate calls it again once
		// the WebView is set.
		if (object == null)
		{
			return;
		}
		if (vwWebView == null)
		{
			return;
		}

		Log.d(TAG, "reloadData...");

		// For example, an object of "terms" reads "dialog-terms.html".
		String html = AssetsEx.getString("dialog-" + object + ".html");
		html = HtmlUtils.injectViewPort(html, PLResponse.getInstance() != null ? PLResponse.getInstance().getDisplaySize() : DisplayEx.getDefaultDisplaySize());
		html = HtmlUtils.injectFont(html, "Outfit", "file:///android_asset/outfit.ttf");

		Log.d(TAG, "reloadData w " + StringUtils.length(html) + " bytes");
		vwWebView.loadDataWithBaseURL(null, html, MimeTypeConstants.HTML.value, "UTF-8", null);
	}

	@Override
	protected void onInflate(Context context)
	{
		setContentView(R.layout.dialog_web);
		vwWebView = findViewById(R.id.vwWebView);
		onInflateWebView(vwWebView);
		reloadData();
	}

	private void onInflateWebView(WebView webView)
	{
		// Scale 1 with overview mode and a wide viewport starts fully zoomed out, so the page fits
		// the view width.
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

		// Enable javascript
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); // Ensure the WebView fills all the assigned space

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				ThreadEx.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The background and visibility change only after loading, so a
						// half-rendered page is not seen.
						webView.setBackgroundColor(Color.WHITE);
						setVisibility(VISIBLE);
					}
				});
			}
		});

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
	}

	@Override
	public boolean isOpaque()
	{
		return false;
	}

	@Override
	public boolean hasOverlappingRendering()
	{
		return false;
	}
}
