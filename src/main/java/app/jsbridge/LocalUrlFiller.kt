/*
 * Click listener that copies the tvLocal label text into the base URL edit field, replacing what
 * the field held.
 */
package app.jsbridge

import android.view.View
import app.ui.util.BaseUrlBinding

class LocalUrlFiller(private val binding: BaseUrlBinding) : View.OnClickListener {
    override fun onClick(v: View) {
        binding.etBaseUrl.run {
            setText(binding.tvLocal.text.toString())
        }
    }
}
