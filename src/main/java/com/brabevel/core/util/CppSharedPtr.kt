package com.brabevel.core.util

/** An opaque handle to an object that the native core owns; equality follows the handle. */
class CppSharedPtr(private val pointer: Long) {
    fun get(): Long = pointer

    override fun equals(other: Any?): Boolean = other is CppSharedPtr && other.pointer == pointer

    override fun hashCode(): Int = pointer.hashCode()
}
