/*
 * Binds a list of items to RecyclerView rows through data binding, with every row inflated from
 * one layout. On bind, the item goes into variableId, and the shared extraValue goes into
 * extraVariableId when that is positive. Pending bindings are then executed at once.
 */
package app.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class BindingListAdapter<T>(
    var items: List<T>,
    @field:LayoutRes private val layoutId: Int,
    private val variableId: Int,
    // 各行额外多传一个参数
    private val extraVariableId: Int = 0,
    private val extraValue: Any? = null
) : RecyclerView.Adapter<BindingViewHolder>() {
    /**
     * Holds only the binding of the row created last. It stays unset until the first
     * onCreateViewHolder, so reading it earlier throws.
     */
    lateinit var binding: ViewDataBinding

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: BindingViewHolder, position: Int) {
        viewHolder.binding.setVariable(variableId, items[position])
        // The default of 0 means no extra variable is set.
        if (extraVariableId > 0) {
            viewHolder.binding.setVariable(extraVariableId, extraValue)
        }
        viewHolder.binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        binding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), layoutId, parent, false)
        return BindingViewHolder(binding)
    }
}
