/*
 * Defines the closed set of dialogs the UI can show; each case carries the data its dialog needs,
 * and cases that need no data are single objects.
 */
package com.example.ui.viewmodel

import com.example.data.models.MatchItem
import com.example.data.models.TopUpPackage

// ==========================================
// UI State Definitions
// ==========================================

sealed class ActiveDialog {
    data class RoomDetails(val match: MatchItem) : ActiveDialog()
    data class PrizeDetails(val match: MatchItem) : ActiveDialog()
    /**
     * Data-class equality compares onContinue by reference, so two instances with equal matches
     * but different lambdas are unequal.
     */
    data class JoinWarning(val match: MatchItem, val onContinue: () -> Unit) : ActiveDialog()
    data class UidPurchase(val pkg: TopUpPackage) : ActiveDialog()
    data class ConfirmPurchase(val pkg: TopUpPackage, val ffUid: String) : ActiveDialog()
    object OrderPlaced : ActiveDialog()
    object StartupNotice : ActiveDialog()
    data class TransactionNotFound(val method: String, val trxId: String) : ActiveDialog()
}
