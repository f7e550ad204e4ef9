package app.dns.storage

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.room.Room
import com.renritix.database.AppDatabase
import model.DnsQuery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.record.Record
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import upstream.ResponseSourceHolder.Source

@RunWith(RobolectricTestRunner::class)
class DnsQueryDaoTest {
    private val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "app.db")
        .allowMainThreadQueries().setQueryExecutor { it.run() }.build()
    private val dao = db.getDnsQueryDao()

    @After
    fun close() = db.close()

    private fun query(name: String, source: Source, responseTime: Long = 9) =
        DnsQuery(0, Record.TYPE.A, name, null, source, 1, responseTime, listOf("10.0.0.7"), false)

    private fun LiveData<List<DnsQuery>>.names(): List<String> {
        observeForever {}
        shadowOf(Looper.getMainLooper()).idle()
        return value!!.map { it.name }
    }

    @Test
    fun storesQueriesUnderFreshIdsAndReadsThemBack() {
        val blocked = DnsQuery(0, Record.TYPE.AAAA, "b.test", "127.0.0.2", Source.CACHE, 3, 4, listOf("::1", "::2"), true)
        dao.insert(query("a.test", Source.UPSTREAM))
        dao.insertAll(listOf(blocked, query("c.test", Source.OTHER)))
        assertEquals(3, dao.getCount())
        assertEquals(listOf(blocked.copy(id = 2), query("c.test", Source.OTHER).copy(id = 3)), dao.getQueriesPage(2, 1))

        val all = dao.getAllQueries()
        assertEquals(listOf("a.test", "b.test", "c.test"), all.names())
        dao.update(blocked.copy(id = 2, name = "renamed.test"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a.test", "renamed.test", "c.test"), all.value!!.map { it.name })

        dao.clear()
        assertEquals(0, dao.getCount())
    }

    @Test
    fun filtersBySourceAndName() {
        dao.insertAll(listOf(
            query("answered.example", Source.UPSTREAM), query("pending.example", Source.UPSTREAM, 0),
            query("cache.test", Source.CACHE), query("local.test", Source.LOCALRESOLVER),
            query("both.test", Source.CACHE_AND_LOCALRESOLVER), query("other.test", Source.OTHER)
        ))
        assertEquals(listOf("cache.test", "both.test"), dao.getFilteredQueries(false, true, false, false).names())
        assertEquals(listOf("answered.example", "local.test", "both.test"),
            dao.getFilteredQueries(false, false, true, true).names())
        assertEquals(listOf("answered.example", "pending.example"), dao.getQueryWhereNameMatch("example").names())
        assertEquals(listOf("cache.test", "both.test", "other.test"),
            dao.getFilteredQueriesWhereNameMatch("test", true, true, false, false).names())
    }
}
