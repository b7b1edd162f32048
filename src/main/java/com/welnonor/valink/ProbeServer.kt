package com.welnonor.valink

/** Probe the server with its own fingerprint. */
internal suspend fun probe(s: ServerStore.Server) = VlessProbe.test(
    s.host, s.port, s.uuid, s.fingerprint
)
