/*
 * A view holder with no bound state, so unbind does nothing.
 */
package app.adapter

import android.view.View
import viewholder.BaseViewHolder

class PlaceholderViewHolder(itemView: View) : BaseViewHolder(itemView)
{
    override fun unbind() {}
}
