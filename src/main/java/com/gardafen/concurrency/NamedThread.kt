package com.gardafen.concurrency

/**
 * Threads with a name, so they can be told apart in traces.
 */
object NamedThread {

    /** A new (not started) thread named [name] that runs [runnable]. */
    @JvmStatic
    fun create(runnable: Runnable, name: String): Thread = Thread(runnable, name)
}
