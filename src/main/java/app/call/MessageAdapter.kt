/*
 * A list adapter that shows each message string in a data-bound message_item row. Each row's
 * position doubles as its id.
 */
package app.call

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import app.ui.util.MessageItemBinding
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R

class MessageAdapter(private val messages: List<String>) : BaseAdapter() {
    override fun getCount(): Int = messages.size
    override fun getItem(pos: Int): Any = messages[pos]
    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = getItem(position) as String
        val inflater = LayoutInflater.from(parent.context)
        // Inflated with attachToRoot false, so the list view, not this method, adds the row to
        // parent.
        val binding = DataBindingUtil.inflate<MessageItemBinding>(inflater, R.layout.message_item, parent, false)
        binding.setVariable(BR.message, message)
        // Applies the message variable now rather than on the next frame, so the returned row
        // already shows its text.
        binding.executePendingBindings()
        return binding.root
    }
}
