package app.login

import android.widget.ImageView
import tech.telbebex.livechat.app.R

/**
 * Both overrides end in the URL path, so album files load the same way as plain URLs.
 */
class AlbumImageLoader : i.q.a.e {
    override fun a(imageView: ImageView, albumFile: i.q.a.c) {
        b(imageView, albumFile.a)
    }

    override fun b(imageView: ImageView, url: String?) {
        // The logo drawable is passed to e() before loading into the view.
        i.c.a.b.d(imageView.context).j(url).e(R.drawable.logo).y(imageView)
    }
}
