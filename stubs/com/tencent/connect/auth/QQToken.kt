// Stand-in for the QQ SDK's token (not served): the login's openid, access token and returned profile.
package com.tencent.connect.auth

import org.json.JSONObject

class QQToken internal constructor() {
    internal var openId: String? = null
    internal var accessToken: String? = null
    internal var profile = JSONObject()

    internal fun keepProfile(r: JSONObject) {
        profile = JSONObject()
        for (k in arrayOf("nickname", "gender", "figureurl")) r.opt(k)?.let { profile.put(k, it) }
    }

    internal fun clear() { openId = null; accessToken = null; profile = JSONObject() }
}
