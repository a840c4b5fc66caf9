/*
 * A call between a caller and a liver, with its channel details, and the request bodies for the
 * call endpoints.
 */
package tech.telbebex.livechat.app.api.call

import java.util.Date

class Call {
    var id: String = ""
    var callType: Int = 0
    var callerId: String = ""
    var callerUid: Int = 0
    var liverId: String = ""
    var liverUid: Int = 0
    var channel: String = ""
    var rtcToken: String? = null
    var beautify: Int = 0
    var verifyInterval: Long = 0
    /** coins per minute, paid by the caller */
    var price: Int = 0
    var localUid = 0

    /**
     * An id equal to callerId gives the liver's uid; any other id gives the caller's.
     */
    fun getOtherUid(userId: String) = if (userId == callerId) liverUid else callerUid

    /**
     * With callerId "a" and liverId "b", "a" gives "b" and any other id gives "a".
     */
    fun getOtherId(userId: String) = if (userId == callerId) liverId else callerId
}

class CreateCallRequest(val userId: String, val callType: Int)
class KeepAlive(val callId: String)
class CallRecordTime(val callId: String, val startTime: Date, val endTime: Date)
class VideoCallCheckRequest(val callId: String, val imageUrl: String)
class VoiceCallCheckRequest(val callId: String, val src: String)
class UploadToken(val token: String, val upHost: String, val domain: String)
