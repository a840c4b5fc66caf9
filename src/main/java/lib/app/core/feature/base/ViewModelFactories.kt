/*
 * Shared factory that builds view models through their no-argument constructors.
 */
package lib.app.core.feature.base

import androidx.lifecycle.ViewModelProvider

object ViewModelFactories {
    val factory: ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
