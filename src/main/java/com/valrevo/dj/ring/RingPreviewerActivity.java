/*
 * Plays a preview of one entry from a list of audio files passed in the starting intent, and lets
 * the user step through the list, delete the file, or set it as ringtone, notification, alarm or a
 * contact's ringtone. Each entry is a map whose "_dir" key holds the file path and "_title" the
 * shown name. A single MediaPlayer is shared: stopPlay, getCurPlayerDuration and the loader thread
 * in play synchronize on the activity, and MyHandler carries results from background threads back
 * to the views. Each updateView call also moves the background image to the next JPEG in a version
 * folder, and the position is saved on pause.
 */
package com.valrevo.dj.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.AppPreference;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.FileUtil;
import com.valrevo.dj.utils.OtherUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity {

	private static final String TAG = "RingPreviewerActivity";
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	/**
	 * Entries from the "cur_list" extra; null when the extra is missing, a case updateView handles
	 * by hiding the controls.
	 */
	private ArrayList<HashMap<String,Object>> mlist=null;
	/**
	 * Index into mlist; the prev and next buttons change it by one, and updateView hides whichever
	 * button would leave the list.
	 */
	private int miCurIndex;
	
	private MediaPlayer previewPlayer;
	private TextView mTvName;
	
	private ImageView mBtnPlay;
	private ImageView mBtnStop;
	private ImageView mBtnDelete;
	private ImageView mBtnSet;
	
	/**
	 * Choice in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact; the positive
	 * button switches on it.
	 */
	private int miSetType;
	private MyHandler mMyHandler;
	private TextView mTvTime;
	private TextView mTvEnd;
	/**
	 * Formatted duration of the current entry, or "" when unknown; the what=2 message copies it
	 * into the end label.
	 */
	private String mstrCurTotalTime;
	/**
	 * While true, play() resumes the player with start() instead of loading the file again.
	 */
	private boolean mbPause=false;
	private ProgressBar  mProgressBar;	
    private Thread mProgressThread=null;
    /**
     * Written by onDestroy on the UI thread and read by the progress thread, so volatile lets the
     * loop see the change.
     */
    private volatile boolean mbDestroyed=false;
    private RelativeLayout bkLayout;
    private ImageView image;
	/**
	 * Index of the wallpaper last shown; read from preferences here and written back in onPause.
	 */
	private int iWallPos;
	private Bitmap bmpBK1;
    private Animation animation;
    /**
     * Absolute paths of the JPEG files in the version's wall folder; empty when the folder does
     * not exist.
     */
    private ArrayList<String> wallList;
    
    //admob
    private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		Log.v(TAG, "--------------   pos 1");
		
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		Log.v(TAG, "--------------   pos 2");
		Intent intent=getIntent();
		miCurIndex=intent.getIntExtra("cur_index", 0);
		mlist=(ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
		Log.v(TAG, "--------------   pos 3");
		String strVersion=DefUtils.getAppVersion(this.getApplicationContext());
        // Builds strWallPath + "version/<version>/" and removes every space in the whole path, so
        // a version "1.0 beta" gives "1.0beta".
        String curVerWallPath=(DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator).replaceAll(" ", "");
        wallList=getWalls(curVerWallPath);
        iWallPos=AppPreference.getWallPos();
		
		Log.v(TAG, "--------------   pos 4");
		// The player must exist before initView, which registers completion and buffering
		// listeners on it.
		previewPlayer=new MediaPlayer();
		
		mMyHandler=new MyHandler();
		mstrCurTotalTime="";
		Log.v(TAG, "--------------   pos 5");
		initView();
		Log.v(TAG, "--------------   pos 6");
		// Runs after initView because it touches the views; with a non-empty list it starts
		// playing the entry at cur_index.
		updateView();
		Log.v(TAG, "--------------   pos 7");
	}

	/**
	 * Looks up the views and wires each button to a playback, browse, delete or set action, then
	 * builds the progress thread and the ad banner.
	 */
	private void initView() {
		image=(ImageView)findViewById(R.id.image);
		bkLayout=(RelativeLayout)findViewById(R.id.bk_layout);
		mBtnPrev=(ImageButton)findViewById(R.id.btn_previewprev);
		mBtnNext=(ImageButton)findViewById(R.id.btn_previewnext);
		mTvName=(TextView)findViewById(R.id.tv_song_name);
		mProgressBar=(ProgressBar)findViewById(R.id.pbview);

		mBtnPlay = (ImageView)findViewById(R.id.btnplay);
		mBtnStop = (ImageView)findViewById(R.id.btnstop);
		// The delete action is attached to the view with id btnpause.
		mBtnDelete = (ImageView)findViewById(R.id.btnpause);
		mBtnSet = (ImageView)findViewById(R.id.btnset);
		
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stopPlayControl();
				--miCurIndex;
				if(mbPause){
					mbPause=false;
				}	
				// Probes the new entry's length on the UI thread before what=2 is posted, so the
				// handler shows the new total, not the old one.
				mstrCurTotalTime=getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stopPlayControl();
				++miCurIndex;
				if(mbPause){
					mbPause=false;
				}
												
				mstrCurTotalTime=getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		
		mBtnSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stopPlay();
				// A new dialog is built and shown on every click.
				onCreateDialog(1).show();
			}
		});
		
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stopPlay();
				confirmDelete();
			}
		});
		
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				play();
			}			
		});
		
		mBtnStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
		});
		
		// After the end of a file the bar is filled, the player goes back to idle so the next
		// play() can set a data source, and what=2 resets the elapsed label to "0:00".
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				try{
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				}catch(Exception e){
				}					
			}
		});
		
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try{
					// Buffering percentages are applied only while not paused.
					if(!mbPause){
						mProgressBar.setProgress(percent);
					}       							
				}catch(Exception e){
				}
			}
		});
		mTvTime=(TextView)findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd=(TextView)findViewById(R.id.tvend);
		// getCurPlayerDuration indexes the list, so it is only called when there is an entry.
		if((mlist!=null)&&(mlist.size()>0)){
			mstrCurTotalTime=getCurPlayerDuration();
		}
		mTvEnd.setText(mstrCurTotalTime);
		// Once a second, posts the play position as whole seconds with what=1. For example, 65400
		// ms becomes 65. The bar's max is the duration in milliseconds, set in play(). The thread
		// is started from play(), not here, and ends when the activity is destroyed.
		mProgressThread=new Thread(new Runnable() {
			public void run() {
		         while(!mbDestroyed){
		        	 int iSeconds=0;
		        	 if((previewPlayer!=null)&&(previewPlayer.isPlaying())){
		        		 iSeconds=previewPlayer.getCurrentPosition();
		        	 }
		        	  // When nothing is playing iSeconds stays 0, so the bar drops back to its
		        	  // start once playback stops.
		        	  mProgressBar.setProgress(iSeconds);
		        	  Message message =new Message();
			          message.what=1;
			          if(mstrCurTotalTime.length()>0){
			        	  System.out.println("message.obj"+message.obj);
			        	  message.obj=OtherUtil.FormatDuration(iSeconds/1000);;
			          }else{
			        	  message.obj=OtherUtil.FormatDuration(iSeconds/1000); 
			          }
		        	  Log.e("e", "===============================:"+message); 
			          // The formatted time goes through the handler so the label is set on the UI
			          // thread.
			          mMyHandler.sendMessage(message);
			          try{
			              Thread.sleep(1000);
			          }catch(Exception ex){
			        	  ex.printStackTrace();
			          }			        	  
		         }
		   }
		});
		String strAds="YOUR_ADMOB_PUBLISHER_ID";
		// The banner is built in code and added to the adlayout container, then loaded with a
		// plain request.
		adView=new AdView(this, AdSize.BANNER, strAds);
		LinearLayout llAdView=(LinearLayout)findViewById(R.id.adlayout);
		llAdView.addView(adView);
		AdRequest request=new AdRequest();
		adView.loadAd(request);
	}

	/**
	 * Only acts while playing. reset() lets the same player take a new data source. Waits for a
	 * file that play() is still loading.
	 */
	private synchronized void stopPlay(){
		// When the player is prepared but not started, or idle, nothing changes, including the
		// buttons.
		if(previewPlayer.isPlaying()){
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
		
	/**
	 * Every call moves to the next wallpaper and restarts playback for the current entry. With a
	 * null or empty list, the browse, delete and set buttons are hidden and nothing plays.
	 */
	private void updateView() {
		changeBackground(iWallPos);
		Log.v(TAG, "--------------   pos 8");
		if((mlist!=null)&&(mlist.size()>0)){
			// Example with three entries: index 0 hides prev, index 1 shows both, index 2 hides
			// next.
			if(miCurIndex<=0){
				mBtnPrev.setVisibility(View.GONE);
			}else{
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			
			if(miCurIndex<(mlist.size()-1)){
				mBtnNext.setVisibility(View.VISIBLE);
			}else{
				mBtnNext.setVisibility(View.GONE);
			}
			
			String strTitle=(String)mlist.get(miCurIndex).get("_title");

			mTvName.setText(strTitle);
			
			play();
		}else{
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		Log.v(TAG, "--------------   pos 9");
        // The animation runs on every call, including when the list is empty.
        image.startAnimation(animation);
        Log.v(TAG, "--------------   pos 10");
	}
	
	/**
	 * Uses the shared player, so any playback is stopped first. Returns "" when the file cannot be
	 * prepared. Needs a non-null list and an index inside it. Waits for a file that play() is still
	 * loading.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing=(String)mlist.get(miCurIndex).get("_dir");
		
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration=previewPlayer.getDuration();
			previewPlayer.reset();
			// Example: a 65400 ms file gives iDuration/1000 = 65 seconds, which is then formatted.
			return OtherUtil.FormatDuration(iDuration/1000);
		} catch (IllegalStateException e) {
			// reset() returns the player to idle so the next setDataSource is accepted.
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}
	
	/**
	 * The buttons switch at once. prepare() blocks, so loading runs on a separate thread, which holds
	 * the activity's lock so that no other method drives the player meanwhile. A file that cannot be
	 * loaded switches the buttons back and shows a message (what=3).
	 */
	private void play(){
		// The buttons are switched on the UI thread before loading starts; what=3 switches them
		// back if loading fails.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
    	new Thread(new Runnable(){ 
    		public void run(){
    			synchronized(RingPreviewerActivity.this){
    			try {
    				if(mbPause){
    				   previewPlayer.start();
    				   mbPause=false;
    				}else{
    					String strLocalFile=(String)mlist.get(miCurIndex).get("_dir");
    					// An earlier loader may have started the player since the last stop.
    					previewPlayer.reset();
	    				previewPlayer.setDataSource(strLocalFile);
		    			previewPlayer.prepare();
		    			previewPlayer.start();
		    			int iduration=previewPlayer.getDuration();
						// MediaPlayer reports -1 when the length is not known; clamping keeps the
						// bar's max at 0 or more.
						if(iduration<0){
							iduration=0;
						}					
		    		    mProgressBar.setMax(iduration);
		    			mstrCurTotalTime=OtherUtil.FormatDuration(iduration/1000);
		    			
		    			// The progress thread is started once, after the first successful load;
		    			// the NEW check stops a second start(), which Thread would reject.
		    			if((mProgressThread!=null)&&(mProgressThread.getState()==Thread.State.NEW)){
		    				mProgressThread.start();  									    			
		    			}
    				}		    			
    			} catch (Exception e) {
    				e.printStackTrace();
    				// Any failure, such as a missing file, is reported through the handler because
    				// buttons and toasts must be changed on the UI thread.
    				mMyHandler.sendEmptyMessage(3);
    			}
    			}
    		}
    		
    	}).start();			
	}
	
	/**
	 * Checks the path before asking; the yes handler reads the entry again at the time of the
	 * click and deletes the file, the list entry and the view state.
	 */
	private void confirmDelete() {
		String strDir=(String)mlist.get(miCurIndex).get("_dir");
		if(strDir.length()<=0){
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return ;
		}
		AlertDialog.Builder builder =new AlertDialog.Builder(this)
							.setTitle(R.string.title_notice)
							.setMessage(R.string.msg_del);
		
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {						
						try{
							String strDir=(String)mlist.get(miCurIndex).get("_dir");
							Log.i(TAG, "confirmDelete: "+strDir);
							if(strDir.length()>0){
								File file=new File(strDir);
								boolean isDeleted=false;
								try{
									if(file.isFile()&&file.exists()){
										isDeleted=file.delete();
									}
									
								}catch(Exception ex){
									ex.printStackTrace();
								}
								if(isDeleted){
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								}else{
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
								// The entry is removed from the list only when the file was deleted.
								if(isDeleted){
									mlist.remove(miCurIndex);
								}
								// Example: deleting index 2 of three entries leaves size 2, so the
								// index becomes 1; deleting the only entry gives -1, and
								// updateView then takes its empty-list branch.
								if(miCurIndex<0){
								   miCurIndex=0;
								}
								if(miCurIndex>=mlist.size()){
									miCurIndex=mlist.size()-1;
								}
								// Plays the entry now at the index, or hides the controls when the
								// list is empty.
								updateView();
							}
						}catch(Exception ex){
							  ex.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).setCancelable(true).show();
	}
	
	/**
	 * Unlike stopPlay, resets the buttons even when nothing is playing, and clears mbPause so the
	 * next play() loads the file again.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);	
		mbPause=false;
		stopPlay();
	}
	
	/**
	 * Only id 1 builds a dialog; any other id returns null.
	 */
	protected AlertDialog onCreateDialog(int id){
		AlertDialog dialog=null;
		switch (id) {
		case 1:

			AlertDialog.Builder builder=new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
													.setTitle(R.string.ring_picker_title);
			// Reset to 0 to match the preselected first item, so pressing OK without touching the
			// list sets a ringtone.
			miSetType=0;			
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					miSetType=which;
				}
			})
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String strFile;
					File file;
					switch (miSetType) {
					case 0:
                         //set as ringtone
						strFile=(String)mlist.get(miCurIndex).get("_dir");
						file=new File(strFile);
						// && short-circuits, so addAndSetRingtone is never called for a path that
						// is not an existing regular file.
						if(file.isFile()&&file.exists()
								&&addAndSetRingtone(file,RingtoneManager.TYPE_RINGTONE)){
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000)
							.show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
						}else{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000)
							.show();
						}					        	
					    break;
					case 1:
						 //set as notification
						strFile=(String)mlist.get(miCurIndex).get("_dir");
						file=new File(strFile);
						if(file.isFile()&&file.exists()
								&&addAndSetRingtone(file,RingtoneManager.TYPE_NOTIFICATION)){//设为通知
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000)
							.show();
							Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
						}else{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000)
							.show();
						}
					    break;
					case 2:
						 //set as alarm
						strFile=(String)mlist.get(miCurIndex).get("_dir");
						file=new File(strFile);
						if(file.isFile()&&file.exists()
								&&addAndSetRingtone(file,RingtoneManager.TYPE_ALARM)){//设为闹铃
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000)
							.show();
							Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
						}else{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000)
							.show();
						}
					    break;
					case 3:
						// The contact choice has no file check here; assingToContact reports a
						// failure itself.
						assingToContact();
					    break;
					default:
						break;
					}					
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog=builder.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Succeeds only when the copy was registered in MediaStore; the new URI then becomes the
	 * system default for the given type.
	 */
	private boolean addAndSetRingtone(File file,int ringtoneType) {//设置铃声  
		boolean isSuccessed=false;
		Uri uri=addRingtone(file,ringtoneType);  
	    if(uri!= null){  
	        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
	        isSuccessed=true;
	    }
	    return isSuccessed;
	}
	
	/**
	 * Copies the file into the type's folder, registers the copy in MediaStore with only the
	 * matching type flag set and IS_MUSIC false, and returns the new row's URI or null on any
	 * exception.
	 */
	private Uri addRingtone(File file,int ringtoneType){
		Uri newUri = null;
		try {
			String destPathString=copyMP3(getApplicationContext(),file,ringtoneType);
			// copyMP3 returns null on failure, and new File(null) throws a NullPointerException
			// that the catch below turns into a null result.
			final  File destFile=new File(destPathString);
			ContentValues content = new ContentValues();
		    content.clear();
		    content.put(MediaStore.Audio.AudioColumns.DATA, destFile.getAbsolutePath());
		    content.put(MediaStore.Audio.AudioColumns.TITLE, destFile.getName());
		    content.put(MediaStore.Audio.AudioColumns.SIZE, destFile.length());
		    content.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mp3");
		    if(ringtoneType==RingtoneManager.TYPE_ALARM){
		    	content.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			    content.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		    }else if(ringtoneType==RingtoneManager.TYPE_NOTIFICATION){
		    	content.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			    content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		    }else if(ringtoneType==RingtoneManager.TYPE_RINGTONE){
		    	content.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			    content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			    content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		    }
	
		    // Picks the audio table for the storage volume that holds the copied path.
		    Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
		    // remove any earlier entry for the same file before inserting it again
		    String where = MediaStore.Audio.Media.DATA + "=?";
		    this.getContentResolver().delete(uri, where, new String[]{destFile.getAbsolutePath()});
		    // Because the earlier row for the path was deleted, setting the same file twice leaves
		    // one row.
		    newUri = this.getContentResolver().insert(uri, content);  
		}catch(Exception e){
			e.printStackTrace();
		}	    
	    return newUri;
	}
	
	/**
	 * Builds strRingPath + "version/<version>/ringtone/<name>" for a ringtone. Other types use
	 * "notification/" or "alarm/", and an unknown type puts the file directly in the version
	 * folder. Returns null when the copy fails.
	 */
	public static String copyMP3(Context context,File srcFile,int ringTtoneType){
		String strVersion=DefUtils.getAppVersion(context);
		String strDest=DefUtils.strRingPath;
		strDest+="version"+File.separator+strVersion+File.separator;
		switch (ringTtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest +="ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest +="notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest +="alarm/";
			break;
		default:
			break;			
		}
		strDest+=srcFile.getName();
		
		try {
			File f=new File(strDest);
			// Creates the type folder on first use so the copy has somewhere to go.
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			FileUtil.copyFile(srcFile.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
		return strDest;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Playback stops before the default handling closes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	      
	      mbPause=false;
	      // Leaves the player idle; onDestroy later releases it.
	      previewPlayer.stop();
	      previewPlayer.reset();
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * what=1 shows the elapsed time from obj. what=2 sets the elapsed label to "0:00" and the end
	 * label to mstrCurTotalTime. what=3 shows the play button again and says the file cannot be
	 * played.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// Constructed in onCreate on the UI thread, so its messages are handled on that
			// thread's looper.
			Log.v(TAG, "msg.what = "+msg.what);
			switch (msg.what) {
			case 1:
				// Guards against messages that arrive before initView has found the labels.
				if(mTvTime!=null){
				System.out.println("753设置："+msg.obj);
				mTvTime.setText((String)msg.obj);
				}				
				break;
			case 2: 
				if(mTvTime!=null){
					System.out.println("是不是在这执行："+mstrCurTotalTime);
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}							
				break;
			case 3:
				mBtnPlay.setVisibility(View.VISIBLE);
				mBtnStop.setVisibility(View.INVISIBLE);
				Toast.makeText(RingPreviewerActivity.this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
		
	}
	
	
	
	 /**
	  * Stops playback, registers a copy of the current file as a ringtone without making it the
	  * default, and passes its URI as data to ChooseContactActivity.
	  */
	 public void assingToContact(){
	    	stopPlay();
	    	String strFile=(String)mlist.get(miCurIndex).get("_dir");
			File f=new File(strFile);
    		// The copy goes into the ringtone folder.
    		Uri uri=addRingtone(f, RingtoneManager.TYPE_RINGTONE);
			try {		
			      if (uri != null){							    	
			    	    // Open the contact choosed window
			    	    Intent intent = new Intent(this , ChooseContactActivity.class);
			    	    intent.setData(uri);
						startActivity(intent);
			      } else  
			    	  Toast.makeText(this, "error",1000).show();
			} catch (Exception e){
				Toast.makeText(this, "error", 1000).show();
			}
	  }
	 
	 @Override
	protected void onDestroy() {
		 // Set first so the progress loop ends after its current sleep; release() then frees the
		 // player's resources.
		 mbDestroyed=true;
		 previewPlayer.release();
		 super.onDestroy();
	 }

	 @Override
	public void onPause() {
		 Log.i(TAG, "-------------- onPause called !");
		 // Stops playback whenever the activity leaves the screen, so returning shows the play
		 // button.
		 stopPlayControl();
		 
		 // Saving the index lets the next opening continue the rotation rather than start over.
		 AppPreference.putWallPos(iWallPos);
		super.onPause();
	 }
	 
	       /**
	        * Collects only top-level files whose names end in .jpg or .jpeg in any letter case, in
	        * the order listFiles returns them.
	        */
	       public ArrayList<String> getWalls(String strDir){
	    	   ArrayList<String> lstWalls=new ArrayList<String>();
	    	   File fDir=new File(strDir);
	    	   if(fDir.exists()){
	    		   File[] fSubs=fDir.listFiles(new FilenameFilter() {					
						@Override
						public boolean accept(File dir, String filename) {
							String strLowerName=filename.toLowerCase();
							return (strLowerName.endsWith(".jpg")||strLowerName.endsWith(".jpeg"));
						}
					});
	    		   for (File f:fSubs) {
					  lstWalls.add(f.getAbsolutePath());
				   }
	    	   }	    	   
	    	   return lstWalls;
	       }
	       
		/**
		 * Always moves one step past pos, wrapping round: with four walls, pos 3 gives index 0, so
		 * the first call after opening shows the wall after the saved one.
		 */
		private  void changeBackground(int pos) {
			Bitmap bmpBK=null;
			Log.v(TAG, "--------------   pos 20");
			if(wallList.size()>0){
				// advance to the next wallpaper in the list
				iWallPos=(pos+1)%wallList.size();
				String strBackFile=wallList.get(iWallPos);				
				Display display =getWindowManager().getDefaultDisplay();
				DisplayMetrics dm=new DisplayMetrics();
				display.getMetrics(dm);
				// The screen size is only logged; the file is decoded at its own size.
				int iWidth=dm.widthPixels;
				int iHeight=dm.heightPixels;
				Log.v(TAG, "iWidth = "+iWidth);
				Log.v(TAG, "iHeight = "+iHeight);
				bmpBK=BitmapFactory.decodeFile(strBackFile);
				if(bmpBK!=null){
					Log.v(TAG, "bmpBK.getWidth() = "+bmpBK.getWidth());
					Log.v(TAG, "bmpBK.getHeight() = "+bmpBK.getHeight());
				}
			}
			if(bmpBK !=null){
				Log.v(TAG, "--------------   pos 22");
				image.setImageDrawable(new BitmapDrawable(bmpBK));
			}else{
				Log.v(TAG, "--------------   pos 23");
				// An empty list or a file that cannot be decoded clears the image.
				image.setImageDrawable(null);
			}
				
		}    
	       
}
