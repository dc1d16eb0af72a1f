/*
 * Wraps a WebView inflated from a layout into a given container and loads either a remote URL or
 * an HTML asset, with an optional action button. Both load methods post their work to the main
 * looper with a 100 ms delay and silently drop any exception. For remote pages, the nested client
 * keeps navigation inside the view and shows a progress dialog, held in pd, while each page loads.
 */
package com.mivelin.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class BrowserView {
	public WebView browserView;
	View contentView;
	TextView buttonAction;
	public Context ctx;
	public View self;


	/**
	 * The layout is inflated without a parent and then added to the container, so the view is
	 * attached as soon as the object exists.
	 */
	public BrowserView(Context context, LinearLayout container) {
		contentView = LayoutInflater.from(context).inflate(R.layout.part_browser,null);
		this.ctx = context;
		browserView = (WebView) contentView.findViewById(R.id.browserView);
		buttonAction = (TextView) contentView.findViewById(R.id.buttonAction);
		container.addView(contentView);
		self = contentView;


	}

	public void setWebView(String url){
		new Handler(Looper.getMainLooper()).postDelayed(()->{
		 try{

 			 browserView.getSettings().setJavaScriptEnabled(true);
			 browserView.loadUrl(url);
			 browserView.setInitialScale(1);
			 browserView.getSettings().setBuiltInZoomControls(true);
			 browserView.getSettings().setLoadWithOverviewMode(true);
			 browserView.getSettings().setUseWideViewPort(true);
			 browserView.setWebViewClient(new myWebClient());
			 }catch(Exception e){

			 }},100);
	}

	public void setWebViewLocal(String path){
		new Handler(Looper.getMainLooper()).postDelayed(()->{
		 try{
			 browserView.getSettings().setDefaultTextEncodingName("utf-8");
			 browserView.getSettings().setJavaScriptEnabled(true);
			 // getHtmlFromAsset returns null when reading fails, and that value is passed straight
			 // to the load call, with a null base URL.
			 browserView.loadDataWithBaseURL(null, getHtmlFromAsset(path), "text/html", "UTF-8", null);
			 }catch(Exception e){

			 }},100);
	}

	public void setAction(String caption,View.OnClickListener action){
		buttonAction.setVisibility(View.VISIBLE);
		buttonAction.setText(caption);
		buttonAction.setOnClickListener(action);

	}

	private String getHtmlFromAsset(String path) {
	    String html = null;
	    StringBuilder buf = new StringBuilder();
	    InputStream is = null;

	    try {
	        is = ctx.getAssets().open(path);
	        if (is != null) {
	        	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            String str;
	            // readLine strips line endings and nothing puts them back, so the lines of the
	            // asset are joined without any line break.
	            while ((str=br.readLine())!= null) {
	                buf.append(str);
	            }
	            html = buf.toString();
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (is != null) try { is.close(); } catch (IOException e) { }
	    }
	    return html;
	}

	/**
	 * Returns an empty string for a null stream; otherwise it decodes the stream as UTF-8 in
	 * 1024-char chunks until read returns -1, leaving the stream open for the caller.
	 */
	public static String StreamToString(InputStream stream) throws IOException {
	    if (stream == null)  return "";
	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	    int n;
	    while ((n = reader.read(buffer)) != -1) {
	        writer.write(buffer, 0, n);
	    }
	    return writer.toString();

	 }

	public ProgressDialog pd;

	public class myWebClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 super.onPageStarted(view, url, favicon);
			 // Each page start dismisses any dialog still held in pd before replacing it; the
			 // current one is dismissed when a page finishes.
			 if (pd!=null) pd.dismiss();
			 pd=ProgressDialog.show(ctx, "Loading", "Please wait");

			}

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	            // Every link is loaded in this same view and true is returned, so navigation never
	            // leaves the WebView.
	            view.loadUrl(url);
	            return true;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        // pd still points at the dismissed dialog afterwards; the next page start dismisses it
	        // again before showing a new one.
	        if (pd!=null)
	        {
	            pd.dismiss();
	        }
	    }


	}

	public View getView() {
		return self;
	}
}
