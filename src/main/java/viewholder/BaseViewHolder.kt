package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the list holders; unbind releases what a bind set up.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each subclass must release here whatever its bind set up.
     */
    abstract fun unbind()
}
