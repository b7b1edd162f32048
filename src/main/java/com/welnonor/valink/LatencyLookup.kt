package com.welnonor.valink

/** 节点列表用来查询各节点延迟的函数。 */
private val latencyLookup: (String) -> Int? = ServerStore::latencyOf
