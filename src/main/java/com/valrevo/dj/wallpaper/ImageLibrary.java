/*
 * Shows a wallpaper site in a full-screen WebView and downloads the image a page picks into local
 * storage. Page script calls clickOnAndroid on the bridge, which checks storage and passes the
 * encoded request to downLoadFile. downLoadFile works out the remote and local paths, then either
 * opens GridActivity at once when the file already exists or starts a downTask. The task starts a
 * MultiDownloadNew transfer and a polling thread that reports to the ApkWebViewtemp handler, which
 * updates the spinner and, at the end, opens GridActivity or deletes the temp folder. The static
 * stopDownload flag, set by Back or by the No button of showInfo, ends the polling early.
 */
package com.valrevo.dj.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.FileUtil;
import com.valrevo.dj.utils.MultiDownloadNew;
import com.valrevo.dj.utils.Protocals;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

public class ImageLibrary extends Activity {
	
	
	private  final String TAG = "ImageLibrary";
	final Activity context = this;
	private  WebView mWebView ;
	
	private String strBookMark = "";
	private String strUrl = "";
	private String strCurrDestFile = "";
	private AdView adView;
	
	private static final String PATH = "/sdcard/download/";
	private static final int DIALOG1 = 1;
	private static final int DIALOG2 = 2;
	private static final int DIALOG3 = 3;
	private static final int DIALOG5 = 5;
	private static final int DIALOG6 = 6;

	/**
	 * Static, so every instance and the polling thread share it; downLoadFile clears it before
	 * each new task and the poll loop checks it every 200 ms.
	 */
	private static boolean stopDownload = false;

	private static boolean contDownload = false;

	/**
	 * Single spinner dialog, created lazily by setProgress and dropped by stopProgress; null means
	 * none is showing.
	 */
	public ProgressDialog pd;

	private AlertDialog.Builder progressBuilder;

	private  File apk;

	/**
	 * Root that every requested page URL must start with; downLoadFile rejects anything else.
	 */
	private static String strHomeRootURL = "http://www.wallpapers.example/wallpaperall/";
	/**
	 * Start page; its directory, up to and including the last slash, is the prefix that
	 * downLoadFile strips to get an image's relative path.
	 */
	private static String strDownURL ="http://www.wallpapers.example/wallpaperall/index1.html";
	
	private Thread tdDownload = null;
	/**
	 * Temp folder of the current transfer, set by doInBackground and deleted by the handler when a
	 * download stops without finishing.
	 */
	private String bookFolder = "";
	private String strURLFold ="";
	private String bookFileName="";
	
	private downTask task = null; 

	public final String gotourl="http://store.apkshare.com/item_details.php?softid=3279&p=1&c=001002";
	
    public URL gUrl;
    ImageView mGoBack; 
    LinearLayout webparent;
   
    public ImageLibrary(){
    	  // The constructor runs on the main thread, so this handler delivers the polling thread's
    	  // messages on the UI thread.
    	  handler = new ApkWebViewtemp();
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		// Must come before setContentView, otherwise the platform throws; it enables the title-bar
		// progress driven by the chrome client.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.wp_image_library);
		// Stores the site root in the shared static field of Protocals.
		Protocals.strHomeRootURL = strHomeRootURL;

		mWebView = (WebView) findViewById(R.id.web);

		WebSettings webSettings = mWebView.getSettings();
		// Needed so page script can call the bridge registered below.
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		
		mWebView.setWebChromeClient(new WebChromeClient() {		
			public void onProgressChanged(WebView view, int progress) {
				context.setProgress(progress * 100);
			}
		});
		
		//set up webview
		
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// Keeps link navigation inside this WebView.
		mWebView.setWebViewClient(new MyWebClient());
		// Exposes clickOnAndroid to page script under the name zhuazhua.
		mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "zhuazhua");

		mWebView.loadUrl(strDownURL);

		Log.v("startSocketMonitor", strDownURL);
		
		String strAds = "YOUR_AD_UNIT_ID";
		adView = new AdView(this, AdSize.BANNER, strAds);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
	}

	public void setInfo(String msgTitle, String msgString) {

		AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);

		myDialogBuilder.setTitle(msgTitle);

		if (!msgString.equalsIgnoreCase(""))
			myDialogBuilder.setMessage(msgString);
		myDialogBuilder.create();

		myDialogBuilder.setPositiveButton(this.getResources().getString(
				R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		myDialogBuilder.setNegativeButton(this.getResources().getString(
				R.string.btn_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

	}

	/**
	 * The No button sets stopDownload, which makes the polling thread leave its loop and report
	 * the download as stopped.
	 */
	public void showInfo(String msgTitle,
			String msgString) {

		progressBuilder = new AlertDialog.Builder(this);

		progressBuilder.setTitle(msgTitle);
		progressBuilder.setMessage(msgString);
		progressBuilder.setCancelable(true);
		progressBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						stopDownload = true;
					}
				});

		progressBuilder.create();
		progressBuilder.show();

	}
	
	/**
	 * Only DIALOG1 (download error) and DIALOG3 (no external storage) are built here; any other id
	 * yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG1:
			dialog = buildDialog1(ImageLibrary.this);
			break;
		case DIALOG3:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_nosdcard)
					.setPositiveButton(R.string.btn_ok, null).create();
			break;
		}
		return dialog;
	}
	
	private Dialog buildDialog1(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setTitle(ImageLibrary.this.getResources().getString(R.string.tips_download_error))
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		return builder.create();
	}
	
	Handler handler;
	
	/**
	 * Back always dismisses the spinner and sets stopDownload, so a running download is abandoned.
	 * It then steps back in the page history if there is one, and otherwise falls through to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	      Log.i(TAG, " ==========> onKeyDown  called KeyEvent.KEYCODE_BACK ");
	      
	      stopProgress();
	      ImageLibrary.stopDownload = true;
	      
	      Log.i(TAG,"  ==========>  onKeyDown  called KeyEvent.KEYCODE_BACK stopDownload = "+stopDownload);
	      
	    
	     if (mWebView.canGoBack()) {
	    	 mWebView.goBack();
	      return true;
	      } 
	    }
	    
	    return super.onKeyDown(keyCode, event);
	  }
	
	/**
	 * 软件退出提示信息
	 */
	public void quitSystem() {
		// Yes finishes the activity; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.title_notice))
		.setMessage(this.getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon).setPositiveButton(
				this.getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setNegativeButton(this.getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
	}

	final class MyWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int progress) {
			// WebView reports 0 to 100 while the window progress bar spans 0 to 10000, hence the
			// factor of 100: 50 percent becomes 5000.
			context.setProgress(progress * 100);
		}

		// js alert 
		public boolean onJsAlert(WebView view, String url,
				String message, JsResult result) {
			Log.v("startSocketMonitor", " onJsAlert called url " + url);
			Log.v("startSocketMonitor", " onJsAlert called message " + message);
			// Confirms the alert straight away and returns true, so page alerts are only logged
			// and no dialog appears.
			result.confirm();

			return true;
		}
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	final class MyWebClient extends WebViewClient {
		/**
		 * Loading the URL here and returning true keeps every link in this WebView instead of
		 * handing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("ImageLibrary", "url = " + url);

			view.loadUrl(url);
			
			return true;
		}

	}

	/**
	 * Expects two parts joined by |||: a page URL whose last character is dropped, and an image
	 * file name. Any other number of parts does nothing further. Example: root + "cat/sub/" and
	 * "a.jpg" give category "sub", base root + "cat", relative path "cat", local file
	 * strWallDownload + "cat/a.jpg" and remote file root + "cat/a.jpg".
	 */
	protected void downLoadFile(String httpUrl) {
			// Shows the spinner at 0, because an empty string counts as 0 in setProgress.
			setProgress("");
			
			String[] strTmpArray = httpUrl.split("\\|\\|\\|");
			if (strTmpArray.length == 2) {
				String  strLocalImg = "";
				String strCatNameString = "";
				String strWebImgRootURL = "";
				String strRelativePath = "";
				String strURLBase ="";
				String[] arrParam = new String[3];
				
				Log.i(TAG, "downLoadFile: parmIn=" + httpUrl);
				
				// Drops the last character of the page URL, then splits off its last segment as
				// the category and keeps the rest as the base URL.
				strURLBase = strTmpArray[0].substring(0, strTmpArray[0].length() - 1);
			
				strCatNameString = strURLBase.substring(strURLBase.lastIndexOf("/")+1);
				
				strURLBase = strURLBase.substring(0, strURLBase.lastIndexOf("/"));
				
				Log.i(TAG, "strURLBase: " + strURLBase);
				
				strWebImgRootURL = strDownURL.substring(0,strDownURL.lastIndexOf("/")+1);
				Log.i(TAG, "strWebImgRootURL: " + strWebImgRootURL);
	
				// The relative path stays empty when the base is not longer than the start page's
				// directory, so the file lands directly in the download folder.
				if(strWebImgRootURL.length()<strURLBase.length())
				strRelativePath = strURLBase.substring(strWebImgRootURL.length());
				
				Log.i(TAG, "strRelativePath: " + strRelativePath);
	
				strLocalImg = DefUtils.strWallDownload+ strRelativePath + "/" + strTmpArray[1];
				
				// Both checks must pass. The page URL must lie under the site root, and the
				// canonical local path must stay within the download folder, so a name containing
				// .. cannot place the file elsewhere.
				if (!strTmpArray[0].startsWith(strHomeRootURL)
						|| !isInsideFolder(DefUtils.strWallDownload, strLocalImg)) {
					Log.i(TAG, "downLoadFile: url outside the site or path outside download folder " + httpUrl);
					stopProgress();
					return;
				}
				
				// Bookmark layout handed to the grid: category|||page URL|||local path.
				strBookMark = strCatNameString + "|||" + strTmpArray[0]+ "|||" + strLocalImg;
				
				
				strUrl = strTmpArray[0];
				
				arrParam[0] = strURLBase + "/" + strTmpArray[1];
				arrParam[1] = strLocalImg;
				// Thread count as text, parsed by doInBackground.
				arrParam[2] = "1";
	
				Log.i(TAG, "adoInBackground0: " + arrParam[0]);
				Log.i(TAG, "adoInBackground1: " +arrParam[1]);
				Log.i(TAG, "adoInBackground2: " +arrParam[2]);
				Log.i(TAG, "astrBookMark: " + strBookMark);
				
				// An existing file skips the download and opens the grid immediately.
				if (FileUtil.fileExist(strLocalImg)) {
					
					startGridActivity();
					stopProgress();
						
				}else{
					Log.i(TAG,"task started");
					// Reset so that a Back press during an earlier download does not end this one
					// at once.
					stopDownload = false;
					task = new downTask();  
			        task.execute(arrParam);  
				}
				
			    }
	
	}
	
	
	/**
	 * Compares canonical paths, so .. segments and links are resolved first. A separator is
	 * appended to the base so that /a/bc does not count as inside /a/b. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath.endsWith(File.separator)
							? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
      	inflater.inflate(R.menu.wp_apk_menu, menu);
	        return super.onCreateOptionsMenu(menu);
	    }
	   
	    /**
	     * Called when a menu item is selected.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	super.onOptionsItemSelected(item);
	        int itemId = item.getItemId();        
	        // Only refresh is handled, by reloading the current page; every item returns true.
	        switch (itemId) {
				
				case R.id.refresh:
					
					mWebView.reload();
					break;

				default:
				break;
			}
			
	        return true;
	    }
	    
	    /**
	     * Sends the page URL and bookmark that downLoadFile stored as the extras url and bookmark,
	     * so those fields must be filled before this runs.
	     */
	    private void startGridActivity(){
	    	Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			bundle.putString("url", strUrl);
			bundle.putString("bookmark", strBookMark);
			intent.putExtras(bundle);
			intent.setClass(this, GridActivity.class);
			this.startActivity(intent);
	    	
	    }
	    
	  
		final class DemoJavaScriptInterface {

			DemoJavaScriptInterface() {

			}

			public void clickOnAndroid(final String httpUrl) {
				// The page calls this on the bridge's thread; the dialogs and the download task
				// start on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Log.v(TAG, "we clickOnAndroid called " + httpUrl);

						String sdcardState = Environment.getExternalStorageState();
						// Without mounted external storage the download is refused and DIALOG3
						// explains why.
						if (Environment.MEDIA_MOUNTED.equals(sdcardState)){

							downLoadFile(httpUrl);

						}else{
							showDialog(DIALOG3);
						}
					}
				});
			}
			
			
		}
	    
		public void stopProgress() {
			
			if (pd != null) 
				{
					pd.dismiss();
					pd = null;
				}
		}

		/**
		 * An empty string counts as 0; any other text must be an integer or parseInt throws. The
		 * dialog is created only when none is showing; later calls just update the value.
		 */
		public void setProgress(String strPercent) {
			 
			System.out.println("----------> strPercent = " + strPercent);
			String msg = this.getResources().getString(
					R.string.msg_setWallpaper_body);
			
			int iPct = 0;
			if (!strPercent.equals(""))
				iPct = Integer.parseInt(strPercent);
				
			//process dialog
			if(pd==null)
			{
				pd = new ProgressDialog(this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(msg);
				pd.show();
			}
			pd.setProgress(iPct);
		}

		/**
		 * Message codes: 1 finished, 2 progress with the percent text in obj, -1 interrupted poll,
		 * 5 and 6 stopped early with the temp folder deleted. Any other code resets the progress
		 * to 0.
		 */
		class ApkWebViewtemp extends Handler{
			 @Override
		        public void handleMessage(Message msg) {
					Log.i(TAG, "handleMessage  msg.what = "+msg.what);
					switch (msg.what) {

					case 1:
						
						
						startGridActivity();
						stopProgress();
						break;

					case -1:

						stopProgress();
						// Shows the download error dialog built by buildDialog1.
						showDialog(DIALOG1);

						break;
					case 2:
						
						setProgress((String)msg.obj);
						break;
						
					case 5:						
						stopProgress();
						
						try {
							// A failed delete is only printed, so the dialog below still appears.
							FileUtil.delFolder(bookFolder);
							
							
							} catch (Exception e) {
								e.printStackTrace();
								
							}
						showDialog(DIALOG5);
												
						
						break;	
						
					case 6:						
						stopProgress();
						
						try {
							FileUtil.delFolder(bookFolder);
							
							
							} catch (Exception e) {
								e.printStackTrace();
								
							}
												
						
						break;	

					default:
						
						setProgress("0");
					}
				}
			}
			
			/**
			 * doInBackground starts the transfer and a separate polling thread, then returns at
			 * once. Completion therefore reaches the activity through the handler, not through the
			 * AsyncTask callbacks.
			 */
			class downTask extends AsyncTask{  
				
				private  MultiDownloadNew multiDownload;
				
				
			 @Override  
		            protected void onCancelled() {
				 super.onCancelled();  
			 }
		            @Override
		            protected Object doInBackground(Object[] params) { 
		            	Log.i(TAG, "doInBackground: m0 "+params[0]);
		            	Log.i(TAG, "doInBackground: m1 "+params[1]);
		            	Log.i(TAG, "doInBackground: m2 "+params[2]);
		            	// Shared with the handler, which deletes this folder when a download ends
		            	// unfinished.
		            	bookFolder = DefUtils.strWallTemp;
		            	
		            	// The params are the remote URL, the local path and the thread count as
		            	// text, in that order.
		            	int startThread = Integer.parseInt((String)params[2]);
		            	
		            	Log.i(TAG, "doInBackground: "+ bookFolder);
		            	
		            		multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolder);
		            	
		            	multiDownload.start();
		                
		                tdDownload = new Thread(new Runnable() {
		        			public void run() {
		        				long start = new Date().getTime();
		        				long lastdata = 0;
		        				long currData = 0;
		        				Log.i(TAG, "doInBackground: 3");
		        				// Polls every 200 ms until the transfer reaches 100 percent,
		        				// reports that it has ended, or stopDownload is set.
		        				while (multiDownload.getPercntInt() < 100 && !multiDownload.isEnded()) {
		        					Log.i(TAG, "downloading..."+multiDownload.getPercntInt());
		        					if (stopDownload) {
		        						break;
		        					}

		        					try {
		        						Thread.sleep(200);
		        						long stop = new Date().getTime();
		        						currData = multiDownload.getFileDownloadTotal();
		        						if (currData != lastdata) {
		        							lastdata = currData;
		        						}
		        						Message m = new Message();
		        						m.obj = ""+multiDownload.getPercntInt();
		        						m.what = 2;
		        						// Each poll sends the current percent as text with code 2.
		        						handler.sendMessage(m);
		        						
		        					} catch (InterruptedException err1) {
		        						// An interrupted sleep reports an error, but the loop
		        						// keeps polling.
		        						Message m = new Message();
		        						m.what = -1;
		        						handler.sendMessage(m);

		        					}

		        				}
		        				
		        				Message m = new Message();
		        				System.out.println("multiDownload.getPercntInt() = "+multiDownload.getPercntInt()); 
		        				System.out.println("stopDownload = "+stopDownload); 
		        				// Only a full 100 percent counts as success; ending or stopping at
		        				// any lower value sends 6, which deletes the temp folder.
		        				if (multiDownload.getPercntInt() == 100) {

		        					m.what = 1;
		        				} else {

		        					m.what = 6;

		        				}
		        				handler.sendMessage(m);
		        				
		        			}
		        		});
		                
		        		tdDownload.start();
		        		
		                return true; 
		            }
		            
		            protected void onProgressUpdate(int percent) {
		            }            
		            
		            @Override
		            protected void onPreExecute() { 
		                
		            }
		            
		            protected void onPostExecute(String result) {             
		                
		            }
			}

}
