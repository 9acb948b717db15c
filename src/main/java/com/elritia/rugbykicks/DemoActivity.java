/*
 * Hosts an OpenGL game whose logic lives in a native library, and acts as the Java side that the
 * native code and the game view call back into. onCreate builds a device ID, sends hardware flags
 * and the packed asset location to native code, and starts the network and other SDKs. If
 * licensing is enabled it first binds a service and terminates the process unless that service
 * answers 1. Audio state is held in static fields: a four-int-per-entry table for SoundPool
 * effects and another for MediaPlayer music. The lifecycle callbacks pause, resume, save and
 * release that shared audio state together with the renderer.
 */
package com.elritia.rugbykicks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.a.a.aidl.ArmService;
import com.thirdparty.sdk.api.GameNetwork;
import com.thirdparty.sdk.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;

public class DemoActivity extends Activity
{
    public GLSurfaceView  glSurfaceView;

	protected Handler uiHandler;

	/**
	 * When false, onCreate skips the service binding and carries on as though licensing had
	 * succeeded.
	 */
	private boolean drmRequired = false;
	/**
	 * Sent to the bound service by DrmServiceConnection; any reply other than 1 ends the process.
	 */
	private String R_drmCode = "YOUR_APP_ID";
	/**
	 * Built in onCreate as a fixed prefix followed by the telephony ID and the secure-settings ID.
	 * Each is appended only if its lookup does not throw, with no separator between them.
	 */
	public String deviceId;
		
	/**
	 * Created and acquired in onStart while null, then released and nulled in onStop, so it is
	 * held between start and stop.
	 */
	private PowerManager.WakeLock wakeLock;
	private static MediaPlayer musicPlayer;
	/**
	 * Four slots per sound: i*4+0 is the pool sample ID (-1 when not loaded), +1 the last stream
	 * ID (0 when none), +2 the raw resource and +3 the loop flag. For example, sound 2 (cheer)
	 * occupies indices 8 to 11.
	 */
	private static int soundIds[];
	/**
	 * Static, so the static pause, resume and stop methods can reach it without an instance.
	 */
	private static SoundPool soundPool;
	private static int musicIds[];
	private boolean ready = false;
	protected DDStore store;
	/**
	 * Set by onWindowFocusChanged: 1 while the window has focus, otherwise 0.
	 */
	public int windowFocus = 0;

	private ArmService drmService;
	private DrmServiceConnection drmConnection;
	
	//Integer codes telling the game the project configuration
	public native static void nativeProjectCfg(int cfg,int state);
		
	private native void nativeSetDeviceMakeModel(String manufacturer, String model);
	private static native void nativeSetDeviceID(String id);
	public static native void nativeSetPause();
	private static native boolean nativeSetFileSystem(String dataDir, int start, int length);

	static {
		
		// Four entries per sound: pool id, stream id, resource, loop flag (-1 loops)
		soundIds = new int[] { -1,0,R.raw.large_crowd_ambience,-1,
				-1,0,R.raw.drumriff,0,
				-1,0,R.raw.cheer_trimmed,0,
				-1,0,R.raw.crowd_dissapointed,0,
				-1,0,R.raw.score_points_target,0,
				-1,0,R.raw.penaltywhistle,0,
				-1,0,R.raw.ballkicked,0,
				-1,0,R.raw.ball_hit_post,0,
				-1,0,R.raw.ball_hit_net,0,
				-1,0,R.raw.training_cheer,0,
				-1,0,R.raw.training_disappoint,0
		};
		
		// Uses the same four-slot layout as soundIds; only entry 0 exists, so 0 is the only valid
		// musicId for playMusic.
		musicIds = new int[] { -1, 0, R.raw.title_64kps, -1
											};
		
		// Runs in the static initializer, so the native methods are bound before onCreate first
		// calls them.
		System.loadLibrary("rugbykicks");
	}

	/**
	 * The player is nulled after release, so setMusicVolume, pauseAllSounds and resumeAllSounds
	 * skip it and a repeated call does nothing.
	 */
	public static void stopMusic(){
    	if (musicPlayer!=null){
    		musicPlayer.stop();
    		musicPlayer.release();
    		musicPlayer=null;
    	}
	}
	
	public final void setMusicVolume( int volume ) {
		if ( musicPlayer != null ) {
			musicPlayer.start();
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// The float cast comes before the division so that the stream ratio does not truncate
			// to zero. Example: stream at 10 of 15 with volume 50 gives 10/15*50/100 ≈ 0.33.
			float scaledVolume = (float)audioManager.getStreamVolume (AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC) * volume / 100.0f;
	    	musicPlayer.setVolume(scaledVolume, scaledVolume);
		}
	}

	public final void playMusic(int musicId,int volume){
		stopMusic();
		// MediaPlayer.create returns null on failure; in that case nothing plays, and the previous
		// track has already been stopped.
		musicPlayer = MediaPlayer.create(this, musicIds[musicId*4+2]);
	    if (musicPlayer != null) {
	    	setMusicVolume(volume);
	    	musicPlayer.start();
	    	// A loop flag of -1 in slot +3 means the track repeats; entry 0 is such a track.
	    	musicPlayer.setLooping(musicIds[musicId*4+3]==-1);
	    }

	}

	public final void openUrl(String URL){
		// Any failure, such as no app being able to handle the URI, is swallowed, so the caller
		// gets no signal.
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
			this.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}	
	
	/**
	 * Loads only while no pool exists. onDestroy releases the pool and nulls it, so the next call
	 * rebuilds the pool and reloads every sound.
	 */
	public final void loadSounds(){
		// This count must match the number of entries in the static soundIds table and the
		// literal 11 used by every loop and bounds check below.
		int actSounds = 11;
		//Creation of the soundPool
		if (soundPool == null) {
			// Allows at most four effect streams to play at the same time.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			//Loading the sounds
			for (int i = 0; i < actSounds; i++) {
				soundIds[i*4+0] = -1;
				soundIds[i*4+1] = 0;

				// An entry with resource 0 keeps sample ID -1, which the play, volume and stop
				// guards then skip.
				if (soundIds[i*4+2] != 0) {
					// SoundPool loads asynchronously, so a play request made before loading
					// finishes may produce no sound.
					soundIds[i*4+0] = soundPool.load(this, soundIds[i*4+2], 1);
				}
			}
		}
	}
	
	public final void playSound(int soundId,int volume) {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The sample must be loaded (ID >= 0) and soundId must lie between 0 and 10. The volume is
		// scaled exactly as in setMusicVolume.
		if (soundPool!=null && soundId>=0 && soundId<11 && soundIds[soundId*4+0]>=0){
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float scaledVolume = (float)audioManager.getStreamVolume (AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC) * volume / 100.0f;
			// A loop flag of -1 plays at priority 1 and loops forever; otherwise priority is 0 and
			// the sound plays once. The returned stream ID is stored so setSoundVolume,
			// pauseAllSounds and stopSound can target it.
			soundIds[soundId*4+1] = soundPool.play(soundIds[soundId*4+0], scaledVolume, scaledVolume, soundIds[soundId*4+3]==-1 ? 1 : 0, soundIds[soundId*4+3], 1.0f);
		}
	}
	
	//Vibrate the phone for this many miliseconds
	public final void vibrate(int time) {
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (v!=null){
			// Any Throwable, such as a missing permission, is swallowed so vibration can never
			// crash the game.
			try{
				v.vibrate(time);
			} catch (Throwable t) {}
		}
	}

	//Set a sounds volume on a per sound basis

	public final void setSoundVolume(int soundId,int volume){
		if (soundPool!=null && soundId>=0 && soundId<11 && soundIds[soundId*4+0]>=0){
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float scaledVolume = (float)audioManager.getStreamVolume (AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC) * volume / 100.0f;
			// Affects only the stream saved by the most recent playSound call for this sound.
			soundPool.setVolume(soundIds[soundId*4+1], scaledVolume, scaledVolume);
		}
	}
	
	public final String getAppVersion(){
		
		String versionName = null;
		try {
			// The package is looked up by the Java package of this class. Any lookup failure
			// returns null.
			String pkgName = getClass().getPackage().getName();
			//Return the game version as a string
			PackageManager packMan = this.getPackageManager();
			PackageInfo pkgInfo = packMan.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
			versionName = pkgInfo.versionName;
		}catch(Exception e){
			versionName = null;
		}
		return versionName;
	}

	public final String getBundlePackage(){
		String pkgName = null;
		try {
			pkgName = getClass().getPackage().getName();
		} catch(Exception e){
			pkgName = null;
		}
		return pkgName;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState)
	{
		// Set before super.onCreate so the hardware volume keys adjust the music stream that all
		// game audio uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onCreate(savedInstanceState);

		// With string concatenation a null ID appends the text "null". For example: "1543" + null
		// + the settings ID.
		deviceId = "1543";   

		try{            
			TelephonyManager mTelephonyMgr = (TelephonyManager) getBaseContext().getSystemService( Context.TELEPHONY_SERVICE);            
			deviceId +=  mTelephonyMgr.getDeviceId();        
		}catch(Exception e){        }

		try{            
			deviceId +=  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);        
		}catch(Exception e){        }

		nativeSetDeviceID(deviceId);
		
		boolean drmStarted = true; 
		
		//optionally validate the licence through the DRM service
		if(drmRequired)
		{
			// bindService returns at once, so a true result only means a bind was requested. The
			// licence reply arrives later in DrmServiceConnection, while setup continues.
			drmStarted = startDrmService();
		}
		
		if(drmStarted)
		{
			// Set the handled configuration keys
			if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
			{
			    nativeProjectCfg(1, 1);
			}
			else
			{
			    nativeProjectCfg(1, 0);
			}
			
			if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL )
			{
			    nativeProjectCfg(4, 1);
			}
			else
			{
			    nativeProjectCfg(4, 0);
			}
			
		   /** set view */
		    setContentView(R.layout.main);
		    // Later code casts this view to DemoGLSurfaceView, so the layout must supply that
		    // type.
		    glSurfaceView = findViewById(R.id.glsurface);
		    
		    glSurfaceView.setId(-10066177);
		    
		    //Get device specs
		    readCpuInfo();
		    
	        ((DemoGLSurfaceView)glSurfaceView).setActivity( this );
	        // LoginHandler receives the activity before GameNetwork.initialize is handed a new
	        // LoginHandler.
	        LoginHandler.setActivity( this);
		    
		    //initialize file system
		    loadAssetFileSystem( "packres.png" );
		    
	    	GameNetwork.initialize(this, new AppSettings("Rugby Kicks",
	    			"YOUR_APP_KEY",
	    			"YOUR_APP_SECRET",
	    			"YOUR_APP_ID"
	    			), new LoginHandler());
		//Tapjoy
        com.tapjoy.a.a( getApplicationContext() );
	    
	        // Created on the UI thread, so work posted to it runs on the main looper.
	        uiHandler = new Handler();
	        
		//initialize heyzap service
    	com.heyzap.sdk.e.a(this);
		}
		else
		{	System.out.println("DRM validation returned false!!!");
			android.os.Process.killProcess(android.os.Process.myPid()); 
			onStop();
			onDestroy();
			this.finish();
			System.exit(0);
		}
    }
    
    /**
     * Reads /proc/cpuinfo through a cat subprocess and logs the Build fields. It passes make and
     * model to native code and sets config key 2 when the text contains "vfp". onCreate ignores
     * the returned text.
     */
    private String readCpuInfo() {
        ProcessBuilder cmd;
        String result="";

        try{
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while(in.read(re) != -1){
                result = result + new String(re);
            }
            in.close();
        } catch(IOException ex){
            ex.printStackTrace();
        }
     
        System.out.println("----- CPUInfo -----");        
        System.out.println(result);
        
        System.out.println("BOARD "+android.os.Build.BOARD);
        System.out.println("BRAND "+android.os.Build.BRAND);
        System.out.println("CPU "+android.os.Build.CPU_ABI);
        System.out.println("DEVICE "+android.os.Build.DEVICE);
        System.out.println("DISPLAY "+android.os.Build.DISPLAY);
        System.out.println("FINGERPRINT "+android.os.Build.FINGERPRINT);
        System.out.println("HOST "+android.os.Build.HOST);
        System.out.println("ID "+android.os.Build.ID);
        System.out.println("MANU "+android.os.Build.MANUFACTURER);
        System.out.println("MODEL "+android.os.Build.MODEL);
        System.out.println("PRODUCT "+android.os.Build.PRODUCT);
        System.out.println("TAGS "+android.os.Build.TAGS);
        System.out.println("Release "+android.os.Build.VERSION.RELEASE);
        nativeSetDeviceMakeModel(android.os.Build.MANUFACTURER, android.os.Build.MODEL);

		//Check what the CPU supports
		if (result.contains("vfp")){		//Determine if the VFP processor operators are supported
			// Only set when "vfp" is found; otherwise key 2 is never sent from this method.
			nativeProjectCfg(2,1);
		}
		
        //log the heap limits (in bytes)
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        System.out.println("Free memory="+maxMemory + " total="+totalMemory);
        
        return result;
    }

	/**
	 * openFd works only for an asset stored uncompressed in the APK. Native code then reads the
	 * APK file at sourceDir from the given offset and length, and any exception yields false.
	 */
	private boolean loadAssetFileSystem(String filename) {
		boolean result = false;
		try {
			final String packageName=getPackageName();
			final ApplicationInfo info = getPackageManager().getApplicationInfo( packageName, 0 );
			final AssetFileDescriptor afd = getAssets().openFd( filename );
			// The offset and length are cast to int, so they are only exact below 2 GB.
			result = nativeSetFileSystem( info.sourceDir, (int) afd.getStartOffset(), (int) afd.getLength() );
		} 
		catch (final Exception ex)
		{
			result = false;
		}
		return result;
	}

	@Override
    protected void onDestroy()
	{
		// Saves and exits the renderer, then stops audio, unloads each loaded sample and releases
		// the pool.
		super.onDestroy();
		((DemoGLSurfaceView) glSurfaceView).renderer.saveState();
		((DemoGLSurfaceView) glSurfaceView).renderer.exit();
		stopMusic();
		stopAllSounds();
		
		if (soundPool!=null){
			for(int i=0;i<11;i++){
				if (soundIds[i*4+0]>=0) {
					soundPool.unload(soundIds[i*4+0]);
					// Reset to -1 so later guards treat the sample as not loaded.
					soundIds[i*4+0]=-1;
				}
			}
			soundPool.release();
			// Nulling the static pool lets a later loadSounds build a fresh one.
			soundPool=null;
		}
		
		// onStop normally releases and nulls the lock first, so this covers only the case where it
		// is still held.
		if (wakeLock!=null){
			wakeLock.release();
		}
		//tapjoy
		com.tapjoy.a.a(getApplicationContext()).finalize();
	}
	
	/**
	 * Pauses only streams that were started (nonzero ID). Music is paused only when a pool exists.
	 */
	public static void pauseAllSounds(){
		if (soundPool != null){
			for(int i=0;i<11;i++){
				if (soundIds[i*4+0]>=0) {
					if (soundIds[i*4+1] != 0 ) {
						soundPool.pause(soundIds[i*4+1]);
					}
				}
			}
			if (musicPlayer!=null){
				if (musicPlayer.isPlaying())
					musicPlayer.pause();
			}
		}
	}

	/**
	 * Resumes each started stream. Any existing music player is restarted, whether or not it had
	 * been paused.
	 */
	public static void resumeAllSounds(){
		if (soundPool != null){
			for(int i=0;i<11;i++){
				if (soundIds[i*4+0]>=0) {
					if (soundIds[i*4+1] != 0 ) {
						soundPool.resume(soundIds[i*4+1]);
					}
				}
			}
			if (musicPlayer!=null){
						musicPlayer.start();
					
			}
		}
	}

	public static void stopAllSounds(){
		if (soundPool != null){
			for(int i=0;i<11;i++){
				if (soundIds[i*4+0]>=0) {
					if (soundIds[i*4+1] != 0 ) {
						// Each started stream is resumed and then stopped, and its ID is zeroed so
						// the pause and resume loops skip it.
						soundPool.resume(soundIds[i*4+1]);	
						soundPool.stop(soundIds[i*4+1]);
						soundIds[i*4+1] = 0;
					}
				}
			}
			stopMusic();
		}
	}
	
	
	public static void stopSound(int soundId){
    	// Unlike stopAllSounds, this leaves the stored stream ID in place.
    	if (soundPool!=null && soundId>=0 && soundId<11 && soundIds[soundId*4+0]>=0){
		 	soundPool.resume(soundIds[soundId*4+1]);	
			soundPool.stop(soundIds[soundId*4+1]);
    	}
	}
    
	@Override
    protected void onPause()
	{
	    super.onPause();
	    // GLSurfaceView must be paused along with the activity so its render thread stops and
	    // releases the GL context.
	    glSurfaceView.onPause();
	    	((DemoGLSurfaceView) glSurfaceView).renderer.needsReload = true;
	    	
	    	((DemoGLSurfaceView) glSurfaceView).renderer.saveState();
	    	
	    	((DemoGLSurfaceView) glSurfaceView).clearKeys();
	    	// Native code is told to pause only after the renderer state has been saved.
	    	nativeSetPause();
	    	pauseAllSounds();
	}

	@Override
    protected void onRestart()
	{
	    super.onRestart();
		//clear any keys pressed.
		((DemoGLSurfaceView) glSurfaceView).clearKeys();
	}

	@Override
    protected void onResume()
	{
		super.onResume();
		// The GL view must be resumed before the renderer's native resume call and before audio
		// resumes.
		glSurfaceView.onResume();
			
			//clear any keys pressed.
			((DemoGLSurfaceView) glSurfaceView).clearKeys();
			// Flag the renderer to run that it can now render the scene.
			if( DemoRenderer.glReady == true )
			{
				((DemoGLSurfaceView) glSurfaceView).renderer.needsReload = false;
			}
			((DemoGLSurfaceView) glSurfaceView).renderer.nativeResume();
			resumeAllSounds();
			
			//tapjoy
		    com.tapjoy.a.a(getApplicationContext());
			com.tapjoy.a.a((DemoGLSurfaceView) glSurfaceView);
    
	}

	@Override
    protected void onStart()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onStart();
		// The wake lock is taken at each start and released at stop.
		if (wakeLock==null){
			// Keep screen on during the game.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, though dimmed, while the game is visible.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wakeLock.acquire();
		}
	}

	@Override
    protected void onStop()
	{
	    super.onStop();
		((DemoGLSurfaceView) glSurfaceView).renderer.saveState();
	    ((DemoGLSurfaceView) glSurfaceView).clearKeys();
		if (wakeLock!=null){
			wakeLock.release();
			// Nulling the lock lets the next onStart acquire a new one.
			wakeLock=null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.windowFocus = (hasFocus ? 1 : 0);
	}
	
	
	
    /**
     * Returns true only when a new binding is successfully requested. If a connection already
     * exists, or binding fails, it returns false, and onCreate then terminates.
     */
    private boolean startDrmService()
    {
        boolean success = false;
        try
        {
        	if(drmConnection == null)
        	{
	        	drmConnection = new DrmServiceConnection();

	        	// The intent's action is the service interface's class name.
	        	if(bindService(new Intent(ArmService.class.getName()), drmConnection, Context.BIND_AUTO_CREATE))
	        	{
		        	System.out.println("DRM service started");
		        	return true;
	        	}
        	}
        	System.out.println("DRM service did not start");
        	success = false;
        } catch(Exception e)
        {
            System.out.println("DRM service failed to start and caused exception" + e);
            // Unbinds on an exception so no half-made connection remains.
            unbindDrmService();
            success = false;
        }
        return success;
    }

    private void unbindDrmService()
    {
    	if(drmConnection != null)
    	{
    		unbindService(drmConnection);
    		drmConnection = null;
    	}
    }
    
    final class DrmServiceConnection implements ServiceConnection
    {
		/**
		 * Holds the enclosing activity so the callbacks can read its code and store the service
		 * proxy.
		 */
		private DemoActivity activity = DemoActivity.this;
		
		@Override
		public final void onServiceConnected(ComponentName className,
	            IBinder boundService)
	    {
	        // Keeps an existing proxy, so asInterface runs only on the first connection.
	        if(activity.drmService == null)
	            activity.drmService = ArmService.ArmServiceStub.asInterface(boundService);
	
	        try
	        {
	            // The remote call can throw; the catch below unbinds and returns without
	            // terminating.
	            int resCode = activity.drmService.send(activity.R_drmCode);
	            System.out.println("resCode = "+ resCode );
	            System.out.println("resCode = "+ Integer.toHexString(resCode));
	            
	            // Any reply other than 1 ends the process.
	            if (resCode != 1)
                {
	               	System.out.println("Korean DRM ERROR resCode armerr "+Integer.toHexString(resCode));
	               	android.os.Process.killProcess(android.os.Process.myPid());
	               	activity.onStop();
	               	activity.onDestroy();
	            	activity.finish();
	               	System.exit(0);
                }
            	else
            	{
		            switch(resCode)
		            {
		            	default:
		            		
	                }
            	}
	        } catch(Exception e)
	        {
	            e.printStackTrace();
	            activity.unbindDrmService();
	            return;
	        }
	
	        // The service is needed only for this single check, so it is unbound once the check
	        // passes.
	        activity.unbindDrmService();
	    }
	
		@Override
	    public final void onServiceDisconnected(ComponentName className)
	    {
	        // Clears the proxy so a later connection creates a new one through asInterface.
	        activity.drmService = null;
	    }
    
    }

}
