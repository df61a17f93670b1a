package com.brabevel.core.util.flexbox

/** Google's flexbox layout manager. */
typealias FlexboxLayoutManager = com.google.android.flexbox.FlexboxLayoutManager
