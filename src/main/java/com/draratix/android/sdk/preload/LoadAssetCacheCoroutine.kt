package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.VastMediaRecord

/**
 * Load the asset cache journal that [CacheController.writeAssetsToDisk] saves.
 *
 * @return a map of asset keys to [VastMediaRecord], empty when the journal is missing or unreadable
 */
internal fun CacheController.loadAssetCache(): Map<String, VastMediaRecord> =
    readJournal(assetCacheSerializer) { VastMediaRecord.fromJSON(it) }
