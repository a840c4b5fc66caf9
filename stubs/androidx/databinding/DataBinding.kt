// Stand-in for the androidx data-binding runtime (not on Maven Central): bindings are looked up in the
// app's DataBinderMapperImpl, as the real runtime does with the one its compiler writes.
package androidx.databinding

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class ViewDataBinding(val root: View) {
    abstract fun setVariable(variableId: Int, value: Any?): Boolean

    open fun executePendingBindings() {}
}

abstract class DataBinderMapper {
    abstract fun getDataBinder(view: View, layoutId: Int): ViewDataBinding?
}

object DataBindingUtil {
    private val mapper by lazy {
        Class.forName("androidx.databinding.DataBinderMapperImpl").getDeclaredConstructor().newInstance() as DataBinderMapper
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> bind(view: View, layoutId: Int): T =
        mapper.getDataBinder(view, layoutId) as T? ?: throw IllegalArgumentException("no binding for layout $layoutId")

    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val view = inflater.inflate(layoutId, parent, false)
        if (attachToParent) parent!!.addView(view)
        return bind(view, layoutId)
    }

    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        // Binds only the first content child; androidx also binds layouts that add several root
        // views.
        return bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), layoutId)
    }
}
