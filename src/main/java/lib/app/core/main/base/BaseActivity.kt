/*
 * Base for screens that inflate a data-binding layout and own one view model. onCreate sets the
 * binding before initView, so initView can use both.
 */
package lib.app.core.main.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.BaseViewModel
import lib.app.core.feature.base.ViewModelFactories

abstract class BaseActivity<VM : BaseViewModel, B : ViewDataBinding> : AppCompatActivity() {
    abstract val viewModelClass: Class<VM>
    abstract val layoutId: Int

    /**
     * The view model is created lazily, after the subclass has set viewModelClass, and lives as
     * long as the activity's ViewModel store.
     */
    val viewModel: VM by lazy { ViewModelProvider(this, ViewModelFactories.factory)[viewModelClass] }
    lateinit var binding: B

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, layoutId)
        initView()
    }

    abstract fun initView()

    /**
     * The viewModel property already makes a getViewModel() for Java, so this function is renamed
     * to avoid the clash.
     */
    @JvmName("viewModelOf")
    fun getViewModel(): VM = viewModel
}
