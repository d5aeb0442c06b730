/*
 * Hosts the game as a full-screen landscape activity whose logic runs in a native library loaded
 * when the class is first initialized. onCreate fills three int tables (options, level records,
 * key bindings) from a private preferences store, and saveOptions writes the same keys back on
 * resume, pause and stop, so stored and in-memory values stay in step. Native code reads and
 * writes these tables through RenderWrapper's static bridges, which reach this activity through
 * instance(). Lifecycle, focus, configuration and key events are passed on to native entry points
 * and to the surface view.
 */
package jallavo.mootor.gmc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.xiaomi.helper.XmApi;

public class JavaBase extends Activity{

    private TouchSurfaceView mGLSurfaceView;
	
	/**
	 * Indexed 0 to 10 in the order onCreate reads and saveOptions writes them; that index is the
	 * id passed to getOption and setOption.
	 */
	public int[]			_optionData;
	/**
	 * Sized 100, but only indices 0 to 19 are loaded and saved, so the other entries start at 0 on
	 * every creation.
	 */
	public int[]			_levelData;
	public int[]			_levelDataEasy;
	/**
	 * Six bindings in this order: up, down, left, right, jump, shoot, saved under k_up through
	 * k_shoot.
	 */
	public int[]			_keyData;
	
	static {
		                // The library must be loaded before any native method here or in
		                // RenderWrapper is first called.
		                System.loadLibrary("mootor");	        

	}
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Makes the hardware volume keys adjust the music stream, which is also the stream the
        // sound pool in RenderWrapper plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	
		_optionData = new int[11];
	
		_optionData[0] = settings.getInt("levelsunlocked", 0);
		_optionData[1] = settings.getInt("levelscleared", 0);
		_optionData[2] = settings.getInt("soundvolume", 50);
		_optionData[3] = settings.getInt("musicvolume", 50);
		_optionData[4] = settings.getInt("onscreengamepad", 1);
		_optionData[5] = settings.getInt("screensize", 100);
		_optionData[6] = settings.getInt("rendermode", 1);
		_optionData[7] = settings.getInt("flicker", 1);
		
		// Large and extra large screens get a smaller default pad size
		boolean largedisplays = (getResources().getConfiguration().screenLayout & 
			    Configuration.SCREENLAYOUT_SIZE_MASK) == 
			     Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		// A layout that reports either large or extra large gets a default of 30 and any other
		// layout gets 65; the default applies only when no padsize has been saved.
		largedisplays |= (getResources().getConfiguration().screenLayout & 
		Configuration.SCREENLAYOUT_SIZE_MASK) == 
		 Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		if(largedisplays)
			_optionData[8] = settings.getInt("padsize", 30);
		else
			_optionData[8] = settings.getInt("padsize", 65);
		
		
		
		
		_optionData[9] = settings.getInt("dpadlocked", 0);
		_optionData[10] = settings.getInt("difficulty", 1);
		
	
		_levelData = new int[100];
		
		// Keys are 1-based: index 0 is stored as l1 and index 19 as l20.
		for(int i = 0;i < 20;i++){
			String s = "l" + (i+1);
			_levelData[i] = settings.getInt(s, 0);
		}
		
		_keyData = new int[6];
		
		_keyData[0] = settings.getInt("k_up", 87); 
	    _keyData[1] = settings.getInt("k_down", 83); 
	    _keyData[2] = settings.getInt("k_left", 65);
	    _keyData[3] = settings.getInt("k_right", 68);
        
        String MODEL = Build.MODEL;
        String MANUFACTURER = Build.MANUFACTURER;

        // On this device jump and shoot default to its cross and square buttons instead of 77 and
        // 78; stored values still win over either default.
        if(MANUFACTURER.contains("Sony")&&MODEL.contains("R800")){
	    _keyData[4] = settings.getInt("k_jump", KeyEvent.KEYCODE_DPAD_CENTER); 
	    _keyData[5] = settings.getInt("k_shoot", KeyEvent.KEYCODE_BUTTON_X);
        }
        else{

    	    _keyData[4] = settings.getInt("k_jump", 77); 
    	    _keyData[5] = settings.getInt("k_shoot", 78);
    	
        }
        
	    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        
        
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mGLSurfaceView = new TouchSurfaceView(this);
        
        setContentView(mGLSurfaceView);
	    
	    // _instance is set only at the end of onCreate, so calls through instance(), including
	    // every static bridge in RenderWrapper, must come after that.
	    _instance = this;
	
	}
	
	 /**
	  * Holds the most recently created activity for static access; shown code never clears it.
	  */
	 static Activity _instance;	 
	 protected void onResume() 
	 {
		 XmApi.onLauncherResume(this);
		 super.onResume();  
		 // Options are written on every resume, as well as on pause and stop.
		 saveOptions();
		 
	
	 
		 Log.i("callback", "mootorOnPause");
		 mootorOnPause();
	
		 mGLSurfaceView.onResume();  
	 }
	 
	 
	 protected void onPause() 
	 {   
		 XmApi.onLauncherPause(this);
		 super.onPause();
		
		 // The view is paused before the tables are saved and before the native pause hook runs.
		 mGLSurfaceView.onPause();
		 saveOptions();
		 Log.i("callback", "mootorOnPause");
		 mootorOnPause();
		 
		 }
	 
	 public static Activity instance()
	 {
		 return _instance;
	 }
	 
	 /**
	  * The view is told about the focus change before the superclass and the native hook run.
	  */
	 public void onWindowFocusChanged(boolean hasFocus) {
		
		 mGLSurfaceView.changedFocus(hasFocus);
			super.onWindowFocusChanged(hasFocus);
			 
			 Log.i("callback", "mootorOnPause2");
		 mootorOnPause2();
	 }
	 
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			Log.i("callback", "mootorSetNavHidden");

			RenderWrapper.mootorSetNavHidden(newConfig.navigationHidden);
			   }
	
	 public static final String PREFS_NAME = "GMCPrefs";
	 
	 /**
	  * Writes all eleven options, the first 20 level entries and all six bindings under the same
	  * keys onCreate reads; commit writes them synchronously on the calling thread.
	  */
	 protected void saveOptions(){
		 SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		
		 editor.putInt("levelsunlocked", _optionData[0]);
		 editor.putInt("levelscleared", _optionData[1]);
		 editor.putInt("soundvolume", _optionData[2]);
		 editor.putInt("musicvolume", _optionData[3]);
		 editor.putInt("onscreengamepad", _optionData[4]);
		 editor.putInt("screensize", _optionData[5]);
		 editor.putInt("rendermode", _optionData[6]);
		 editor.putInt("flicker", _optionData[7]);
		 editor.putInt("padsize", _optionData[8]);
		 editor.putInt("dpadlocked", _optionData[9]);
		 editor.putInt("difficulty", _optionData[10]);

		 for(int i = 0;i < 20;i++){
				String s = "l" + (i+1);
			    editor.putInt(s, _levelData[i]);
			}
		 
		 editor.putInt("k_up", _keyData[0]); 
		 editor.putInt("k_down", _keyData[1]); 
		 editor.putInt("k_left", _keyData[2]);
		editor.putInt("k_right", _keyData[3]);
		 editor.putInt("k_jump", _keyData[4]);
		 editor.putInt("k_shoot", _keyData[5]);
		 
		 editor.commit();
	 }
	 
	 protected void onStop (){
		 // The renderer may not exist yet, so the null check guards the music pause, which happens
		 // before the save.
		 if(mGLSurfaceView._renderer!=null)
			 mGLSurfaceView._renderer.pauseMusic();
		 
		 super.onStop();
		 saveOptions();
	 }
	 
	 
	    /**
	     * Every key press, including back and repeats, reaches native code first; only the first
	     * back press is then consumed, so the superclass never sees it.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    	mootorBtnDown(keyCode);
	    
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
	    		mootorBackBtn();
	        	return true;
	        }else{
	            return super.onKeyDown(keyCode, event);
	        }
	    }
	    
	    public boolean onKeyUp(int keyCode, KeyEvent event){
	    	mootorBtnUp(keyCode);
	    	
	    	return super.onKeyUp(keyCode, event);
	    }
	    
	    /**
	     * A value of 0 or 1 selects one of two fixed web pages, and any other value opens a store
	     * search; the chosen URI is handed to the system with a view intent.
	     */
	    public void gotoLink(int linkType){
	    	
	    	Uri uri; 
	    	if(linkType == 0)
	    	  uri = Uri.parse("http://twitter.com/sampledev"); 
	    	else if(linkType == 1)
		    	  uri = Uri.parse("http://blog.sampledev.example"); 
	    	else
		    	  uri = Uri.parse("market://search?q=pub:\"Sample Developer\"");
		    	  
	    	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri); 
	    	startActivity(myIntent); 
	    }
	    
	    /**
	     * Ids outside 0 to 10 are ignored; a value set here reaches storage only at the next
	     * saveOptions.
	     */
	    public void setOption(int id, int value){
	    	if(id >= 0 && id < _optionData.length)
	    	_optionData[id] = value;
	    }
	    
	    /**
	     * Ids of 11 or more read as 0.
	     */
	    public int getOption(int id){
	    	return id < _optionData.length ? _optionData[id] : 0;
	    }
	    
	    /**
	     * Writes to any index up to 99 are kept in memory, but only indices 0 to 19 survive
	     * saveOptions.
	     */
	    public void setLevelData(int id, int value){
	    	if(id < _levelData.length)
		    	_levelData[id] = value;
		    }
		    
		    public int getLevelData(int id){
		    	return id < _levelData.length ? _levelData[id] : 0;
		    }
	    

	   /**
	    * Follows the same upper-bound check as the option table, applied to the six bindings.
	    */
	   public void setBtnData(int id, int value){
	    	if(id < _keyData.length)
	    	_keyData[id] = value;
	    }
	    
	    public int getBtnData(int id){
	    	return id < _keyData.length ? _keyData[id] : 0;
	    }
	 

	    public native void mootorSet3D();
		private native void mootorBackBtn();
		private native void mootorCrash();
		private native void mootorBtnUp(int keyId);
		private native void mootorBtnDown(int keyId);
		private native void mootorOnPause2();
		private native void mootorOnPause();
}
