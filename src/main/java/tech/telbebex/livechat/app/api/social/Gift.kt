/*
 * A gift and the body for sending it to a user.
 */
package tech.telbebex.livechat.app.api.social

class Gift(val id: String = "", val name: String = "", val price: Int = 0, val icon: String? = null, val svgaUrl: String? = null)

/**
 * Without a count, one gift is sent.
 */
class SendGiftRequest(val toUserId: String, val gift: Gift, val count: Int = 1)
