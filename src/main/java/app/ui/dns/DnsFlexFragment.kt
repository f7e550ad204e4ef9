/*
 * Shows the DNS servers of the DnsFlex type as a tappable list inside a DnsChangerActivity. After
 * onCreateView inflates the binding, onViewCreated runs initViewModel. That method resolves the
 * host activity, gets a DnsViewModel and asks it for the DnsFlex list. A success result hides the
 * spinner and fills the RecyclerView with a fresh ServerListAdapter, which reports taps back to
 * this fragment. onServerClick then opens ServerInformationActivity for the tapped server. The
 * binding exists only between onCreateView and onDestroyView.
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
import model.DnsType
import app.databinding.FragmentDnsFlexBinding
import app.ui.adapter.ServerListAdapter
import v8.DnsViewModel
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerInformationActivity

class DnsFlexFragment : Fragment(), ServerListAdapter.ServerClickListener {
    /**
     * Null outside the view's lifetime, so the safe calls below turn results that arrive after
     * onDestroyView into no-ops.
     */
    private var binding: FragmentDnsFlexBinding? = null
    private var activity: DnsChangerActivity? = null
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var serverListAdapter: ServerListAdapter
    private val tag = "DnsFlexFragment"

    override fun onServerClick(position: Int, serverDetail: DnsServer) {
        val intent = Intent(activity, ServerInformationActivity::class.java)
        // The server is sent under the "star_info" key, so the receiving screen must read that
        // same key.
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
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentDnsFlexBinding.inflate(inflater, container, false)
        return binding?.root!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupListeners()
    }

    /* ================= OBSERVERS ================= */
    private fun observeServers() {

        // Only a success changes the screen; on error or while loading, the progress bar stays
        // visible.
        dnsViewModel.getServerListByType(DnsType.DnsFlex.toString()) {resource ->
            when (resource) {

                is Resource.Success -> {
                    binding?.rvServerDetail?.layoutManager =
                        LinearLayoutManager(activity!!)
                    binding?.progressBarCenter?.visibility = View.GONE
                    serverListAdapter = ServerListAdapter(activity!!, resource.data,this)
                    binding?.rvServerDetail?.adapter = serverListAdapter
                }

                is Resource.Error -> {

                }

                Resource.Loading -> {

                }
            }
        }
    }

    private fun initViewModel() {
        activity =
            if (getActivity() != null && getActivity() is DnsChangerActivity){
                (getActivity() as DnsChangerActivity)
            }else{
                null
            }

        // Scoped to this fragment, so this view-model is not shared with the activity or with the
        // other DNS fragments, which each create their own.
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        observeServers()
    }

    private fun setupListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
