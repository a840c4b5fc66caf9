/*
 * Gives access to the WeChat SDK, set up on first use with the configured app id, and starts
 * WeChat mini programs.
 */
package tech.telbebex.livechat.app.api

import app.core.context.AppContextProvider
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import tech.telbebex.livechat.app.app.AppData

object WeChat {
    val api: IWXAPI by lazy {
        // AppData.appConfig must be loaded first; a null config throws here, and the next access
        // tries again because lazy keeps no failed value.
        val appId = AppData.appConfig!!.wxAppId
        WXAPIFactory.createWXAPI(AppContextProvider.get(), appId, true).apply { registerApp(appId) }
    }

    fun launchMiniProgram(userName: String, path: String) {
        api.sendReq(WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            // Always opens the release build of the mini program.
            miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        })
    }
}
