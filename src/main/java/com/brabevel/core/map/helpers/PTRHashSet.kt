package com.brabevel.core.map.helpers

import java.util.concurrent.ConcurrentHashMap

/** A hash set that may be read and changed from several threads, also while it is gone through. */
class PTRHashSet<T> : MutableSet<T> by ConcurrentHashMap.newKeySet()
