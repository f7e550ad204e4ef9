/*
 * Chooses what the launch screen does before it moves on to the info screen or the dashboard. When
 * it is started with the stopIntent extra on Android 8 or later, init opens the notification
 * settings for the service channel and closes. Otherwise it compares the stored time of the last
 * server API call with the current time. If that call is more than 10 hours old, or the cached
 * server list is empty or cannot be read, it starts four server fetches. If not, it navigates
 * after 3 s. delayNavigation posts the screen change to the main looper after a delay.
 */
package com.renritix.sdns.ui.screen.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.databinding.ActivitySplashBinding
import com.renritix.R
import resource.Resource
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import v8.DnsViewModel
import dashboard.DashboardViewModel

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var dashBoardViewModel: DashboardViewModel

    /**
     * Registered in onResume and unregistered in onPause, so it is attached only while the
     * activity is in the foreground.
     */
    private val mRttSuccess = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent
        ) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        // Both view models are obtained before init, which reads them straight away.
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        dashBoardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        init()
    }

    fun init() {
        if (intent != null) {
            // ACTION_CHANNEL_NOTIFICATION_SETTINGS exists only from API 26. Below that, a
            // stopIntent launch falls through to the server-refresh path.
            if (intent.hasExtra("stopIntent") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent: Intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, "SECURE DNS SERVICE")
                }
                startActivity(intent)
                finish()
            } else {
                // Reload the servers from the API when the last call is more than 10 hours old
                val nextFetchTime: Long =
                    java.lang.Long.parseLong(dashBoardViewModel.getServerApiCallTime()) + 36000000
                val now: Long = System.currentTimeMillis()
                // nextFetchTime is the stored millisecond timestamp plus 36,000,000 ms (10 h). For
                // example, a call stored at 1,000,000,000,000 allows the next refresh after
                // 1,000,036,000,000. parseLong throws NumberFormatException if the stored text is
                // not a decimal number.
                if (nextFetchTime < now) {
                    // The new timestamp is saved before the fetches run and whatever their
                    // outcome. A launch within the next 10 hours therefore takes the cached-list
                    // branch.
                    dashBoardViewModel.setServerApiCallTime(
                        System.currentTimeMillis().toString()
                    )
                    fetchDnsServers()
                    fetchDohServers()
                    fetchRenriTixServers()
                    fetchSecureDohServers()
                } else {
                    // Inside the 10-hour window the cached list is read first. An empty list or an
                    // error triggers the same four fetches, a non-empty list leads to navigation
                    // after 3000 ms, and Loading changes nothing.
                    dnsViewModel.getServerList { callback ->
                        when (callback) {
                            is Resource.Success -> {
                                if (callback.data.isEmpty()) {
                                    fetchDnsServers()
                                    fetchDohServers()
                                    fetchRenriTixServers()
                                    fetchSecureDohServers()
                                } else {
                                    delayNavigation(3000L)
                                }
                            }

                            is Resource.Error -> {
                                fetchDnsServers()
                                fetchDohServers()
                                fetchRenriTixServers()
                                fetchSecureDohServers()
                            }

                            is Resource.Loading -> {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After a refresh, the move off this screen is driven by this callback: a 1000 ms delay on
     * success and 500 ms on error, so the screen still moves on when the fetch fails.
     */
    private fun fetchDnsServers() {
        dnsViewModel.getDnsServerApi { result ->
            when (result) {
                is Resource.Success -> {
                    delayNavigation(1000L)
                }

                is Resource.Error -> {
                    delayNavigation(500L)
                }

                is Resource.Loading -> {

                }
            }
        }
    }

    /**
     * Unlike fetchDnsServers, this fetch and the next two hand their results to companion
     * observers, which do not schedule navigation.
     */
    private fun fetchDohServers() {
        dnsViewModel.getDnsDohServerApi(DohFetchObserver)
    }

    private fun fetchRenriTixServers() {
        dnsViewModel.getRenriTixServerApi(RenriTixFetchObserver)
    }

    private fun fetchSecureDohServers() {
        dnsViewModel.getSecureDohDnsServerApi(SecureDohFetchObserver)
    }

    override fun onResume() {
        val filter = IntentFilter("com.renritix.CUSTOM_INTENT")
        // From Android 14 a receiver for the app's own broadcasts must say whether it is exported
        // (the flag exists from 13).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            registerReceiver(mRttSuccess, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mRttSuccess, filter)
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Removes the registration made in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(mRttSuccess)
    }

    /**
     * The delay is in milliseconds. Posting to the main looper makes the activity start and finish
     * run on the UI thread.
     */
    fun delayNavigation(delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            // The get-started flag decides the first screen. Once the info screen has set it, the
            // info screen is skipped and the dashboard opens.
            if (dashBoardViewModel.isGetStarted()) {
                val intent = Intent(this@SplashActivity, DashboardActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
                finish()
            } else {
                val intent = Intent(this@SplashActivity, InfoActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
                finish()
            }
        }, delay)
    }

    override fun onDestroy() {
        super.onDestroy()

    }
    /**
     * As objects inside the companion, these observers hold no reference to the activity instance,
     * so they cannot reach its views or call delayNavigation. Each one implements the function
     * type (Resource<Array<String>>) -> Unit, so it can be passed where a callback lambda is
     * expected.
     */
    companion object {
        private object DohFetchObserver : (Resource<Array<String>>) -> Unit {
            override fun invoke(result: Resource<Array<String>>) {
                when (result) {
                    is Resource.Success -> {

                    }

                    is Resource.Error -> {

                    }

                    is Resource.Loading -> {

                    }
                }
            }
        }

        /**
         * Same shape as DohFetchObserver; fetchRenriTixServers passes it in.
         */
        private object RenriTixFetchObserver : (Resource<Array<String>>) -> Unit {
            override fun invoke(result: Resource<Array<String>>) {
                when (result) {
                    is Resource.Success -> {

                    }

                    is Resource.Error -> {

                    }

                    is Resource.Loading -> {

                    }
                }
            }
        }

        /**
         * Same shape as DohFetchObserver; fetchSecureDohServers passes it in.
         */
        private object SecureDohFetchObserver : (Resource<Array<String>>) -> Unit {
            override fun invoke(result: Resource<Array<String>>) {
                when (result) {
                    is Resource.Success -> {

                    }

                    is Resource.Error -> {

                    }

                    is Resource.Loading -> {

                    }
                }
            }
        }
    }
}
