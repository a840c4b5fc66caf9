package app.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancelChildren
import tech.telbebex.livechat.app.api.Response

open class BaseViewModel : ViewModel() {
    /** every answer of the view model, told apart by Response.protocol; unlike plain postValue, none is dropped */
    val result = object : MutableLiveData<Response<*>>() {
        override fun postValue(value: Response<*>?) {
            // Each post is its own main-thread message, so rapid posts are not merged into the
            // last one.
            Handler(Looper.getMainLooper()).post { setValue(value) }
        }
    }

    /**
     * Cancels running jobs but leaves viewModelScope usable for new launches.
     */
    fun release() = viewModelScope.coroutineContext.cancelChildren()
}
