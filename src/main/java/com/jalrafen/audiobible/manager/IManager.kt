package com.jalrafen.audiobible.manager

/**
 * Lifecycle of a manager kept in Managers: initialize, then postInitialize once all are
 * initialized; doUpdate after an app update; shutdown on restart.
 */
interface IManager {
    val isInitialized: Boolean

    fun initialize()

    fun postInitialize()

    fun doUpdate()

    fun shutdown()
}
