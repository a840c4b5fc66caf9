package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancelChildren
import tech.telbebex.livechat.app.api.Response

open class BaseViewModel : ViewModel() {
    /** every answer of the view model, told apart by Response.protocol */
    val result = MutableLiveData<Response<*>>()

    fun release() = viewModelScope.coroutineContext.cancelChildren()
}
