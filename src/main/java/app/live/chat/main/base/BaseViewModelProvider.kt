/*
 * A view model provider that always builds its view models through the shared ViewModelFactories
 * factory.
 */
package app.live.chat.main.base

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import lib.app.core.feature.base.ViewModelFactories

class BaseViewModelProvider(owner: ViewModelStoreOwner) : ViewModelProvider(owner, ViewModelFactories.factory)
