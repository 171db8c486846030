/*
 * Immutable transaction record whose fields all have defaults, mostly empty strings; status starts
 * as "Pending" and amount as 0.0.
 */
package com.example.data.models

data class TransactionItem(
    val key: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val method: String = "",
    val status: String = "Pending",
    val date: String = "",
    val txID: String = "",
    val uid: String = "",
    val number: String = "",
    val requestId: String = "",
    val orderId: String = "",
    val depositReqId: String = ""
)
