/*
 * Impression DTO serialized by a generated Moshi adapter under the given JSON keys. Its ext map is
 * keyed by SSP name. extMapOfMap is a view of that map that keeps only the entries whose values
 * are maps. mergeExtWith folds another SSP-keyed map into that view and replaces extensionMap with
 * the result.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.elvelin.inventory.navidad.core.common.mergeReduce
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Impression(
        @field:Json(name = "id") var id: String? = null,
        @field:Json(name = "banner") var banner: Banner? = null,
        @field:Json(name = "video") var video: Video? = null,
        @field:Json(name = "tagid") var tagId: String? = null,
        @field:Json(name = "instl") var isInterstitial: Int? = null,
        @field:Json(name = "rwdd") var isRewarded: Int? = null,
        @field:Json(name = "bidfloor") var bidFloor: Double? = null,
        @field:Json(name = "ext") var extensionMap: MutableMap<String, Any>? = null
) {
    /**
     * Computed on first access and cached, so later changes to extensionMap are not reflected.
     * Example: {"a": {...}, "b": 5} yields only "a".
     */
    val extMapOfMap: Map<String, Map<String, Any>> by lazy {
        extensionMap?.mapNotNull { (sspName, ext) ->
            @Suppress("UNCHECKED_CAST")
            (ext as? Map<String, Any>)?.let { sspName to it }
        }?.toMap().orEmpty()
    }

    fun mergeExtWith(otherExt: Map<String, Map<String, Any>>) {
        // The combine lambda returns its second argument plus its first, so on a key clash the
        // first argument's entry wins. Because the view is cached, a second call merges against
        // the first snapshot.
        extensionMap = extMapOfMap.mergeReduce(
                // Empty extensions are dropped, except for adforce
                otherExt.filterKeys { sspName ->
                    otherExt[sspName]!!.isNotEmpty() || sspName == "adforce"
                }
        ) { otherMap, thisMap -> thisMap + otherMap }.toMutableMap<String, Any>()
    }
}
