/*
 * Shows the current user's coin count above a four-column grid of gifts, and reports a tapped gift
 * through onGiftSend. Owners set onGiftSend after construction and call updateUser when the
 * balance changes. Until onGiftSend is set, a tap does nothing.
 */
package app.live.chat.main.gift.panel

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.login.BindingListAdapter
import app.login.BindingViewHolder
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

class GiftPanelDialog(activity: Activity, gifts: List<Gift>) : Dialog(activity) {
    var onGiftSend: (Gift) -> Unit = {}
    private val coins = TextView(activity)

    init {
        val adapter = object : BindingListAdapter<Gift>(gifts, R.layout.gift_item, BR.gift) {
            override fun onBindViewHolder(viewHolder: BindingViewHolder, position: Int) {
                super.onBindViewHolder(viewHolder, position)
                // The listener reads the item at the bound position, so a tap reports the gift
                // shown in that cell.
                viewHolder.itemView.setOnClickListener { onGiftSend(items[position]) }
            }
        }
        val list = RecyclerView(activity).apply {
            layoutManager = GridLayoutManager(activity, 4)
            this.adapter = adapter
        }
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(coins)
            addView(list)
        })
        // With no current user, the coin line stays empty until updateUser is called.
        AppData.currentUser?.let(::updateUser)
    }

    fun updateUser(user: User) {
        coins.text = "金币: ${user.buyCoin}"
    }
}
