// Stand-in for Firebase Realtime Database (not the real SDK): an in-memory JSON tree, optionally seeded
// from the JSON file named by the system property "firebase.database.seed".
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import kotlin.random.Random

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val regs = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private var lastPush = 0L

    fun getReference(): DatabaseReference = DatabaseReference(this, emptyList())
    fun getReference(path: String): DatabaseReference = getReference().child(path)

    private fun load() {
        root = System.getProperty("firebase.database.seed")?.let(::File)?.takeIf { it.isFile }
            ?.let { conv(JSONObject(it.readText())) }
    }

    private fun at(path: List<String>, node: Any? = root) = path.fold(node) { d, k -> (d as? Map<*, *>)?.get(k) }
    private fun post(r: Runnable) = Handler(Looper.getMainLooper()).post(r)
    internal fun snapshot(path: List<String>) = DataSnapshot(DatabaseReference(this, path), at(path))

    internal fun listen(path: List<String>, l: ValueEventListener, once: Boolean) {
        val reg = path to l
        if (!once) regs += reg
        val s = snapshot(path)
        post { if (once || regs.any { it === reg }) l.onDataChange(s) }
    }

    internal fun unlisten(path: List<String>, l: ValueEventListener) = regs.removeAll { it.first == path && it.second === l }

    /** Applies the writes (a null value removes), then notifies every listener whose data changed. */
    internal fun write(updates: Map<List<String>, Any?>): Task<Void?> {
        val old = root
        updates.forEach { (p, v) -> root = put(root, p, conv(v)) }
        for (reg in regs.toList()) if (at(reg.first, old) != at(reg.first)) {
            val s = snapshot(reg.first)
            post { if (regs.any { it === reg }) reg.second.onDataChange(s) }
        }
        return Task<Void?>().finish(null)
    }

    /** Time-ordered, unique, increasing keys in Firebase's push-id alphabet. */
    internal fun pushKey(): String {
        lastPush = maxOf(System.currentTimeMillis(), lastPush + 1)
        var t = lastPush
        val sb = StringBuilder()
        repeat(8) { sb.insert(0, CHARS[(t % 64).toInt()]); t /= 64 }
        repeat(12) { sb.append(CHARS[Random.nextInt(64)]) }
        return sb.toString()
    }

    companion object {
        private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val shared by lazy { FirebaseDatabase().apply { load() } }

        @JvmStatic fun getInstance(): FirebaseDatabase = shared

        /** Tests only: drops all data and listeners, then reloads the seed file. */
        fun resetForTesting() = shared.run { regs.clear(); load() }

        private fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val m = (node as? Map<*, *>)?.mapKeys { it.key as String }?.toMutableMap() ?: mutableMapOf()
            val c = put(m[path[0]], path.drop(1), value)
            if (c == null) m.remove(path[0]) else m[path[0]] = c
            return m.ifEmpty { null }
        }

        /** Stores values as Firebase does: integral numbers as Long, other numbers as Double, objects as maps of their properties. */
        private fun conv(v: Any?): Any? = when (v) {
            // Arrays are stored as lists here, unlike Firebase, which refuses to serialize arrays.
            null, JSONObject.NULL -> null
            is String, is Boolean -> v
            is Int, is Long, is Short, is Byte -> v.toLong()
            is Number -> v.toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
            is Map<*, *> -> v.entries.mapNotNull { (k, x) -> conv(x)?.let { "$k" to it } }.toMap().ifEmpty { null }
            is Iterable<*> -> conv(v.withIndex().associate { "${it.index}" to it.value })
            is Array<*> -> conv(v.toList())
            is Enum<*> -> v.name
            is JSONObject -> conv(v.keys().asSequence().associateWith { v.get(it) })
            is JSONArray -> conv((0 until v.length()).map { v.get(it) })
            else -> conv(v.javaClass.methods.filter {
                // Annotations such as @Exclude and @PropertyName are ignored here, unlike
                // Firebase's class mapper.
                it.parameterCount == 0 && it.declaringClass != Any::class.java && !Modifier.isStatic(it.modifiers) &&
                    (it.name.startsWith("get") && it.name.length > 3 || it.name.startsWith("is") && it.returnType == Boolean::class.java)
            }.associate { it.name.removePrefix("get").removePrefix("is").replaceFirstChar(Char::lowercase) to it.invoke(v) } +
                v.javaClass.fields.filter { !Modifier.isStatic(it.modifiers) }.associate { it.name to it.get(v) })
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    /**
     * Keys are not checked, unlike Firebase, which throws for paths containing '.', '#', '$', '['
     * or ']'.
     */
    fun child(p: String) = DatabaseReference(db, path + p.split('/').filter { it.isNotEmpty() })
    fun push(): DatabaseReference = child(db.pushKey())
    fun setValue(value: Any?): Task<Void?> = db.write(mapOf(path to value))
    fun removeValue(): Task<Void?> = setValue(null)
    /**
     * Overlapping paths in one update are not rejected here, unlike Firebase, which throws when
     * one update path is an ancestor of another.
     */
    fun updateChildren(update: Map<String, Any?>): Task<Void?> = db.write(update.mapKeys { child(it.key).path })

    fun addValueEventListener(l: ValueEventListener): ValueEventListener = l.also { db.listen(path, it, false) }
    fun addListenerForSingleValueEvent(l: ValueEventListener) = db.listen(path, l, true)
    fun removeEventListener(l: ValueEventListener) { db.unlisten(path, l) }
}
