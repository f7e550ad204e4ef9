package storage

import androidx.room.Dao

/**
 * Declares no queries; DnsRuleDaoImpl only holds the database.
 */
@Dao
interface DnsRuleDao
