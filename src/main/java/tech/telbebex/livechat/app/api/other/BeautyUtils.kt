/*
 * Copies a saved beauty setting into the renderer's parameters.
 */
package tech.telbebex.livechat.app.api.other

import com.faceunity.FURenderer
import tech.telbebex.livechat.app.app.AppData

object BeautyUtils {
    fun toModel(setting: AppData.BeautySetting) {
        // The five keys take the setting's values and other keys are kept.
        FURenderer.params += mapOf(
            "blur_level" to setting.blur,
            "color_level" to setting.white,
            "red_level" to setting.red,
            "cheek_thinning" to setting.thinFace,
            "eye_enlarging" to setting.bigEye,
        )
    }
}
