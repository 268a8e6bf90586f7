/*
 * Stand-ins for the hybrid runtime's UTS value types (the runtime is a host program that no
 * registry serves): the JavaScript array, object and callback as the project's modules use them.
 */
package io.dcloud.uts

/** A JavaScript array: a list with a numeric length and an indexed forEach. */
open class UTSArray<T>() : ArrayList<T>() {
    constructor(elements: Collection<T>) : this() {
        addAll(elements)
    }

    val length: Number get() = size

    fun forEach(callback: (T, Int) -> Unit) {
        for (index in 0 until size) callback(this[index], index)
    }
}

fun <T> utsArrayOf(vararg elements: T): UTSArray<T> = UTSArray(elements.asList())

/** Compares two JavaScript numbers whatever their Kotlin number types. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** Base of the typed objects that the runtime passes between JavaScript and Kotlin. */
open class UTSObject

/** A JavaScript object literal: named values, read by name. */
open class UTSJSONObject() : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }
}

/** A JavaScript function handed to Kotlin; the runtime calls it with the values passed. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

/** Marks a field that the runtime never serialises as null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
