// Stand-in for the maker's in-house SDK stats reporter: each report is logged and kept in events
// (name and arguments) instead of being sent.
package com.sdk.comm

import android.util.Log

object StatsReporter {
    val events = ArrayList<String>()

    private fun record(name: String, vararg args: Any?) {
        val event = name + args.joinToString(",", "(", ")")
        events.add(event)
        Log.d("StatsReporter", event)
    }

    fun reportEvent(event: String) = record("reportEvent", event)
    fun reportPageVisible(page: Int) = record("reportPageVisible", page)
    fun reportSignIn(type: Int) = record("reportSignIn", type)
    fun reportAddGold(gold: String) = record("reportAddGold", gold)
    fun reportWithdraw(from: Int, user: Any?) = record("reportWithdraw", from, user)
    fun reportSignInGold(gold: String, type: String) = record("reportSignInGold", gold, type)
    fun reportLoadRetry(code: Int) = record("reportLoadRetry", code)
    fun reportLoadFail(code: Int) = record("reportLoadFail", code)
    fun reportTaskClick(taskType: Int) = record("reportTaskClick", taskType)
    fun reportPrompt(event: String, variant: String) = record("reportPrompt", event, variant)
    fun reportIdiomShow(id: String) = record("reportIdiomShow", id)
    fun reportFixedShown(multiplier: String) = record("reportFixedShown", multiplier)
    fun reportFixedDoubleClick(multiplier: String) = record("reportFixedDoubleClick", multiplier)
    fun reportFixedFirstFailed(multiplier: String) = record("reportFixedFirstFailed", multiplier)
    fun reportFixedSecondFailed(multiplier: String) = record("reportFixedSecondFailed", multiplier)
    fun reportFixedFirstSuccess(gold: String) = record("reportFixedFirstSuccess", gold)
    fun reportFixedSecondSuccess(multiplier: String) = record("reportFixedSecondSuccess", multiplier)
    fun reportRandomShown(multiplier: String) = record("reportRandomShown", multiplier)
    fun reportRandomDoubleClick(multiplier: String) = record("reportRandomDoubleClick", multiplier)
    fun reportRandomFirstFailed(multiplier: String) = record("reportRandomFirstFailed", multiplier)
    fun reportRandomSecondFailed(multiplier: String) = record("reportRandomSecondFailed", multiplier)
    fun reportRandomFirstSuccess(gold: String) = record("reportRandomFirstSuccess", gold)
    fun reportRandomSecondSuccess(gold: String) = record("reportRandomSecondSuccess", gold)
    fun reportCheckInShown(gold: String, day: String) = record("reportCheckInShown", gold, day)
    fun reportCheckInClick(gold: String, type: String) = record("reportCheckInClick", gold, type)
    fun reportVideoRewardFailed(gold: String, day: String) = record("reportVideoRewardFailed", gold, day)
    fun reportVideoRewardSuccess(gold: String, day: String) = record("reportVideoRewardSuccess", gold, day)
    fun reportCheckInFailed(gold: String, type: String) = record("reportCheckInFailed", gold, type)
    fun reportCheckInSuccess(gold: String, type: String) = record("reportCheckInSuccess", gold, type)
    fun reportBoxOpen(gameType: String) = record("reportBoxOpen", gameType)
    fun reportAdRequest(gameType: String) = record("reportAdRequest", gameType)
    fun reportRewardError(gameType: String) = record("reportRewardError", gameType)
    fun reportRewardSuccess(gameType: String) = record("reportRewardSuccess", gameType)
    fun reportRewardSuccess(gold: String, adId: String) = record("reportRewardSuccess", gold, adId)
    fun reportDoubleShow(multiplier: String, adId: String) = record("reportDoubleShow", multiplier, adId)
    fun reportDoubleClick(multiplier: String, adId: String) = record("reportDoubleClick", multiplier, adId)
    fun reportDoubleFail(multiplier: String, adId: String) = record("reportDoubleFail", multiplier, adId)
    fun reportRewardFail(multiplier: String, adId: String) = record("reportRewardFail", multiplier, adId)
    fun reportDoubleSuccess(multiplier: String, adId: String) = record("reportDoubleSuccess", multiplier, adId)
}
