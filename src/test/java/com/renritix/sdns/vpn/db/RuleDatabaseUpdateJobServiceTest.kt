package com.renritix.sdns.vpn.db

import android.app.job.JobScheduler
import com.renritix.waitUntil
import com.sun.net.httpserver.HttpServer
import config.ConfigFile
import config.ConfigWriter
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleDatabaseUpdateJobServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun runJob(): RuleDatabaseUpdateJobService {
        val service = Robolectric.buildService(RuleDatabaseUpdateJobService::class.java).create().get()
        // Per the JobService contract, true means the work goes on in the background and
        // jobFinished comes later.
        assertTrue(service.onStartJob(null))
        // Waits up to 10 seconds for jobFinished.
        waitUntil(10_000) { shadowOf(service).isJobFinished }
        return service
    }

    @Test
    fun scheduleUpdateSchedulesDailyJobThatRunsTheUpdateAndFinishes() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertTrue(RuleDatabaseUpdateJobService.scheduleUpdate(app, ConfigFile()))
        // The update job is scheduled under id 1.
        val job = scheduler.getPendingJob(1)!!
        assertEquals(RuleDatabaseUpdateJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)
        assertEquals(TimeUnit.DAYS.toMillis(1), job.intervalMillis)

        // A default config has no sources to fail, so no reschedule is asked for.
        assertFalse(shadowOf(runJob()).isRescheduleNeeded)

        // Turning auto update off cancels the pending job, yet scheduling still reports success.
        assertTrue(RuleDatabaseUpdateJobService.scheduleUpdate(app, ConfigFile().apply { ruleSettings.autoUpdate = false }))
        assertEquals(null, scheduler.getPendingJob(1))
    }

    @Test
    fun ruleSourcesAreDownloadedAndAFailedOneAsksForReschedule() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/rules.txt") { exchange ->
            val body = "0.0.0.0 ads.example\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            ConfigWriter.writeConfig(app, ConfigFile().apply {
                // The plain address is no URL and is not downloaded; missing.txt has no context,
                // so the server answers 404 and that source fails.
                listOf("127.0.0.2", "$base/rules.txt", "$base/missing.txt").forEach { address ->
                    ruleSet.entries.add(ConfigFile.ConfigEntry().apply { value = address })
                }
            })
            // One failed source is enough to ask for a reschedule.
            assertTrue(shadowOf(runJob()).isRescheduleNeeded)
            val rules = File(app.filesDir, "rules").listFiles()!!
            // Only the downloaded source leaves a rules file.
            assertEquals(listOf("0.0.0.0 ads.example\n"), rules.map { it.readText() })
        } finally {
            server.stop(0)
        }
    }
}
