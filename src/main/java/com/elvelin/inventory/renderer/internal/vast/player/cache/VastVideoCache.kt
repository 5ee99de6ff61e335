/*
 * Fetches the first 2 MiB of a video into a disk cache kept in a fresh folder per instance, then
 * returns a progressive media source that reads through that same cache and goes to the network
 * for the rest. The cache is created lazily on the first preload; release closes it and the
 * database provider, then deletes the folder.
 */
package com.elvelin.inventory.renderer.internal.vast.player.cache

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Downloads the start of a video into a cache of this ad's own and gives a media source that
 * plays through that cache, so playback starts without waiting for the network.
 */
internal class VastVideoCache(context: Context) {
    /**
     * A random folder name keeps each instance's cache apart from every other.
     */
    private val directory = File(context.cacheDir, "vast-video/${UUID.randomUUID()}")
    private val databaseProvider = StandaloneDatabaseProvider(context)
    private val cacheDelegate = lazy { SimpleCache(directory, NoOpCacheEvictor(), databaseProvider) }
    private val cache by cacheDelegate
    private val upstream = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)

    suspend fun preloadMediaSourcePrefix(uri: Uri): Result<MediaSource> = withContext(Dispatchers.IO) {
        runCatching {
            val dataSourceFactory = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
            val dataSpec = DataSpec.Builder().setUri(uri).setLength(PREFIX_BYTES).build()
            // runInterruptible lets cancelling the coroutine interrupt the blocking download; any
            // failure comes back as a failed Result.
            runInterruptible { CacheWriter(dataSourceFactory.createDataSource(), dataSpec, null, null).cache() }
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        }
    }

    fun release() {
        // Checking the lazy delegate avoids creating a cache just to release it when nothing was
        // preloaded.
        if (cacheDelegate.isInitialized()) cache.release()
        databaseProvider.close()
        directory.deleteRecursively()
    }

    private companion object {
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        const val PREFIX_BYTES = 2L * 1024 * 1024
    }
}
