package com.brabevel.core.management

/** The common type of the SDK's and the map widget's listeners. */
interface PTRListener
