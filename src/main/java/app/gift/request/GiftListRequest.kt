package app.gift.request

/** [id]: the user who receives the gift */
class GiftListRequest(val id: String)
