/*
 * Loads images for the Album picker with Glide into the given ImageView. A picked file is loaded
 * by its path through the same call used for a plain URL.
 */
package app.login

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader
import tech.telbebex.livechat.app.R

class AlbumImageLoader : AlbumLoader {
    override fun load(imageView: ImageView, albumFile: AlbumFile) {
        // Passes the path to the URL overload, so both overloads share one placeholder rule.
        load(imageView, albumFile.path)
    }

    override fun load(imageView: ImageView, url: String?) {
        // The logo shows until the image has loaded.
        Glide.with(imageView.context).load(url).placeholder(R.drawable.logo).into(imageView)
    }
}
