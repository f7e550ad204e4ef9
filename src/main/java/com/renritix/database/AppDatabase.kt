package com.renritix.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.dns.model.DnsRule
import app.dns.model.HostSource
import app.dns.storage.CachedResponseDao
import app.dns.storage.DnsQueryDao
import app.dns.storage.HostSourceDao
import cache.CachedResponse
import model.DnsQuery
import storage.DnsRuleDao

/**
 * The DNS cache, query log and rule database.
 */
@Database(entities = [CachedResponse::class, DnsQuery::class, DnsRule::class, HostSource::class], version = 12)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking; the volatile field makes the built instance visible to other
         * threads.
         */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The application context, so the singleton holds no activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app.db")
                .build().also { instance = it }
        }
    }

    abstract fun getCachedResponseDao(): CachedResponseDao
    abstract fun getDnsQueryDao(): DnsQueryDao
    abstract fun getDnsRuleDao(): DnsRuleDao
    abstract fun getHostSourceDao(): HostSourceDao

    override fun clearAllTables() {
        val db = openHelper.writableDatabase
        runInTransaction {
            // Foreign keys are checked only at commit, so the tables can be emptied in any order.
            db.execSQL("PRAGMA defer_foreign_keys = TRUE")
            // Names must match the entity class names, which Room uses as table names.
            for (table in arrayOf("CachedResponse", "DnsQuery", "DnsRule", "HostSource")) {
                db.execSQL("DELETE FROM `$table`")
            }
        }
    }
}
