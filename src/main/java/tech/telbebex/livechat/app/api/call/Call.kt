package tech.telbebex.livechat.app.api.call

import java.util.Date

class Call(
    val id: String = "",
    val callType: Int = 0,
    val callerId: String = "",
    val callerUid: Int = 0,
    val liverId: String = "",
    val liverUid: Int = 0,
    val channel: String = "",
    val rtcToken: String? = null,
    val beautify: Int = 0,
    val verifyInterval: Long = 0,
    /** coins per minute, paid by the caller */
    val price: Int = 0,
) {
    var localUid = 0

    fun getOtherUid(userId: String) = if (userId == callerId) liverUid else callerUid

    fun getOtherId(userId: String) = if (userId == callerId) liverId else callerId
}

class CreateCallRequest(val userId: String, val callType: Int)
class KeepAlive(val callId: String)
class CallRecordTime(val callId: String, val startTime: Date, val endTime: Date)
class VideoCallCheckRequest(val callId: String, val imageUrl: String)
class VoiceCallCheckRequest(val callId: String, val src: String)
class UploadToken(val token: String, val upHost: String, val domain: String)
