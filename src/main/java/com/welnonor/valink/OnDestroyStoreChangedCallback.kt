/*
 * Supplies a no-argument callback bound to this activity's onStoreChanged.
 */
package com.welnonor.valink

private fun MainActivity.onDestroyStoreChangedCallback(): () -> Unit = this::onStoreChanged
