/*
 * Edits the beauty setting with five seek bars. onCreate restores the saved fractions, or
 * defaults, into the bars. Every later change rebuilds the whole setting from all bars, stores it
 * in AppData and applies it through BeautyUtils.toModel.
 */
package tech.telbebex.livechat.app.other

import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.login.ToolbarConfig
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.other.BeautyUtils
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.NavCommonLayout
import kotlin.math.roundToInt

class FUBeautyActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {
    /**
     * The order must match BeautySetting's fields, because both the zip and the v[0] to v[4]
     * indices rely on it.
     */
    private val bars by lazy {
        listOf(R.id.sb_blur, R.id.sb_white, R.id.sb_red, R.id.sb_thin_face, R.id.sb_big_eye).map { findViewById<SeekBar>(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fu_beauty)
        findViewById<NavCommonLayout>(R.id.nav).setCommonNav(ToolbarConfig().apply { title = "美颜设置" })
        val setting = AppData.beautySetting ?: AppData.BeautySetting()
        // Stored values are fractions of max, so 0.35 on a 100-step bar gives progress 35. The
        // listener is attached only after the progress is set, so restoring does not save.
        listOf(setting.blur, setting.white, setting.red, setting.thinFace, setting.bigEye).zip(bars) { value, bar ->
            bar.progress = (value * bar.max).roundToInt()
            bar.setOnSeekBarChangeListener(this)
        }
    }

    /**
     * This also runs for changes made in code, since fromUser is ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val v = bars.map { it.progress.toFloat() / it.max }
        val setting = AppData.BeautySetting(v[0], v[1], v[2], v[3], v[4])
        AppData.beautySetting = setting
        BeautyUtils.toModel(setting)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
