/*
 * Holds one process-wide Room database over the sync_items and sync_properties tables and hands
 * out their DAOs. getSyncItemDatabase builds it lazily in SyncDatabase.db. destroyDatabase drops
 * the cached reference, so the next call builds a new instance.
 */
package com.jalrafen.audiobible.data.sync

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SyncItem::class, SyncProperty::class], version = 2)
abstract class SyncItemDatabase: RoomDatabase() {
    companion object {

        @Volatile
        var INSTANCE: SyncItemDatabase? = null

        fun getSyncItemDatabase(context: Context): SyncItemDatabase? {
            // The first null check skips locking once the instance exists. The second check,
            // inside the lock, stops two threads that both saw null from each building a database.
            if(INSTANCE == null) {
                synchronized(SyncItemDatabase::class) {
                    if(INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext, SyncItemDatabase::class.java, "SyncDatabase.db")
                                .addMigrations(MIGRATION_1_2)
                                .build()
                    }
                }
            }
            return INSTANCE
        }

        fun destroyDatabase() {
            INSTANCE = null
        }

        // No schema changes between versions 1 and 2.
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }
    }

    /**
     * Reads the version SQLite stores in the opened file, for example "2" once MIGRATION_1_2 has
     * run.
     */
    fun getVersion(): String {
        val db = this.openHelper.readableDatabase
        return db.version.toString()
    }

    abstract fun syncItemDao(): SyncItemDao

    abstract fun syncPropertyDao(): SyncPropertyDao

}
