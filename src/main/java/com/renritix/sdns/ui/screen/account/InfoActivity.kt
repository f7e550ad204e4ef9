/*
 * Shows an introductory screen whose one button sets the get-started flag through
 * DashboardViewModel and replaces this screen with the dashboard. onCreate sets the content view
 * and runs init before attaching the listener, because the click handler reads both lateinit
 * fields.
 */
package com.renritix.sdns.ui.screen.account

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.databinding.ActivityInfoBinding
import com.renritix.R
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import dashboard.DashboardViewModel

class InfoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInfoBinding
    private lateinit var dashBoardViewModel: DashboardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        init()
        setupClickListeners()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun init() {
        dashBoardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
    }

    fun setupClickListeners() {
        binding.btnGetStartedNow.setOnClickListener {
            // SplashActivity reads this flag through isGetStarted to choose between this screen
            // and the dashboard.
            dashBoardViewModel.setGetStarted(true)
            val intent = Intent(this, DashboardActivity::class.java)
            startActivity(intent)
            // finish removes this screen from the back stack, so pressing back on the dashboard
            // does not return here.
            finish()
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
        }
    }
}
