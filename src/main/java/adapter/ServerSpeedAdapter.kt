package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemServerSpeedBinding
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import viewholder.BaseViewHolder
import kotlin.math.roundToInt

/**
 * Rows of the speed test: name, address, status and measured time of each server. A speed of
 * 100000.0 means the measurement is running, 999999.9 that the server did not answer.
 */
class ServerSpeedAdapter(
    val context: Context,
    private val serverList: ArrayList<DnsServer>,
    private val listener: OnServerClickListener
) : RecyclerView.Adapter<ServerSpeedAdapter.SpeedViewHolder>() {

    interface OnServerClickListener {
        fun onServerClick(serverDetail: DnsServer)
    }

    class SpeedViewHolder(val binding: ItemServerSpeedBinding) : BaseViewHolder(binding.root) {
        override fun unbind() {
            binding.root.setOnClickListener(null)
        }
    }

    /**
     * Replaces the rows with the given list; the same server objects may come back with new
     * speeds or status, so every row is drawn again.
     */
    fun submitList(list: List<DnsServer>) {
        // If list is serverList itself, clear() empties it before addAll, so no rows remain.
        serverList.clear()
        serverList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        return SpeedViewHolder(ItemServerSpeedBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
        val server = serverList[position]
        holder.binding.tvServerName.text = server.name
        // A server with an empty IPv4 address shows its host name instead.
        holder.binding.tvServerAddress.text = server.addressV4.ifEmpty { server.hostName }
        holder.binding.tvServerStatus.text = server.status
        // The comparison is exact, so only the running value 100000.0 shows the spinner instead of
        // a time.
        if (server.speed == 100000.0) {
            holder.binding.progressBarSpeed.visibility = View.VISIBLE
            holder.binding.tvServerMilliSecond.visibility = View.GONE
        } else {
            holder.binding.progressBarSpeed.visibility = View.GONE
            holder.binding.tvServerMilliSecond.visibility = View.VISIBLE
            // Any speed other than the no-answer value is rounded to whole milliseconds, e.g. 23.6
            // shows as "24 ms".
            holder.binding.tvServerMilliSecond.text = if (server.speed == 999999.9) {
                context.resources.getString(R.string.na)
            } else {
                "${server.speed.roundToInt()} ms"
            }
        }
        // The listener is set on every bind and removed in unbind, so a recycled row never reports
        // the server it showed before.
        holder.binding.root.setOnClickListener {
            listener.onServerClick(server)
        }
    }

    override fun onViewRecycled(holder: SpeedViewHolder) {
        holder.unbind()
    }

    override fun getItemCount(): Int = serverList.size
}
