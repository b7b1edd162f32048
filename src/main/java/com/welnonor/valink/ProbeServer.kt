package com.welnonor.valink

/** Probe the server with its own fingerprint. */
private suspend fun probeServer(s: ServerStore.Server) = VlessProbe.test(
    s.host, s.port, s.uuid, s.fingerprint
)
