/*
 * Returns a callback that runs onStoreChanged on this same activity.
 */
package com.welnonor.valink

private fun MainActivity.onCreateStoreChangedCallback(): () -> Unit = this::onStoreChanged
