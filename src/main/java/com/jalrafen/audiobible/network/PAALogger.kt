package com.jalrafen.audiobible.network

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The log of the PAA classes (endpoint routing and their crypto), under one logger name. */
object PAALogger {
    private val logger: Logger = LoggerFactory.getLogger("PAA")

    fun info(msg: String) {
        logger.info(msg)
    }

    fun error(msg: String?) {
        logger.error(msg)
    }

    fun error(msg: String?, t: Throwable?) {
        logger.error(msg, t)
    }
}
