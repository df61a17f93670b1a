package com.brabevel

/**
 * Callback that ignores the error string it receives.
 */
internal class NoOpStringReceiver : (String?) -> Unit {
  override fun invoke(error: String?) {}
}
