/*
 * Runs the native game loop on the GL thread and gives it sound, music and access to the
 * activity's stored settings. When the surface is created, native init receives the APK path and
 * device flags; each size change is passed on, and each frame runs the native update, whose true
 * result ends the activity. Audio state is static and shared: the constructor records the context
 * and picks either a sound pool or a small set of MediaPlayer slots, and the static playback
 * methods depend on that choice. The remaining static methods pass option, level and key-binding
 * reads and writes to the current JavaBase.
 */
package jallavo.mootor.gmc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderWrapper implements GLSurfaceView.Renderer {
    private float mAngle;
    private boolean mTranslucentBackground;
    boolean _xperiaPlay = false;
	private Context _context;
	/**
	 * Static copy of the constructor's context, used by the static playback methods, so a
	 * RenderWrapper must be constructed before any of them is called.
	 */
	static private Context _staticContext;
	
	private static MediaPlayer _musicPlayer = null;
	/**
	 * Holds up to five players and is used only when _useMediaPlayer is true; _numMediaPlayers
	 * counts the slots that have ever been filled.
	 */
	private static MediaPlayer[]	_mediaPlayers;
	private static SoundPool  _soundsPool;
	/**
	 * _soundIDs[i] is the pool id of the resource in _sounds[i]; both are indexed by the sound id
	 * given to playSound.
	 */
	private static int[]  _soundIDs;
	private static int[]	_sounds;
	private static int _numSounds;

	private static int[]	_songs;
	private static int _numSongs;
	
	private static boolean _useMediaPlayer = false;
	
	private static int _numMediaPlayers = 0;
	
	/**
	 * True when music was active on the device at the last check; playMusic can only clear it,
	 * while the constructor and unpauseMusic set it from the audio manager.
	 */
	private static boolean _playingMusic = false;
	
    public RenderWrapper(boolean useTranslucentBackground, Context context) {
        _context = context;
        _staticContext = _context;
        
        initsounds();
        
        AudioManager mgr = (AudioManager) _staticContext
                .getSystemService(Context.AUDIO_SERVICE);
        _playingMusic = mgr.isMusicActive();
    }

    /**
     * A true result from the native update releases all audio and then finishes the activity.
     */
    public void onDrawFrame(GL10 gl) {
		if(mootorUpdate()){
			
			stopAllSounds();
			
			JavaBase.instance().finish();
		}
	   
    }

    /**
     * Pauses the track and sets its volume to zero; unpauseMusic restores the volume from
     * _musicVol.
     */
    public void onPause(){
    	if(_musicPlayer!=null){
    		_musicPlayer.pause();
    		_musicPlayer.setVolume(0.0f,0.0f);
    	}
    }
    
    public void onResume(){
    }
    
    public void pauseMusic(){
    	if(_musicPlayer!=null){
    		_musicPlayer.pause();
    		_musicPlayer.setVolume(0.0f,0.0f);
    	}
    }
    
    public void unpauseMusic(){
    	
      AudioManager mgr = (AudioManager) _staticContext
                .getSystemService(Context.AUDIO_SERVICE);
        _playingMusic = mgr.isMusicActive();
    	
    	// Resumes only when no music is active on the device, or in every case when in MediaPlayer
    	// mode.
    	if(_useMediaPlayer||!_playingMusic)
    		if(_musicPlayer!=null)
    	    {    	
            	_musicPlayer.start();
            	_musicPlayer.setVolume(_musicVol,_musicVol);
            	
    	    }
    }
    
    public void stopAllSounds(){
    	// Releases whichever backend initsounds chose, then the music player; after this the pool
    	// cannot play again.
    	if(!_useMediaPlayer)
    		_soundsPool.release();
    	else{
        for(int i = 0;i < _numMediaPlayers;i++){
            if(_mediaPlayers[i] != null){
	        	_mediaPlayers[i].release();
	            }
        }
    	}
        
        if(_musicPlayer != null)
        	_musicPlayer.release();
        
        _musicPlayer = null;
    	
    }

    public static void playSound(int id, float volume){
    	// Effects play at 30% of the requested volume, so a request of 1.0 plays at 0.3.
    	final float sound_multi_const = 0.3f;
    	volume*=sound_multi_const;
    	
    	// Ids at or beyond _numSounds are ignored.
    	if(id < _numSounds)
    	if(_useMediaPlayer){
        	int i = 0;
        	
        	// Finds the first filled slot that has finished playing, releases it and reuses it. If
        	// no slot is idle, i ends at the count of filled slots and a new slot is added; for
        	// example, with two busy players the sound goes to slot 2 and the count becomes 3.
        	// With five busy players i reaches 5 and the sound is dropped.
        	for(;i < _numMediaPlayers&&i<5;i++){
	            if(_mediaPlayers[i] != null && _mediaPlayers[i].isPlaying()==false){
	            	_mediaPlayers[i].release();
	            	break;
	            }
        	}
            if(i < 5)
            {
            	_mediaPlayers[i] = new MediaPlayer();
            	_mediaPlayers[i] = MediaPlayer.create(_staticContext, _sounds[id]);
            	_mediaPlayers[i].start();
            	_mediaPlayers[i].setVolume(volume,volume);
            	if(i >= _numMediaPlayers)
            		_numMediaPlayers++;
            }    		
    	}
    	else
            _soundsPool.play(_soundIDs[id], volume, volume, 0, 0, 0.0f);

    }
    
    /**
     * The last requested music volume, which unpauseMusic applies again after pauseMusic has set
     * the volume to zero.
     */
    static float _musicVol = 1.0f;

    public static void playMusic(int id, float volume){
    	
    	// Records whether the previous track was playing before it is released.
    	boolean playing = false;
    	
    	_musicVol = volume;
    	
    	if(_musicPlayer!=null){    		
    		playing = _musicPlayer.isPlaying();
    		_musicPlayer.release();
    	}
    	
    	_musicPlayer = null;
    	

    	AudioManager mgr = (AudioManager) _staticContext
                .getSystemService(Context.AUDIO_SERVICE);
        if(mgr.isMusicActive() == false)
        	_playingMusic = false;
        
    	// Ids are 1-based: 0 only stops the current track, 3 plays _songs[2], and any id above 8
    	// also leaves silence.
    	if(id > 0)
    	if(id - 1 < _numSongs)
    	{
    		_musicPlayer = MediaPlayer.create(_staticContext, _songs[id - 1]);
            _musicPlayer.start();
            _musicPlayer.setLooping(true);
            _musicPlayer.setVolume(volume,volume);
            
            // If music is still active on the device and was active at the last check, and the
            // previous track was not playing, the new track is started and then paused at once.
            if(_playingMusic == true && playing == false){
            	_musicPlayer.pause();
            }
            
    	}

    }
    
    /**
     * Applies the volume at once if a track exists, and keeps it for unpauseMusic.
     */
    public static void setMusicVolume(float volume){
    	if(_musicPlayer!=null)
    		_musicPlayer.setVolume(volume,volume);
    	
    	_musicVol = volume;
    }
    
    /**
     * These bridges cast the current activity to JavaBase, so they need JavaBase.onCreate to have
     * finished.
     */
    public static void setOption(int id, int value){
    	((JavaBase)JavaBase.instance()).setOption(id, value);
    	
    }
    
    public static void saveOptions(){
    	((JavaBase)JavaBase.instance()).saveOptions();
    }
    
    public static int getOption(int id){
    	return ((JavaBase)JavaBase.instance()).getOption(id);
    }
    
    public static void gotoLink(int linkType){
    	((JavaBase)JavaBase.instance()).gotoLink(linkType);
    }
    
    public static void setBtnData(int id, int value){
    	((JavaBase)JavaBase.instance()).setBtnData(id, value);
    }
    
    public static int getBtnData(int id){
    	return ((JavaBase)JavaBase.instance()).getBtnData(id);
    }
    
    public static void setLevelData(int id, int value){
    	((JavaBase)JavaBase.instance()).setLevelData(id, value);
    }
    
    public static int getLevelData(int id){
    	return ((JavaBase)JavaBase.instance()).getLevelData(id);
    }
    
    private void initsounds(){
        
        // Both arrays hold 30 entries and 28 effects are registered, each effect's id being its
        // position in this list; boss1firedown appears twice, so ids 7 and 12 play the same
        // resource.
        _soundIDs = new int[30];
    	_sounds = new int[30];

    	_numSounds = 0;
    	_sounds[_numSounds++] = R.raw.jump1;
    	_sounds[_numSounds++] = R.raw.shot1;
    	_sounds[_numSounds++] = R.raw.explosion1;
    	_sounds[_numSounds++] = R.raw.bullethit;
    	_sounds[_numSounds++] = R.raw.boss2fire;
    	_sounds[_numSounds++] = R.raw.firebomb;
    	_sounds[_numSounds++] = R.raw.boss1fireup;
    	_sounds[_numSounds++] = R.raw.boss1firedown;
    	_sounds[_numSounds++] = R.raw.playerdie;
    	_sounds[_numSounds++] = R.raw.elecbeam;
    	_sounds[_numSounds++] = R.raw.boss3punch;
    	_sounds[_numSounds++] = R.raw.boss2punch;
    	_sounds[_numSounds++] = R.raw.boss1firedown;
    	_sounds[_numSounds++] = R.raw.boss3up;
    	_sounds[_numSounds++] = R.raw.cartland;
    	_sounds[_numSounds++] = R.raw.cartjump;
    	_sounds[_numSounds++] = R.raw.horse;
    	_sounds[_numSounds++] = R.raw.pickup;
    	_sounds[_numSounds++] = R.raw.boss3rope;
    	_sounds[_numSounds++] = R.raw.hit;
    	_sounds[_numSounds++] = R.raw.boss3linkclaw;
    	_sounds[_numSounds++] = R.raw.boss1land;
    	_sounds[_numSounds++] = R.raw.playerhurt;
    	_sounds[_numSounds++] = R.raw.boss2punchload;
    	_sounds[_numSounds++] = R.raw.dropballoon;
    	_sounds[_numSounds++] = R.raw.fullballoon;
    	_sounds[_numSounds++] = R.raw.land1;
    	_sounds[_numSounds++] = R.raw.boss3grapple;
    	
    	// The array has nine entries for eight songs, and _numSongs is the bound that playMusic
    	// checks.
    	_songs = new int[9];

    	_numSongs = 0;
    	_songs[_numSongs++] = R.raw.music1;
    	_songs[_numSongs++] = R.raw.spaceground;
    	_songs[_numSongs++] = R.raw.space;
    	_songs[_numSongs++] = R.raw.moon;
    	_songs[_numSongs++] = R.raw.town;
    	_songs[_numSongs++] = R.raw.boss;
    	_songs[_numSongs++] = R.raw.desert;
    	_songs[_numSongs++] = R.raw.train;
    	

    	
        Log.i("stuff","initsound");
        
        
        String MODEL = android.os.Build.MODEL;
        String MANUFACTURER = android.os.Build.MANUFACTURER;
        
        Log.i("stuff",MODEL);
        Log.i("stuff",MANUFACTURER);
        
        Log.i("stuff","initsound2");
        
        // Older Samsung devices play effects through MediaPlayer instead of SoundPool
        if(Build.VERSION.SDK_INT >= 14||(!MANUFACTURER.contains("Samsung")&&(!MANUFACTURER.contains("SAMSUNG")&&!MANUFACTURER.contains("samsung")))){
        	Log.i("stuff","initsound3");
        	// Up to six effects can sound at once on the music stream; every effect is loaded
        	// here, in the same order as _sounds.
        	_soundsPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        	
            for(int i = 0;i < _numSounds;i++)
            	_soundIDs[i] = _soundsPool.load(_context, _sounds[i], 1);
            
            _useMediaPlayer = false;
        }
        else
        {
        	Log.i("stuff","Samsung!!!!!!");
        	
        	_useMediaPlayer = true;
        	
        	Log.i("stuff","initsound3");
        	
        	// Five slots, matching the limit of five in playSound.
        	_mediaPlayers = new MediaPlayer[5];	
        }
        
    	
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i("callback", "mootorResize");
     	mootorResize(width,height);
    }

    /**
     * Runs on the GL thread each time the surface is created, so the device flags and native init
     * are sent again each time.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	
		String apkFilePath = null;
        ApplicationInfo appInfo = null;
        PackageManager packMgmr = _context.getPackageManager();
        
        try {
                // Assets are read from the installed package named here; if that package is
                // missing, start-up stops with a RuntimeException.
                appInfo = packMgmr.getApplicationInfo("jallavo.mootor.gmc.elm", 0);
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
               throw new RuntimeException("Unable to locate assets, aborting...");
        }
 
        
        
        String MODEL = android.os.Build.MODEL;
        String MANUFACTURER = android.os.Build.MANUFACTURER;
        
        Log.i("stuff",MODEL);
        Log.i("stuff",MANUFACTURER);
        if(MANUFACTURER.contains("Sony")&&MODEL.contains("R800")){
        	_xperiaPlay = true;
        	Log.i("callback", "mootorSetXperia");
        	mootorSetXperia();
        }
        
        // The manufacturer checks match partial substrings, so a name matches whether or not its
        // first letter is capitalized.
        if(MANUFACTURER.contains("amsung")||MANUFACTURER.contains("SAMSUNG")){
        	Log.i("callback", "mootorSetSpecialFlag");
        	mootorSetSpecialFlag(0);
        }
        
        if(MANUFACTURER.contains("otorola")||MANUFACTURER.contains("OTOROLA")){
        	mootorDisableAdvanceMode();
        }
        
        
        
        apkFilePath = appInfo.sourceDir;
        
		Log.i("callback", "mootorInit");
     	mootorInit(apkFilePath);
     	
		Log.i("callback", "mootorSetNavHidden");

        // Sends the navigation state once after init; JavaBase.onConfigurationChanged sends any
        // later changes.
        mootorSetNavHidden(JavaBase.instance().getResources().getConfiguration().navigationHidden);
    }

	public static native void mootorSetNavHidden(int navHidden);
	
	private native void mootorInit(String apkFilePath);
	
	private native void mootorResize(int width, int height);
	
	private native boolean mootorUpdate();
	
	public native void mootorDisableAdvanceMode();
	
	private native void mootorSetSpecialFlag(int flag);
	
    public native void mootorSetXperia();
}
