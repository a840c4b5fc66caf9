package app.login

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the binding so onBindViewHolder can set variables without looking up views.
 */
open class BindingViewHolder(// A link to the binding object for this view holder
    val binding: ViewDataBinding
) : RecyclerView.ViewHolder(binding.root)
