/*
 * Shows the DoH servers and fetches them from a remote API when none are stored yet. initViewModel
 * resolves the host activity, creates the DnsViewModel and calls observeDohServers with
 * fetchWhenEmpty true. An empty success then triggers getDnsServerApi, whose success calls
 * observeDohServers again with false. So the list query runs at most twice and the API at most
 * once per chain. With nothing stored, the chain is query, API, query, and an empty list ends with
 * the spinner hidden. With three servers stored, they are shown at once and the API is never
 * called.
 */
package app.ui.dns

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import resource.Resource
import app.core.UiHelper
import model.DnsType
import app.databinding.FragmentSecureBinding
import app.ui.adapter.ServerListAdapter
import v8.DnsViewModel
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerInformationActivity

class SecureFragment : Fragment(), ServerListAdapter.ServerClickListener {
    private var binding: FragmentSecureBinding? = null
    private var activity: DnsChangerActivity? = null
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var serverListAdapter: ServerListAdapter
    private val tag = "SecureFragment"
    override fun onServerClick(position: Int, serverDetail: DnsServer) {
        val intent = Intent(activity, ServerInformationActivity::class.java)
        intent.putExtra("star_info", serverDetail)
        startActivity(intent)
        activity?.overridePendingTransition(com.renritix.R.anim.enter_anim, com.renritix.R.anim.exit_anim)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentSecureBinding.inflate(inflater, container, false)
        return binding?.root!!
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupListeners()
    }

    /**
     * Asks the view-model to load the DoH servers from the API. Errors end the loading state and
     * pass the response message to UiHelper.showMessage on the layout.
     */
    private fun getDnsServerApi() {
        dnsViewModel.getDnsDohServerApi { response ->
            when (response) {

                is Resource.Success -> {
                    // Re-runs the DoH list query with fetchWhenEmpty false, which prevents a
                    // second API call even if the list is still empty.
                    observeDohServers(false)
                }

                is Resource.Error -> {
                    binding?.progressBarCenter?.visibility = View.GONE
                    UiHelper.showMessage(binding?.layout!!, response.message.toString())
                }

                Resource.Loading -> {
                    logTag()
                }
            }
        }
    }

    fun logTag() = tag

    private fun initViewModel() {
        activity =
            if (getActivity() != null && getActivity() is DnsChangerActivity){
                (getActivity() as DnsChangerActivity)
            }else{
                null
            }
        // Fragment-scoped view-model; it must be set before observeDohServers below uses it.
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        observeDohServers()
    }

    private fun setupListeners() {


    }

    /* ================= OBSERVERS ================= */
    private fun observeDohServers(fetchWhenEmpty: Boolean = true) {
        dnsViewModel.getServerListByType(DnsType.Doh.toString()) { resource ->
            when (resource) {
                is Resource.Success -> {
                    // Nothing stored locally yet: fetch the servers from the API first
                    if(resource.data.isEmpty() && fetchWhenEmpty){
                        // Fetched once: if the API stores nothing, the empty list is shown.
                        getDnsServerApi()
                    }else{
                        binding?.progressBarCenter?.visibility = View.GONE
                        binding?.rvServerDetail?.layoutManager =
                            LinearLayoutManager(activity!!)
                        // Built anew on each non-empty or second-pass success, replacing any
                        // earlier adapter.
                        serverListAdapter = ServerListAdapter(activity!!, resource.data,this)
                        binding?.rvServerDetail?.adapter = serverListAdapter
                    }

                }
                is Resource.Error -> {
                    // A failed list read also ends the loading state; the message is shown only
                    // while the view still exists.
                    binding?.progressBarCenter?.visibility = View.GONE
                    binding?.layout?.let { UiHelper.showMessage(it, resource.message) }
                }

                Resource.Loading -> {

                }
            }
        }
    }

}
