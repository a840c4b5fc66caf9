// Stand-in for Agora RTC 3.x (not served): video canvas and beauty options.
package io.agora.rtc.video

import android.view.View
import io.agora.rtc.Constants

class VideoCanvas @JvmOverloads constructor(val view: View?, val renderMode: Int = Constants.RENDER_MODE_HIDDEN, val uid: Int = 0)

class BeautyOptions(val lighteningContrastLevel: Int, val lighteningLevel: Float, val smoothnessLevel: Float, val rednessLevel: Float)
