/*
 * Downloads an APK from the URL in the start intent's "url" extra through the system
 * DownloadManager into the public Downloads directory, then opens the package installer when that
 * download completes. onStartCommand registers a completion receiver and then enqueues the
 * request; startDownload stores dm and downloadId, which the receiver reads to match the broadcast
 * and find the saved file. After launching the installer the service stops itself, and onDestroy
 * unregisters the receiver.
 */
package com.jalvotec.util;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class DownloadService extends Service {

	private String ApkUrl  = null;
	private String ApkFileName = null;
	private DownloadManager dm;
    private long downloadId;
	private BroadcastReceiver receiver;
	
	protected static final String TAG = "DownloadService";
		
	@Override
	public IBinder onBind(Intent intent){
		Log.i(TAG, "onBind");
		// Binding is not supported; the service is only started.
		return null;
	}	
		
	@Override
	public void onCreate(){
		super.onCreate();
		Log.i(TAG, "onCreate");
	}
	
	 
	@Override
	public void onStart(Intent i, int startId){
        super.onStart(i, startId);
        Log.i(TAG, "start");
    }

	@Override
	public int onStartCommand(Intent intent,int flag,int startId){
		/*
		 * 需要后台下载新的版本
		 * */
		
		ApkUrl = intent.getStringExtra("url");
		// The file name is everything after the last '/', so "a/b/app.apk" gives "app.apk"; with
		// no slash lastIndexOf returns -1 and the whole string is used.
		ApkFileName = ApkUrl.substring(ApkUrl.lastIndexOf("/")+1);
		Log.i(TAG, "onStartCommand:"+ "ApkFileName = " + ApkFileName + ",ApkUrl = " + ApkUrl);
		
		// 再次启动时先注销上次的广播接收器
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		 receiver = new BroadcastReceiver(){
	        @Override 
	        public void onReceive(Context context, Intent intent) { 
	        	// The completion broadcast covers every DownloadManager download; -1 is the
	        	// default when the id extra is missing, and any id other than ours is ignored.
	        	long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1); 
	        	if (reference != downloadId) {
	        		return;
	        	}
	        	DownloadManager.Query myDownloadQuery = new DownloadManager.Query(); 
	        	myDownloadQuery.setFilterById(reference); 
	        	// Falls back to the bare file name if the query returns no row.
	        	String filePath = ApkFileName;
	        	Cursor myDownload = dm.query(myDownloadQuery); 
	        	if (myDownload.moveToFirst()) { 
	        	    int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME); 
	        	    int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI); 
	        	    filePath = myDownload.getString(fileNameIdx); 
	        	    String fileUri = myDownload.getString(fileUriIdx); 
	        	    Log.i(TAG,"下载的文件名："+filePath+" :来自URL： "+fileUri); 
	        	} 
	        	myDownload.close(); 
	        	
	                Log.i(TAG , ApkFileName + "  下载完成，准备安装");
	                
	          
	                //安装应用
	                Intent intent_install = new Intent(Intent.ACTION_VIEW);
	                // Starting an activity from a Service context requires a new task.
	                intent_install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent_install.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
	                
	                startActivity(intent_install);
	                
	            	// Stopping triggers onDestroy, which unregisters this receiver.
	            	stopSelf();

	        }};
	 
	    	//注册广播事件
	    	registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
	    	
	    	//启动下载进程
			startDownload();
		// 被系统杀死后重新投递原来的 intent（START_STICKY 会投递 null，取不到下载地址）
		return START_REDELIVER_INTENT;
	}
		
	@Override 
	public void onDestroy() { 
		//服务销毁,取消注册
	    unregisterReceiver(receiver);
	    super.onDestroy(); 
	} 

	private void startDownload(){
		Log.i(TAG, "开始下载" + ApkUrl + ",保存到："+ Environment.DIRECTORY_DOWNLOADS);
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);    
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ApkUrl)); 
		request.setMimeType("application/vnd.android.package-archive");
		request.setTitle("有好茶版本升级");
		request.setDescription("茶友交流沟通平台");
		
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ApkFileName);
		
		downloadId = dm.enqueue(request);  
	}
}
