package com.brabevel.core.util

/** An opaque handle to an object that the native core owns. */
class CppSharedPtr(val pointer: Long) {
    override fun equals(other: Any?): Boolean = other is CppSharedPtr && other.pointer == pointer

    override fun hashCode(): Int = pointer.hashCode()
}
