/*
 * Loads a game engine class from engine.jar in the app's files directory and builds one instance
 * with the app Context. It caches reflected handles to the engine's methods in static fields,
 * which other code invokes on mGameEngine. It also unpacks bundled resources to external storage:
 * gamepad images and ROM files from raw zip resources, and an icon and a GBA BIOS from assets.
 * initGameEngine must return true before any handle is used. The copy methods are idempotent,
 * because each one skips work when its target or marker file already exists.
 */
package info.selnorex.engineinterface;

import android.content.Context;
import android.os.Environment;

import com.mmgames.tuga.md_sonic3.R;

import dalvik.system.DexClassLoader;

import info.selnorex.GameConfig;
import info.selnorex.happybay.engine.SaveLoadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameEngineUtil {
	
	public static final String MAGIC_FILE = "dont-delete-00001.bin";
	public static final String ROMS_DIR = "/ROMs/MAME4all/";
	public static final String INPUTS_DIR = "/.zzcs/inputs/";
	/**
	 * 48 KB, that is 49152 bytes; it sizes both the read chunk and each output stream's buffer
	 * during zip extraction.
	 */
	public static final int BUFFER_SIZE = 48 * 1024;
	
	/**
	 * The engine instance that is the receiver for every cached Method; it is null until
	 * initGameEngine succeeds.
	 */
	public static Object mGameEngine;
	public static Method mSetSaveLoadMethod;

	public static Method mLoadStateMethod;
	public static Method mSaveStateMethod;
	public static Method mGetScreenShotMethod;
	public static Method mLoadRomMethod;
	public static Method mPauseMethod;
	public static Method mResumeMethod;
	public static Method mDestroyMethod;
	public static Method mGetEngineMd5;
	public static Method mGetEngineLocalpath;
	public static Method mGetEngineRemotePath;
	public static Method mRemoveGame;
	public static Method mGetEngineSize;
	public static Method mInstallEngine;
	public static Method mIsGameSupported;
	public static Method mIsLibExist;
	public static Method mNeedUpdateEngineLib;
	public static Method mInstallGame;
	public static Method mEnableSound;
	public static Method mDisableSound;
	public static Method mLoadKeyboardSettings;
	
	/**
	 * This is set before loading is attempted and cleared again when it fails, so a later call
	 * tries again.
	 */
	public static boolean mInited = false;
	
	public static boolean initGameEngine(Context context) {
		if(!mInited){
			mInited = true;
			File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "engine.jar");
			ClassLoader parent = context.getClassLoader();
			// The app's class loader is the parent, so classes shared with the app, such as
			// SaveLoadListener, resolve to the same Class objects. The getDeclaredMethod lookups
			// by parameter type depend on this. The files directory doubles as the optimized-dex
			// output directory.
			DexClassLoader loader = new DexClassLoader(file.getAbsolutePath(),context.getFilesDir().getAbsolutePath(), null, parent);
			
			try {
				Class<?> clazz = loader.loadClass("info.selnorex.happybay.engine.GameEngineInterface");
				Class<?> contextClazz = Class.forName("android.content.Context");
				
				// The engine class must have a public constructor taking a single Context.
				Constructor<?> constructor = clazz.getConstructor(new Class[]{contextClazz});
				mGameEngine = constructor.newInstance(context);
				Class[] setSaveLoadParams = new Class[1];
				setSaveLoadParams[0] = SaveLoadListener.class;
				// getDeclaredMethod only finds methods declared on the engine class itself, so a
				// name or signature that is missing there throws NoSuchMethodException, and the
				// whole attempt fails.
				mSetSaveLoadMethod = clazz.getDeclaredMethod("setSaveLoadListener", setSaveLoadParams);
				
				Class[] loadStateParams = new Class[1];
				loadStateParams[0] = String.class;
				mLoadStateMethod = clazz.getDeclaredMethod("loadState", loadStateParams);
				
				Class[] setStateParams = new Class[1];
				setStateParams[0] = String.class;
				// mSaveStateMethod holds the engine's setState(String), not a method named
				// saveState.
				mSaveStateMethod = clazz.getDeclaredMethod("setState", setStateParams);
				
				mGetScreenShotMethod = clazz.getDeclaredMethod("getScreenShot",new Class[]{});
				
				// loadRom takes two strings followed by two ints, in that order.
				Class[] loadRomParams = new Class[4];
				loadRomParams[0] = String.class;
				loadRomParams[1] = String.class;
				loadRomParams[2] = int.class;
				loadRomParams[3] = int.class;
				mLoadRomMethod = clazz.getDeclaredMethod("loadRom", loadRomParams);
				mPauseMethod = clazz.getDeclaredMethod("onPause");
				mResumeMethod = clazz.getDeclaredMethod("onResume");
				mDestroyMethod = clazz.getDeclaredMethod("onDestroy");
				
				Class[] engineMd5Param = new Class[1];
				engineMd5Param[0] = int.class;
				mGetEngineMd5 = clazz.getDeclaredMethod("getEngineMd5", engineMd5Param);
				Class[] engineLocalPathParam = new Class[1];
				engineLocalPathParam[0] = int.class;
				mGetEngineLocalpath = clazz.getDeclaredMethod("getEngineLocalpath", engineLocalPathParam);
				Class[] engineRemotePathParam = new Class[1];
				engineRemotePathParam[0] = int.class;
				mGetEngineRemotePath = clazz.getDeclaredMethod("getEngineRemotePath", engineRemotePathParam);
				
				Class[] removeGameParams = new Class[3];
				removeGameParams[0] = int.class;
				removeGameParams[1] = String.class;
				removeGameParams[2] = String.class;
				mRemoveGame = clazz.getDeclaredMethod("removeGame", removeGameParams);
				
				Class[] getEngineSizeParams = new Class[1];
				getEngineSizeParams[0] = int.class;
				mGetEngineSize = clazz.getDeclaredMethod("getEngineSize", getEngineSizeParams);
				
				Class[] installEngineParams = new Class[1];
				installEngineParams[0] = int.class;
				mInstallEngine = clazz.getDeclaredMethod("installEngine", installEngineParams);
				Class[] isGameSupported = new Class[1];
				isGameSupported[0] = int.class;
				mIsGameSupported = clazz.getDeclaredMethod("isGameSupported", isGameSupported);
				Class[] isLibExist = new Class[1];
				isLibExist[0] = int.class;
				mIsLibExist = clazz.getDeclaredMethod("isLibExist", isLibExist);
				
				Class[] needUpdateEngineLib = new Class[1];
				needUpdateEngineLib[0] = int.class;
				mNeedUpdateEngineLib = clazz.getDeclaredMethod("needUpdateEngineLib", needUpdateEngineLib);
				
				Class[] installGameParams = new Class[3];
				installGameParams[0] = String.class;
				installGameParams[1] = int.class;
				installGameParams[2] = String.class;
				mInstallGame = clazz.getDeclaredMethod("installGame", installGameParams);
				
				mEnableSound = clazz.getDeclaredMethod("enableSound", new Class[]{});
				mDisableSound = clazz.getDeclaredMethod("disableSound", new Class[]{});
				mLoadKeyboardSettings = clazz.getDeclaredMethod("loadKeyboardSettings", new Class[]{});
			} catch (Exception e) {
				e.printStackTrace();
				// Any handles assigned before the failure keep their values from this attempt, but
				// the false return and the reset flag tell callers not to use them.
				mInited = false;
				return false;
			}
		}
		// Also returns true straight away once an earlier call has succeeded, without loading
		// again.
		return true;
	}
	
	public static String getMAMEResDir(){
		String rootPath="/sdcard";
		try {
			// The canonical path resolves links in the storage root. If it throws, the "/sdcard"
			// fallback is used. ROMS_DIR ends in '/', so callers that append File.separator get
			// "//", which the file system treats as one separator.
			rootPath = Environment.getExternalStorageDirectory().getCanonicalPath();
			return rootPath + ROMS_DIR;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rootPath + ROMS_DIR;
	}
	
	public static String getInputResDir(){
		String rootPath="/sdcard";
		try {
			rootPath = Environment.getExternalStorageDirectory().getCanonicalPath();
			return rootPath + INPUTS_DIR;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rootPath + INPUTS_DIR;
	}
	
	public static void copyGamePadRes(Context context){
		ZipInputStream zipInputStream = null;
		BufferedOutputStream outputStream = null;
		try{
			// The existence of v2.png serves as the sign that the archive was already unpacked.
			// Nothing else is written to mark completion.
			GameConfig.createDir(getInputResDir());
			if(!new File(getInputResDir() + File.separator + "v2.png").exists()){
				InputStream inputsStream = context.getResources().openRawResource(R.raw.inputs);
				zipInputStream = new ZipInputStream(new BufferedInputStream(inputsStream));
				ZipEntry zipEntry = null;
				byte b[] = new byte[GameEngineUtil.BUFFER_SIZE];
				// Each entry name is joined straight onto the inputs directory, so nested paths
				// depend on their directory entries being created first.
				while((zipEntry = zipInputStream.getNextEntry()) != null){
					if(!zipEntry.isDirectory()) {
						String outFile = getInputResDir() + File.separator + zipEntry.getName();
						FileOutputStream fileOutputStream = new FileOutputStream(outFile);
						outputStream = new BufferedOutputStream(fileOutputStream, GameEngineUtil.BUFFER_SIZE);
						int readLen = 0;
						// ZipInputStream.read returns -1 at the end of the current entry, not the
						// whole archive. The inner loop therefore copies exactly one entry, and
						// getNextEntry moves on. The one buffer is reused for every entry.
						while ((readLen = zipInputStream.read(b,0,GameEngineUtil.BUFFER_SIZE)) != -1) {
							outputStream.write(b,0,readLen);
						}
						outputStream.flush();
						outputStream.close();
					}else{
						File file = new File(getInputResDir() + File.separator + zipEntry.getName());
						file.mkdirs();
					}
				}
				zipInputStream.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			// a failed entry leaves the archive and the entry's file open
			try{
				if(zipInputStream != null) zipInputStream.close();
				if(outputStream != null) outputStream.close();
			}catch(IOException ioe){
			}
		}
	}
	
	public static void copyMAMERes(Context context){
		ZipInputStream zipInputStream = null;
		BufferedOutputStream outputStream = null;
		try{
			GameConfig.createDir(getMAMEResDir());
			// The saves directory must exist before the marker check, because the marker file
			// lives inside it.
			GameConfig.createDir(getMAMEResDir() + File.separator + "saves");
			// The marker is created once extraction has finished, so a failed one is tried again.
			File file = new File(getMAMEResDir() + File.separator + "saves" + File.separator + MAGIC_FILE);
			if(!file.exists()){
				InputStream romsStream = context.getResources().openRawResource(R.raw.roms);
				zipInputStream = new ZipInputStream(new BufferedInputStream(romsStream));
				ZipEntry zipEntry = null;
				byte b[] = new byte[GameEngineUtil.BUFFER_SIZE];
				while((zipEntry = zipInputStream.getNextEntry()) != null){
					if(!zipEntry.isDirectory()) {
						String outFile = getMAMEResDir() + File.separator + zipEntry.getName();
						FileOutputStream fileOutputStream = new FileOutputStream(outFile);
						outputStream = new BufferedOutputStream(fileOutputStream, GameEngineUtil.BUFFER_SIZE);
						int readLen = 0;
						while ((readLen = zipInputStream.read(b,0,GameEngineUtil.BUFFER_SIZE)) != -1) {
							outputStream.write(b,0,readLen);
						}
						outputStream.flush();
						outputStream.close();
					}else{
						File dir = new File(getMAMEResDir() + File.separator + zipEntry.getName());
						dir.mkdirs();
					}
				}
				zipInputStream.close();
				// Reached only when every entry was extracted without an exception.
				file.createNewFile();
			}
		}catch(Exception e){
			e.printStackTrace();
			// a failed entry leaves the archive and the entry's file open
			try{
				if(zipInputStream != null) zipInputStream.close();
				if(outputStream != null) outputStream.close();
			}catch(IOException ioe){
			}
		}
	}
	public static void copyGBARes(Context context){
		File biosFile = new File(GameConfig.getGbaBiosPath());
		// The length check also catches an empty file left by an earlier attempt in which the
		// output was created but opening the asset failed.
		if(!biosFile.exists() || biosFile.length()<=0){
			try {
		    	FileOutputStream out = new FileOutputStream(biosFile); 
		    	InputStream is = context.getAssets().open("gba_bios.bin");
		    	byte[] b = new byte[4096];  
		    	int count = -1; 
		    	try { 
		    		// read returns -1 at end of stream. It returns 0 only for an empty buffer, so
		    		// >= 0 keeps reading until the asset is exhausted.
		    		while((count = is.read(b)) >= 0){ 
		    			out.write(b,0,count); 
		    		} 
		    		out.close(); 
		    		is.close();
		    	}catch(Exception e){ 
		    		out.close(); 
		    		is.close();
		    		// a partial copy is removed, so the next call copies it again
		    		biosFile.delete();
		    	} 
			} catch (Exception e) { 
				// copying is best effort
			} 
		}
	}
	public static void copyIcon(Context context){
		File iconFile = new File("/mnt/sdcard/.zzcs/home_happybay.png");
		// Same copy as copyGBARes but to a fixed path. An existing non-empty icon is left
		// untouched.
		if(!iconFile.exists() || iconFile.length()<=0){
			try {
		    	FileOutputStream out = new FileOutputStream(iconFile); 
		    	InputStream is = context.getAssets().open("home_happybay.png");
		    	byte[] b = new byte[4096];  
		    	int count = -1; 
		    	try { 
		    		while((count = is.read(b)) >= 0){ 
		    			out.write(b,0,count); 
		    		} 
		    		out.close(); 
		    		is.close();
		    	}catch(Exception e){ 
		    		out.close(); 
		    		is.close();
		    		// a partial copy is removed, so the next call copies it again
		    		iconFile.delete();
		    	} 
			} catch (Exception e) { 
				// copying is best effort
			} 
		}
	}
	/**
	 * The two archive extractions catch their own exceptions, so a failure in either one does not
	 * stop the copies that follow.
	 */
	public static void initEngineRes(Context context){
		copyGamePadRes(context);
		copyMAMERes(context);
		copyIcon(context);
		copyGBARes(context);
	}
}
