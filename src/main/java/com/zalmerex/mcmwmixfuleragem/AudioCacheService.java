/*
 * Keeps an in-memory map of audio downloads and their states, and coordinates three worker
 * services: FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write the map
 * to a file or read it back. Requests come in as start actions through onStartCommand or as direct
 * calls from bound clients, and they are passed to the workers as intents. Three inner receivers
 * pick up the workers' result broadcasts, update the map and re-broadcast them as AudioCache
 * events. The fields cache, loadedFile, pendingFile, savingFile and loadingFile are shared by all
 * of these paths. Switching to another cache file happens in order: the current file is saved
 * first, and the pending one is loaded only after the save result arrives.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zalmerex.mcmwmixfuleragem.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements BackgroundTask {
	/**
	 * Every BackgroundTask method of the service delegates to this map. It is set to null in
	 * onDestroy, which is why each delegating method checks for null before using it.
	 */
	private BackgroundTask cache;
	private BackgroundTask.StatusListener listener;
	private final Handler handler = new Handler();
	/**
	 * Name of the file the current map was loaded from. It is set only when a load succeeds, and
	 * an empty value means switchCache and onDestroy have nothing to save.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the save that is in flight finishes. The saver receiver reads it, and it
	 * is cleared as soon as a load for it starts.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Result broadcasts whose FILENAME does not match this value are ignored. It also stops
	 * startSave from starting a second save of the same file.
	 */
	private String savingFile;
	/**
	 * Result broadcasts from the loader are matched against this value. It also stops loadCache
	 * from starting a duplicate load of the same file.
	 */
	private String loadingFile;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The map is created here as well as in onCreate, so calls made before onCreate already have a
	 * map to work on.
	 */
	public AudioCacheService(){cache=new AudioCacheMap();}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts sent by other
	 * apps do not reach it. Older versions use the two-argument form, which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Does nothing when the name is null or empty, when the map is null, or when a save of this
	 * exact file is already running. The whole map is put into the intent as a parcelable.
	 * savingFile is recorded before the service starts, so that the SAVED, CANCELLED or ERROR
	 * broadcast can be matched back to this save.
	 */
	private void startSave(String filename){
		if((filename != null) && (filename.length() > 0) && (cache != null) && !(filename.equals(savingFile)) ){
			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUDIO_CACHE", (AudioCacheMap)cache );
			saver.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saver);
		}
	}

	@Override
	public final CacheItem getItem(String uri) {
		// Like the other delegating methods, this returns a neutral value (an empty item, an empty
		// string, false or NONE) once the map has been cleared by onDestroy.
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(StatusListener l) { this.listener = l; }

	@Override
	public final void setProgress(String uri, int progress) {
		if(cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void updateProgressStatus(String uri, int progress, CacheState status) {
		if(cache != null) {
			cache.updateProgressStatus(uri, progress,status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if(cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setFilePath(String uri, String path) {
		if(cache != null) {
			cache.setFilePath(uri, path);
		}
	}




	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if(cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

    /**
     * Returns true when the file is already cached or a download has been queued. It returns false
     * for a null or empty uri, a null map, or when CacheSettings reports no cache available. For
     * example, with overwrite false, a path recorded for the uri and that file on disk, the item
     * becomes READY and ALREADY_IN_CACHE is broadcast without any download. If that file has been
     * removed, the code falls through and downloads it again.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoStart) {
		if((cache != null) && (uri != null) && (uri.length() > 0)) {
			if((!overwrite) && (cache.hasFile(uri))) {
				String filename = cache.getFilePath(uri);
				boolean fileExists = new File(filename).exists();
				if(fileExists) {
					cache.setStatus(uri,CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", filename);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", autoStart);
					sendBroadcast(intent);
					return true;
				}
			}

			// From here on the download overwrites any earlier entry: the status becomes QUEUED
			// and a new path from createFilePath replaces the old one before FileDownloader is
			// started.
			if(CacheSettings.isCacheAvailable()) {
				cache.setStatus(uri, CacheState.QUEUED);
				// The directory has to exist before the downloader writes into it.
				new File(cache.getCacheDirectory()).mkdirs();
				String filename = cache.createFilePath(uri);
				cache.setFilePath(uri, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", autoStart);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.OVERWRITE",false); //I'll check the overwrite setting before I ever reach this point.
				ArrayList<String> exclude = new ArrayList<>();
				exclude.add("text/html");
				intent.putStringArrayListExtra("com.zalmerex.mcmwmixfuleragem.extra.UNACCEPTABLE_MIME_TYPES", exclude);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * A general error with an empty FILE extra, used when there is no specific message to pass on.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as the enum constant's name string, not as the enum itself.
	 */
	final void broadcastStatus(String uri, CacheState status) {
		Intent statusUpdate = new Intent();
		statusUpdate.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.STATUS_CHANGE");
		statusUpdate.addCategory(Intent.CATEGORY_DEFAULT);
		statusUpdate.putExtra("com.zalmerex.mcmwmixfuleragem.extra.STATUS", status.name());
		statusUpdate.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILE", uri);
		sendBroadcast(statusUpdate);
	}

	@Override
	public final boolean isTracked(String uri) {return (cache != null) ? cache.isTracked(uri) : false; }

	@Override
	public final boolean hasFile(String uri) {return (cache != null) ? cache.hasFile(uri) : false; }

	@Override
	public final CacheState getStatus(String uri) {return (cache != null) ? cache.getStatus(uri) : CacheState.NONE; }

	@Override
	public final String getFilePath(String uri) {return (cache != null) ? cache.getFilePath(uri) : ""; }
	@Override
	public final String getFileName(String uri) {return (cache != null) ? cache.getFileName(uri) : ""; }
	@Override
	public final String createFilePath(String uri) {return (cache != null) ? cache.createFilePath(uri) : ""; }

    /**
     * Skips a load of a file that is already loading. If this file is the pending one, pendingFile
     * is cleared so that the saver receiver does not start the same load again.
     */
    final void loadCache(String filename) {
		if((filename != null) && (filename.length() > 0) && (cache != null) && !(filename.equals(loadingFile)) ){
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loader);
			if(filename.equals(pendingFile)){
				pendingFile="";
			}
		}
	}
	/**
	 * For example, with loadedFile "a.dat", calling switchCache("b.dat") stores "b.dat" as pending
	 * and saves "a.dat". When the saver broadcasts a result for "a.dat", the receiver loads
	 * "b.dat". With nothing loaded yet, the file is loaded at once. Asking for the file that is
	 * already loaded only clears pendingFile.
	 */
	public final void switchCache(String filename) {
		//Check it has something in it before trying to write it out.
		if(filename.length() > 0 ) {
			if( (loadedFile != null) && (loadedFile.length() != 0) ) {

				if( !(filename.equals(loadedFile)) ) {
					pendingFile = filename;
					startSave(loadedFile);
				}
				else {
					//so I don't try to load it later.
					pendingFile="";
				}
			}
			else {
				//Nothing to write out, just load it.
				loadCache(filename);
			}
		}
	}

	/**
	 * Only a download in the DOWNLOADING state is sent a CANCEL action. QUEUED and every other
	 * state are left unchanged.
	 */
	public final void cancelDownload(String uri) {
		if((cache != null) && (uri != null) && (uri.length() > 0)) {
			CacheState status = cache.getStatus(uri);
			if(status == CacheState.QUEUED) {
				//Do nothing
			}
			else if(status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the uri is tracked with a file, even when its path is empty or the
	 * file is already gone. In the missing-file case the entry is reset at once, with no broadcast
	 * from this method. An existing file is deleted asynchronously by FileDeleteTask, and the
	 * entry update and the DELETED or ERROR broadcast happen in its callback. Returns false when
	 * any precondition fails.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if((cache != null) && (uri != null) && (uri.length() > 0) && CacheSettings.isCacheAvailable() && cache.hasFile(uri)) {
			final String path = cache.getFilePath(uri);
			if( (path != null) && (path.length() > 0)) {
				File f = new File(path);
				boolean fileExists = f.exists();
				if(fileExists) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean result) {
							Intent intent;
							if (result) {
								// The callback goes through the service's own setters, which check
								// for a null map, because the service may have been destroyed
								// before the delete finishes.
								AudioCacheService.this.setDownloaded(uri, false);
								AudioCacheService.this.setStatus(uri, CacheState.READY);
								intent = new Intent();
								intent.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
								intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", path);
							} else {
								// This error carries its text in ERROR_MESSAGE and the uri in
								// FILE. The downloader error path instead puts its message in
								// FILE.
								String errorMessage = getString(R.string.unable_to_delete_file, path);
								intent = new Intent();
								intent.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE", errorMessage);
								intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILE", uri);
							}
							sendBroadcast(intent);
						}
					}).execute(path);
					return true;
				}
				else {
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Used for cancelled saves and cancelled loads alike; only the FILENAME extra tells them
	 * apart.
	 */
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service through the binder and call its methods directly instead
		// of sending intents.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// The EMPTY sentinel is replaced as well as null, so later calls always modify a real map.
		if((cache == null) || (cache == AudioCacheMap.EMPTY) ){
			cache = new AudioCacheMap();
		}
		// Each status change in the map is broadcast as STATUS_CHANGE and then passed on to the
		// listener a bound client set. The loader receiver installs the same listener again,
		// because a loaded map is a new object.
		cache.setListener(new BackgroundTask.StatusListener() {
			@Override
			public final void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				if(listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});

		// Each receiver is registered only when it does not exist yet, so a repeated onCreate does
		// not register it twice.
		if(downloaderReceiver == null ){
			IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(saverReceiver == null ){
			IntentFilter saverIntentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				// The save state starts clear, so no leftover savingFile can block or mismatch a
				// save.
				saving = false;
				savingFile = "";
			}
		}

		if(loaderReceiver == null ){
			IntentFilter loaderIntentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null ){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFile is cleared before startSave below, so that the final save is not skipped
			// because a save of the same file was already in flight.
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null ){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The save must run before cache is set to null, because startSave both needs the map and
		// puts it into the intent. When no file was ever loaded, loadedFile is empty and nothing
		// is saved.
		startSave(loadedFile);
		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.START")) {
			//noop
		} else  if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
			if((filename == null) || (filename.length() == 0) ){
				filename = "com.zalmerex.mcmwmixfuleragem_cache.dat";
			}
			startSave(filename);
		} else  if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
			if((filename == null) || (filename.length() == 0) ){
				filename = "com.zalmerex.mcmwmixfuleragem_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.SET_ITEM")) {
			//noop
		} else if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD")) {
			// A missing OVERWRITE or AUTOPLAY extra counts as false.
			requestDownload(intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"), intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.extra.OVERWRITE", false), intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false));
		} else if (action.equals("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Turns each FileDownloader broadcast into a change in the map and, for DOWNLOADING,
	 * DOWNLOADED and ERROR, its own AudioCache broadcast. Broadcasts for untracked URIs are
	 * ignored, so downloads started by others leave the map unchanged.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String uri =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"); //the url used to download the file.
				//Making sure it's a url in my cache before I change its status.
				if ((uri != null) && (uri.length() > 0) && cache.isTracked(uri) ) {
					String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					Intent outgoing = new Intent();
					outgoing.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.DOWNLOADING");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", filename);
					sendBroadcast(outgoing);
				}
			}

			if ("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String uri =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"); //the url used to download the file.
				//Making sure it's a url in my cache before I change its status.
				if ((uri != null) && (uri.length() > 0) && cache.isTracked(uri) ) {
					String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH");
					// The downloaded flag is set before the status changes to DOWNLOADED. The
					// AUTOPLAY value from the request is passed on unchanged, so listeners can
					// start playback.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);

					boolean autoPlay =  intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
					Intent outgoing = new Intent();
					outgoing.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.DOWNLOADED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", uri);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", filename);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", autoPlay );
					sendBroadcast(outgoing);
				}
			}

			if ("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String uri =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"); //the url used to download the file.
				//Making sure it's a url in my cache before I change it's status.
				if ((uri != null) && (uri.length() > 0) && cache.isTracked(uri) ) {
					// A cancel only changes the status, and no AudioCache broadcast is sent here;
					// listeners learn of it through STATUS_CHANGE.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}

			if ("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast.ERROR".equals(action) ) {
				String uri =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"); //the url used to download the file.

				//Making sure it's a url in my cache before I change it's status.
				if ((uri != null) && (uri.length() > 0) && cache.isTracked(uri) ) {
					cache.setStatus(uri, CacheState.ERROR);
					String errorMessage =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
					//Forward on any error messages
					if( (errorMessage != null) && (errorMessage.length()>0) ){
						Intent outgoing = new Intent();
						outgoing.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.ERROR");
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						// The forwarded error text travels in the FILE extra. When there is none,
						// broadcastError sends an empty FILE instead.
						outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILE", errorMessage);
						sendBroadcast(outgoing);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Handles results only for the current savingFile. All three outcomes clear the save state and
	 * then load pendingFile, so a cache switch goes ahead even if the save failed or was
	 * cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile)) ) {
					Intent outgoing = new Intent();
					outgoing.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.SAVED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
					sendBroadcast(outgoing);
					saving = false;
					savingFile = "";
					if( (pendingFile != null) && (pendingFile.length() > 0) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile)) ) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if( (pendingFile != null) && (pendingFile.length() > 0) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFile)) ) {
					broadcastError();
					saving = false;
					savingFile = "";
					if( (pendingFile != null) && (pendingFile.length() > 0) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED the map is replaced entirely by the parcelable from the broadcast, and loadedFile
	 * is updated so that the next switch or onDestroy saves back to this file. On CANCELLED or
	 * ERROR the earlier map and loadedFile are kept.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename =  intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFile)) ) {
					loadedFile = filename;
					// The previous map is dropped here without being saved. switchCache saves it
					// first when a file was loaded.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.zalmerex.mcmwmixfuleragem.extra.AUDIO_CACHE");
					if(filename.equals(pendingFile)){
						pendingFile="";
					}
					cache.setListener(new BackgroundTask.StatusListener() {
						@Override
						public final void onStatusChanged(String uri, CacheState status) {
							broadcastStatus(uri, status);
							if(listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});

					Intent outgoing = new Intent();
					outgoing.setAction("com.zalmerex.mcmwmixfuleragem.AudioCache.broadcast.LOADED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
					sendBroadcast(outgoing);
					loading= false;
					loadingFile = "";
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFile)) ) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFile)) ) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

}
