// Stand-in for Agora RTC 3.x (not served): custom video source type accepted by RtcEngine.setVideoSource.
package io.agora.rtc.mediaio

/**
 * Empty here, unlike Agora's IVideoSource, which declares lifecycle methods.
 */
interface IVideoSource
