/*
 * Hosts a WebView that opens one start URL by POSTing form parameters built from the launching
 * Intent, framed by back, reload, close and share buttons. onCreate reads the "StartFrom" extra,
 * picks initUrl and, for articles, prepares a share icon; initSettings then configures the WebView
 * and installs both client objects before LoadPage posts to initUrl, so LoadPage needs StartFrom
 * and mWebView set first. The WebViewClient keeps URLs accepted by URLs.isOwnServer in the view
 * and sends the rest to an external ACTION_VIEW intent, while the WebChromeClient shows page
 * dialogs natively and swaps in full-screen custom views. Page script reaches the app through
 * AndroidBridge, registered as "android", which shows toasts and starts payments through
 * MainTabActivity._instance.
 */
package com.jalvotec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.MainTabActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvitra.guard.R;
import com.callatix.MD5Util;
import com.callatix.WeiXinUtil;

import org.apache.http.util.EncodingUtils;

/*
 * @description: to load an embedded webview to
 * 				 link an URL
 */
public class WebActivity extends Activity {
	private static final String TAG = "WebActivity";

	private String imsi, imei;

	private WebView mWebView;
	private TextView UrlTitleView;
	private ProgressBar mProgress;
	private ImageButton BtnGoBack, BtnClose, BtnShare,BtnReload;
	/**
	 * Written by the download thread started in onCreate and read on the UI thread when sharing,
	 * hence volatile; until that download returns it keeps its previous value, which is null at
	 * first.
	 */
	private volatile Bitmap IconThumb;

	private String ArticleID, ArticleTiTle, IconURL;
	private String StartFrom;
	private Context mContext;

	private String Mobile_type,PK_Name;
	public View view;
	public AlertDialog dialog;
	
	private String UrlType="";
	
	/**
	 * Points at the most recently created instance, assigned at the start of onCreate.
	 */
	public static WebActivity _instance = null;
	/**
	 * Keeps this default when StartFrom is neither "MyOrder" nor "Article"; the button setup at
	 * the end of onCreate compares against the same constant to choose between share and reload.
	 */
	public String initUrl = URLs.Mall_Order_URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_instance = this;
		mContext = this;
		// 去掉Window的Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		Bundle bundle = this.getIntent().getExtras();
		String Url = bundle.getString("URL");
		// StartFrom must be non-null: it is compared with equals here, in LoadPage and in
		// onPageFinished, and a null value would throw at each of them.
		StartFrom = bundle.getString("StartFrom"); // 判断是从哪里来，加载不同的链接

		if (StartFrom.equals("MyOrder")) {
			initUrl = URLs.Mall_Order_URL;
			Log.i(TAG, "来自我的订单," + initUrl);
		} else if (StartFrom.equals("Article")) {
			Log.i(TAG, "来自文章模块");
			ArticleID = bundle.getString("ArticleID");
			ArticleTiTle = bundle.getString("ArticleTiTle");
			IconURL = bundle.getString("IconURL");
			initUrl = Url;

			// An http(s) icon is fetched on a worker thread because loadImageSync blocks until the
			// image arrives; any other value falls back to the bundled icon32 drawable, decoded at
			// once.
			if (IconURL.startsWith("http")) {
				new Thread(new Runnable() {
					public void run() {
						Log.i(TAG, "线程下载文章图标：" + IconURL);
						IconThumb = ImageLoader.getInstance().loadImageSync(
								IconURL);
					}
				}).start();
			} else {
				// 当图标链接为drawable目录时
				IconThumb = BitmapFactory.decodeResource(mContext
						.getResources(), R.drawable.icon32);
			}
			Log.i(TAG, "initUrl = " + initUrl + ",ArticleID = " + ArticleID);
		}

		mProgress = (ProgressBar) findViewById(R.id.LoadProgressBar);
		// Hidden until onPageStarted makes it visible; onPageFinished and onReceivedError hide it
		// again.
		mProgress.setVisibility(View.GONE);
		UrlTitleView = (TextView) findViewById(R.id.Url_Title);

		BtnGoBack = (ImageButton) findViewById(R.id.imageButton_goback);
		BtnGoBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else
					Toast.makeText(WebActivity.this, "已到最前一页", Toast.LENGTH_SHORT).show();
			}
		});
		
		BtnReload = (ImageButton) findViewById(R.id.imgBtn_reload);
		BtnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Reload posts initUrl again with freshly built parameters instead of calling
				// WebView.reload, so after navigating away the user returns to the start page.
				LoadPage(initUrl, "");
			}
		});

		BtnClose = (ImageButton) findViewById(R.id.imageButton_close);
		BtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Must run before LoadPage, because mWebView is only assigned inside initSettings.
		initSettings();
		LoadPage(initUrl, "");

		BtnShare = (ImageButton) findViewById(R.id.imgBtn_share);
		BtnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle("分享到微信");
				builder.setIcon(R.drawable.weixin_icon_48);
				builder.setCancelable(true);

				String[] items = { "朋友圈", "好友" };

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String Title=UrlTitleView.getText().toString();
						String Description="茶友交流平台，好茶共享";
						String ShareURL=initUrl+"?UID="+Keys.Get_Preference(mContext, "UnionID")+"&SNMD="+MD5Util.MD5Encode(ArticleID, "")+"&SN="+ArticleID+"&Title="+MD5Util.MD5Encode(Title, "");
						Log.i(TAG, "要分享的页面："+ShareURL);
						// Item 0 passes true and item 1 passes false as the second argument to
						// ShareWebPageToWeiXin; after either share the activity finishes.
						switch (which) {
						case 0:
							dialog.dismiss();
							WeiXinUtil.ShareWebPageToWeiXin(mContext,
									true,Title,Description,IconThumb,ShareURL);
							WebActivity.this.finish();
							break;

						case 1:
							dialog.dismiss();
							WeiXinUtil.ShareWebPageToWeiXin(mContext,
									false,Title,Description,IconThumb,ShareURL);
							WebActivity.this.finish();
							break;

						case 2:
							dialog.dismiss();
							break;
						}
						Log.i(TAG, "点击的按钮是：" + String.valueOf(which));
					}

				});

				AlertDialog MyDialog = builder.create();
				MyDialog.show();
			};
		});
		// Order pages show only the reload button and every other start URL shows only the share
		// button, so the share path is reached only when initUrl differs from Mall_Order_URL.
		if(initUrl.equals(URLs.Mall_Order_URL))
		{
			BtnShare.setVisibility(View.GONE);
			BtnReload.setVisibility(View.VISIBLE);
		}
		else
		{
			BtnShare.setVisibility(View.VISIBLE);
			BtnReload.setVisibility(View.GONE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		mWebView = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Every method of AndroidBridge marked @JavascriptInterface becomes callable from page
		// script as window.android.<method>.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");

		webSettings.setAppCacheEnabled(true);
		String appCacheDir = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even a stale one, and
		// goes to the network only on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAppCacheMaxSize(1024 * 1024 * 5); // 缓存最多可以有5M

		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);

		webSettings.setDatabaseEnabled(true);
		String databaseDir = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databaseDir);

		webSettings.setGeolocationEnabled(true);//是否允许使用地址位置
		// Geolocation data is stored in the same private directory as the web databases.
		webSettings.setGeolocationDatabasePath(databaseDir);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许通过js打开新窗口

		mWebView.setWebChromeClient(mChromeClient);
		mWebView.setWebViewClient(mWebViewClient);

	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 只有自己服务器的页面在本窗口打开（可调用 android 接口），其它链接交给浏览器
			if (URLs.isOwnServer(url)) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true tells the WebView the app has handled the URL itself; own-server
			// links are reloaded with loadUrl, a plain GET without the POST parameters LoadPage
			// adds.
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			mProgress.setVisibility(View.GONE);
			Log.e(TAG, "浏览器错误,代码是：" + errorCode + ",description ="+description+",failingUrl ="+failingUrl);
			// Any load error replaces the page with the bundled error page; the reload button is
			// the way back to initUrl.
			mWebView.loadUrl("file:///android_asset/www/error.html");
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			Log.e(TAG, "SSl Error,代码是：" + error);
			// cancel() stops the load, so a page whose certificate fails is not displayed and no
			// user override is offered.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgress.setVisibility(View.GONE);

			// Order pages get a fixed title; other pages use the document title cut to 15
			// characters plus "...", e.g. a 20-character title shows its first 15 characters
			// followed by the dots.
			if (StartFrom.equals("MyOrder")) {
				UrlTitleView.setText("我的订单");
			} else {
				String sTitle = view.getTitle();
				if (sTitle.length() > 15) {
					sTitle = sTitle.substring(0, 15) + "...";
				}
				UrlTitleView.setText(sTitle);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i(TAG, "读取中......");
			mProgress.setVisibility(View.VISIBLE);
		}

	};

	private WebChromeClient mChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The progress bar itself is driven by onPageStarted and onPageFinished, not by this
			// callback; here only the activity title is reset when loading reaches 100.
			if (progress == 100) {
				setTitle(R.string.app_name);
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Location access is granted only to origins URLs.isOwnServer accepts, and the false
			// argument keeps the answer from being remembered, so each request is decided again.
			callback.invoke(origin, URLs.isOwnServer(origin), false);

			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page estimated, e.g. an estimate of 2 MB raises the quota
            // to 4 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the space the application cache reports it needs.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
		
		// Hold the full-screen view and its callback while it is showing; a non-null callback
		// means one is already active.
		private View myView = null;  
	    private CustomViewCallback myCallback = null;  

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one is showing is refused by immediately telling its callback
			// the view is hidden.
			if (myCallback != null) {  
	            callback.onCustomViewHidden();  
			} else {
	            // The WebView is removed from its parent and the custom view added in its place;
	            // onHideCustomView reverses this, appending the WebView at the end of the same
	            // parent.
	            ViewGroup parent = (ViewGroup)mWebView.getParent();  
	            parent.removeView(mWebView);  
	            parent.addView(view);  
	            myView = view;  
	            myCallback = callback; 
	            mChromeClient = this;
	        }
		}
		
		@Override
		public void onHideCustomView() {
			// Only acts when a custom view is showing; the callback is notified and cleared before
			// the layout swap so a later onShowCustomView is accepted.
			if (myView != null) {  
	                if (myCallback != null) {  
	                    myCallback.onCustomViewHidden();  
	                    myCallback = null;  
	                }  
	                ViewGroup parent = (ViewGroup) myView.getParent();  
	                parent.removeView(myView);  
	                parent.addView(mWebView);  
	                myView = null;  
	            }  
		}

		@Override
		public boolean onJsAlert(WebView view, String url, final String message,
								 final JsResult result) {
			// The alert is shown through JS_MsgDialog with an empty title, and the result is
			// confirmed at once, so page script resumes without waiting for the user to tap OK.
			JS_MsgDialog("","",message);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url,
				final String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.drawable.icon100);
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			// Not cancelable, so the JsResult is always settled by one of the two buttons and the
			// page never stays blocked on a dismissed dialog.
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	};

	private class AndroidBridge {

		@JavascriptInterface
		public void makeText(String Tips) {
			Toast.makeText(WebActivity.this.getBaseContext(), Tips, Toast.LENGTH_SHORT)
					.show();
		}

		@JavascriptInterface
		public boolean isWXAppInstalledAndSupported() {
			// The boolean goes straight back to the calling script.
			return Keys.isWXAppInstalledAndSupported(mContext);
		}

		@JavascriptInterface
		public void WeiXinPay_BuyProduct(String OrderID, String BuyTitle,
				String ProductPrice) {
			Log.i(TAG, "产品名：" + OrderID + ",价钱：" + ProductPrice);
			// A leading "￥" is stripped before parsing, e.g. "￥12.50" becomes 12.5; text that
			// still is not a number makes parseDouble throw NumberFormatException.
			MainTabActivity._instance.WeiXinBuy(OrderID,
					Double.parseDouble(ProductPrice.replace("￥", "")));
		}

		@JavascriptInterface
		public void AliPay_BuyProduct(String OrderID, String BuyTitle,
				String ProductPrice) {
			Log.i(TAG, "产品名：" + OrderID + ",价钱：" + ProductPrice);
			// The price is parsed exactly as given, so it must be a plain number such as "12.50".
			MainTabActivity._instance.AliBuy(OrderID, BuyTitle,
					Double.parseDouble(ProductPrice));
		}

		@JavascriptInterface
		public void BuyProduct(final String OrderID, final String BuyTitle,
				final String ProductPrice,final String AttachMsg) {
			Log.i(TAG, "产品名：" + OrderID + ",价钱：" + ProductPrice +" 附加消息："+AttachMsg);
			// Each call overwrites the public view and dialog fields; both click listeners dismiss
			// through the dialog field, i.e. the most recently created dialog.
			view = LayoutInflater.from(mContext).inflate(
					R.layout.select_pay_type, null);
			dialog = new AlertDialog.Builder(mContext).create();

			TextView Tv_Title = (TextView) view.findViewById(R.id.tv_sub_name);
			Tv_Title.setText(BuyTitle);
			
			TextView Tv_AttachMsg = (TextView) view.findViewById(R.id.tv_AttachMsg);
			Tv_AttachMsg.setText(AttachMsg);
			Tv_AttachMsg.setVisibility(View.VISIBLE);

			RelativeLayout WeiXinPay_RL = (RelativeLayout) view
					.findViewById(R.id.RL_WeiXinPay);
			WeiXinPay_RL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 判断微信版本
					if (!Keys.isWXAppInstalledAndSupported(mContext)) {
						Log.i(TAG, "没有安装微信，不显示微信支付");
						Toast.makeText(mContext, "请先开通微信，或者用支付宝", Toast.LENGTH_SHORT).show();
					} else {
						MainTabActivity._instance.WeiXinBuy(OrderID,
								Double.parseDouble(ProductPrice.replace("￥", "")));
						dialog.dismiss();
					}
				};
			});

			RelativeLayout AliPay_RL = (RelativeLayout) view
					.findViewById(R.id.RL_AliPay);
			AliPay_RL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainTabActivity._instance.AliBuy(OrderID, BuyTitle,
							Double.parseDouble(ProductPrice));
					dialog.dismiss();
				};
			});

			dialog.show();
			// AlertDialog installs its own layout when it is first shown, so the custom layout is
			// set after show() to replace it.
			dialog.getWindow().setContentView(view);
		}
	}

	/**
	 * Every call shows a new dialog with the bundled icon100 icon; its single button only closes
	 * it, and sIconName is not read.
	 */
	public void JS_MsgDialog(String sIconName, String sTitle, String sMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getBaseContext().getResources().getDrawable(
				R.drawable.icon100));
		builder.setTitle(sTitle);
		builder.setMessage(sMessage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.show();
	}

	// 读取网页
	public void LoadPage(String MyURL, String PostExt) {
		String PostString = "";
		// The model name is URI-encoded because it goes into a form body; the package name keeps
		// only its last segment, e.g. "com.valvitra.guard" becomes "guard".
		Mobile_type=Uri.encode(android.os.Build.MODEL);//取设备型号
		PK_Name= getPackageName();//取得包名
		PK_Name=PK_Name.substring(PK_Name.lastIndexOf(".")+1);//取得包名最后一节
		
		// For any other StartFrom value PostString stays empty and only PostExt is posted.
		if (StartFrom.equals("MyOrder")) {
			Log.i(TAG, "来自我的订单");
			PostString = "Op=go&UID=" + Keys.Get_Preference(mContext, "UnionID")+"&DeviceID="+Keys.DeviceID+"&Mob_type="+Mobile_type+"&PK_Name="+PK_Name;
		} else if (StartFrom.equals("Article")) {
			PostString = "Op=go&UID=" + Keys.Get_Preference(mContext, "UnionID")
					+ "&SNMD=" + MD5Util.MD5Encode(ArticleID, "")
					+ "&SN=" + ArticleID
					+ "&DeviceID=" + Keys.DeviceID
					+"&Mob_type="+Mobile_type+"&PK_Name="+PK_Name;
		}

		// A null PostExt is skipped; the callers in this class pass "", which appends nothing.
		if (PostExt != null) {
			PostString += PostExt;
		}

		// The string is then sent as UTF-8 bytes through postUrl, so the page receives these
		// values as POST form fields rather than in the query string.
		Log.i(TAG, "Post参数:" + PostString);

		// 以Post方式提交参数
		mWebView.postUrl(MyURL, EncodingUtils.getBytes(PostString, "UTF-8"));
	}
}
