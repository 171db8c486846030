// Stand-in for Firebase Realtime Database (not the real SDK): an immutable view of a node's data.
package com.google.firebase.database

/**
 * Only contiguous keys 0..n-1 become a List here; Firebase also does for sparse integer keys.
 */
class DataSnapshot internal constructor(val ref: DatabaseReference, private val data: Any?) {
    val key: String? get() = ref.key

    /** String, Boolean, Long, Double, Map<String, Any?> or List (a node keyed 0..n-1), as Firebase returns. */
    val value: Any? get() = plain(data)

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.keys?.map { it as String }?.sortedWith(keyOrder)
            ?.map { child(it) } ?: emptyList()

    fun exists() = data != null
    fun hasChildren() = data is Map<*, *>
    fun child(path: String): DataSnapshot =
        DataSnapshot(ref.child(path), path.split('/').filter { it.isNotEmpty() }.fold(data) { d, k -> (d as? Map<*, *>)?.get(k) })

    private companion object {
        val keyOrder = compareBy<String>({ it.toLongOrNull() == null }, { it.toLongOrNull() ?: 0 }, { it })
        fun plain(d: Any?): Any? {
            if (d !is Map<*, *>) return d
            val keys = d.keys.map { it as String }
            return if (keys.indices.all { "$it" in d }) keys.indices.map { plain(d["$it"]) }
            else keys.associateWith { plain(d[it]) }
        }
    }
}
