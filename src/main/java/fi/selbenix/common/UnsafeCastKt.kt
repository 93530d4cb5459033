/*
 * T is not reified, so the cast is unchecked and a wrong T fails later at use.
 */
@file:JvmName("UnsafeCastKt")

package fi.selbenix.common

inline fun <T> Any.unsafeCast(): T {
    return this as T
}
