/*
 * Lists the Public-type DNS servers and opens a detail screen when one is tapped. Once the view
 * exists, onViewCreated calls initViewModel. It keeps the host only if it is a DnsChangerActivity,
 * builds a fragment-scoped DnsViewModel, and then subscribes to the Public server list. Each
 * success hides the centered progress bar and attaches a vertical LinearLayoutManager. It also
 * attaches a new ServerListAdapter that holds this fragment as its click listener. The binding is
 * cleared in onDestroyView.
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
import app.databinding.FragmentPublicBinding
import app.ui.adapter.ServerListAdapter
import v8.DnsViewModel
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerInformationActivity

class PublicFragment : Fragment(), ServerListAdapter.ServerClickListener {
    private var binding: FragmentPublicBinding? = null
    /**
     * Null when the fragment is hosted by any other activity; it serves as the Context for the
     * list and as the owner of the screen transition.
     */
    private var activity: DnsChangerActivity? = null
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var serverListAdapter: ServerListAdapter
    private val tag = "PublicFragment"
    override fun onServerClick(position: Int, serverDetail: DnsServer) {
        val intent = Intent(activity, ServerInformationActivity::class.java)
        intent.putExtra("star_info", serverDetail)
        startActivity(intent)
        // Called right after startActivity so the custom enter and exit animations replace the
        // default transition; nothing happens when activity is null.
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
        binding = FragmentPublicBinding.inflate(inflater, container, false)
        return binding?.root!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupListeners()
    }

    /* ================= OBSERVERS ================= */
    private fun observeServers() {

        dnsViewModel.getServerListByType(DnsType.Public.toString()) {resource ->
            when (resource) {

                is Resource.Success -> {

                    binding?.progressBarCenter?.visibility = View.GONE
                    binding?.rvServerDetail?.layoutManager =
                        LinearLayoutManager(activity!!)
                    // A new adapter is built on every success, so a repeated result replaces the
                    // whole list instead of updating it.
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

        // Must be assigned before observeServers runs, since that call reads this lateinit field.
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        observeServers()
    }

    private fun setupListeners() {

    }


}
