package com.brabevel.core.map.helpers

import java.util.concurrent.ConcurrentHashMap

/** A hash map that may be read and changed from several threads, also while it is gone through. */
typealias PTRHashMap<K, V> = ConcurrentHashMap<K, V>
