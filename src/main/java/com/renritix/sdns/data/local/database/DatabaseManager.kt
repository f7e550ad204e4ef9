package com.renritix.sdns.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.entity.ProxyCred
import server.dao.DnsDao

/**
 * Singleton holder for the app database.
 */
@Database(entities = [ProxyCred::class,
    DnsServer::class], version = 1, exportSchema = false)
@TypeConverters(Converter::class)
abstract class DatabaseManager() : RoomDatabase() {
    companion object {
        @Volatile
        private var instance: DatabaseManager? = null
        /**
         * Double-checked creation: a thread that waited for the lock takes the database the
         * first one built.
         */
        fun getDatabase(context: Context): DatabaseManager = instance ?: synchronized(this) {
            // The application context is used so the singleton never holds an activity.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                DatabaseManager::class.java,
                "renritix.db"
            ).build().also { instance = it }
        }
    }
    abstract fun dnsServerDao(): DnsDao
}
