/*
 * Click listener that copies the tvH5Local2 label text into the H5 URL edit field, replacing what
 * the field held.
 */
package app.jsbridge

import android.view.View
import app.ui.util.BaseUrlBinding

class H5Local2UrlFiller(private val binding: BaseUrlBinding) : View.OnClickListener {
    override fun onClick(v: View) {
        binding.etH5Url.run {
            setText(binding.tvH5Local2.text.toString())
        }
    }
}
