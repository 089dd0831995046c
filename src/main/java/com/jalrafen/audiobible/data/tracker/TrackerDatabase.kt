/*
 * Room database holding tracker properties, tracker info and per-book info as one process-wide
 * instance. getTrackerDatabase builds it on the first call and then returns the cached instance.
 * destroyDatabase drops that reference, so the next call builds a new one.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TrackerProperty::class, TrackerInfo::class, TrackerBookInfo::class], version = 3)
abstract class TrackerDatabase : RoomDatabase() {

    abstract fun trackerPropertiesDao() : TrackerPropertyDao
    abstract fun trackerInfoDao() : TrackerInfoDao
    abstract fun trackerBookInfoDao() : TrackerBookInfoDao

    val version: String
        get() {
            val db = openHelper.readableDatabase
            val myVersion = db.version
            return myVersion.toString()
        }

    companion object {
        @Volatile
        private var INSTANCE: TrackerDatabase? = null

        fun getTrackerDatabase(context: Context): TrackerDatabase {
            if (INSTANCE == null) {
                synchronized(TrackerDatabase::class) {
                    val appContext = context.applicationContext
                    // The outer null check skips locking once the database is built. Checking
                    // again inside synchronized stops two threads that both saw null from building
                    // two databases.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                        appContext,
                        TrackerDatabase::class.java,
                        "TrackerDatabase.db")
                        .build()
                }
            }

            return INSTANCE!!

        }

        fun destroyDatabase() {
            INSTANCE = null
        }
    }
}
