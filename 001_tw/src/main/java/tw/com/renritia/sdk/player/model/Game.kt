/*
 * Wraps a game response and passes its status and action code to optional listeners. Callers set
 * statusListener and actionListener before execute(). For "Done", execute maps the integer action
 * through GameResponseAction to one ActionListener method.
 */
package tw.com.renritia.sdk.player.model

open class Game(private val response: GamesResponse) {
    var statusListener: StatusListener? = null
    var actionListener: ActionListener? = null

    /**
     * These are read from the response once, at construction. Reassigning them does not change
     * execute(), which always reads the response itself.
     */
    var data: GameResponseData? = response.data
    var type = response.game_type
    var gameId = response.game_id
    var gameName = response.game_name

    fun execute() {
        // A null status returns at once with no callback. A status other than the three strings
        // below calls nothing.
        when (response.status ?: return) {
            "Success" -> statusListener?.onSuccess()
            "Done" -> {
                // onDone runs before the action callback. A null or unmatched action makes fromInt
                // return null and falls to the empty branch. For example, 101 calls
                // takeHalloweenAction, while 9 calls nothing.
                statusListener?.onDone()
                when (GameResponseAction.fromInt(response.action)) {
                    GameResponseAction.NO_ACTION -> actionListener?.takeNoAction()
                    GameResponseAction.CUSTOM_ACTION -> actionListener?.takeCustomAction()
                    GameResponseAction.VOUCHER -> actionListener?.takeVoucherAction()
                    GameResponseAction.COIN_ACTION -> actionListener?.takeCoinAction()
                    GameResponseAction.FW_COIN_ACTION -> actionListener?.takeFWCoinAction()
                    GameResponseAction.FW_VOUCHER_ACTION -> actionListener?.takeFWVoucherAction()
                    GameResponseAction.FW_LOTTERY_ACTION -> actionListener?.takeFWLotteryAction()
                    GameResponseAction.FW_POOL_ACTION -> actionListener?.takeFWPoolAction()
                    GameResponseAction.HALLOWEEN_ACTION -> actionListener?.takeHalloweenAction()
                    else -> {}
                }
            }
            "Failure" -> statusListener?.onFailure()
        }
    }

    /**
     * True only when the response's action code is 2.
     */
    val isCustomAction get() = GameResponseAction.fromInt(response.action) == GameResponseAction.CUSTOM_ACTION

    override fun toString() = response.toString()

    /**
     * Every method has an empty default body, so implementers override only what they need.
     */
    interface StatusListener {
        fun onSuccess() {}
        fun onDone() {}
        fun onFailure() {}
    }

    interface ActionListener {
        fun takeNoAction() {}
        fun takeCustomAction() {}
        fun takeVoucherAction() {}
        fun takeCoinAction() {}
        fun takeFWCoinAction() {}
        fun takeFWVoucherAction() {}
        fun takeFWLotteryAction() {}
        fun takeFWPoolAction() {}
        fun takeHalloweenAction() {}
    }
}
