/*
 * Probes a server by passing its host, port, uuid and fingerprint to VlessProbe.test.
 */
package com.welnonor.valink

internal suspend fun ServerStore.Server.probe(): VlessProbe.Result =
    VlessProbe.test(host, port, uuid, fingerprint)
