/*
 * Sets up the process-wide Universal Image Loader singleton at application start, after crash
 * monitoring is initialised. A size-bounded memory cache and a disk cache in the app cache
 * directory each get an age limit. Loading uses five threads, FIFO order and an AvatarDownloader,
 * with default options that cache in memory and on disk and fade images in over 300 ms.
 */
package com.lanrenix.application;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lanrenix.util.AvatarDownloader;
import com.lanrenix.util.crash.CrashMonitor;

import java.io.File;

public class OpenClassApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Called first in onCreate, ahead of the image loader setup.
		CrashMonitor.init(this, true);
		
		int memCacheSize = 12686265;
		MemoryCacheAware<String, android.graphics.Bitmap> memoryCache = DefaultConfigurationFactory.createMemoryCache(memCacheSize);
		final File cacheDir = StorageUtils.getCacheDirectory(getBaseContext());
		// The wrapper keeps the size-limited cache made above and adds age-based expiry, so an
		// entry is dropped when either limit is hit.
		memoryCache = new LimitedAgeMemoryCache<String, Bitmap>(memoryCache, 60 * 60 * 24);
		// Disk cache files live in the directory returned by StorageUtils.getCacheDirectory.
		DiscCacheAware discCache = new LimitedAgeDiscCache(cacheDir, 60 * 60 * 24);
	 
		// Priority 10 equals Thread.MAX_PRIORITY. Memory copies are decoded to at most 800x480,
		// only one size per image is kept in memory, and disk copies are written as PNG at quality
		// 100.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(10)
				.threadPoolSize(5)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.memoryCacheExtraOptions(800, 480) // default = device screen dimensions
				
				// In-memory caches (max lifetime 1 day)
				.memoryCacheSize(memCacheSize)
				.memoryCache(memoryCache)
				
				// Disk cache (max lifetime 1 day)
				.discCacheSize(63431325)
				.discCacheExtraOptions(1280, 800, Bitmap.CompressFormat.PNG, 100, null)
				.discCache(discCache)
				.denyCacheImageMultipleSizesInMemory() 

				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.build())
				
				.imageDownloader(new AvatarDownloader(this.getApplicationContext()))
				.build();

		// Must run before any ImageLoader display call; Application.onCreate runs before any
		// activity is created.
		ImageLoader.getInstance().init(config);
	}
}
