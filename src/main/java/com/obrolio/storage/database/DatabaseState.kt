package com.obrolio.storage.database

/**
 * Cached state of the launcher database; null while unknown (reset at every start).
 */
object DatabaseState {
    /**
     * Held in memory only: null until set, then true or false.
     */
    var cachedState: Boolean? = null
}
