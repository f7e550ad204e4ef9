package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemServerInfoBinding
import com.renritix.sdns.data.entity.DnsServer
import viewholder.BaseViewHolder

/**
 * Rows of the DNS changer tabs: name and address of each server; a tap goes to the listener.
 */
class ServerListAdapter(
    val context: Context,
    private val serverList: ArrayList<DnsServer>,
    private val listener: ServerClickListener
) : RecyclerView.Adapter<ServerListAdapter.ServerViewHolder>() {

    interface ServerClickListener {
        fun onServerClick(position: Int, serverDetail: DnsServer)
    }

    class ServerViewHolder(val binding: ItemServerInfoBinding) : BaseViewHolder(binding.root) {
        /**
         * Cleared on recycle, so a reused row keeps no listener of its old server.
         */
        override fun unbind() {
            binding.root.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        // attachToParent is false, because RecyclerView adds the view itself.
        return ServerViewHolder(ItemServerInfoBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    /**
     * DoH servers have no address of their own until resolved, so their host name is shown.
     */
    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val server = serverList[position]
        holder.binding.tvServerName.text = server.name
        // Falls back only when addressV4 is empty.
        holder.binding.tvServerAddress.text = server.addressV4.ifEmpty { server.hostName }
        holder.binding.root.setOnClickListener {
            // Read at tap time, so it follows moved rows; it is NO_POSITION (-1) while a row is
            // being removed.
            listener.onServerClick(holder.adapterPosition, server)
        }
    }

    override fun onViewRecycled(holder: ServerViewHolder) {
        holder.unbind()
    }

    override fun getItemCount(): Int = serverList.size
}
