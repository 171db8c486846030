/*
 * Gathers the user's own transaction node and four request and order nodes into shared holders.
 * After every change it asks the repository to rebuild the published transactions from all five
 * holders.
 */
package com.example.data.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

class UserTransactionsListener(
    private val uid: String,
    private val currentTrxSnap: Ref.ObjectRef<DataSnapshot?>,
    private val withdrawSnap: Ref.ObjectRef<DataSnapshot?>,
    private val depositSnap: Ref.ObjectRef<DataSnapshot?>,
    private val addMoneySnap: Ref.ObjectRef<DataSnapshot?>,
    private val topupSnap: Ref.ObjectRef<DataSnapshot?>,
    private val repository: FirebaseRepository
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // The same listener is attached to several nodes; the ref key tells which one fired
        val key = snapshot.ref.key
        // A snapshot keyed by uid goes to currentTrxSnap. A key matching none of the five leaves
        // every holder unchanged but still triggers the rebuild.
        if (key == uid) currentTrxSnap.element = snapshot
        else if (key == "withdraw_requests") withdrawSnap.element = snapshot
        else if (key == "deposit_requests") depositSnap.element = snapshot
        else if (key == "add_money_requests") addMoneySnap.element = snapshot
        else if (key == "topup_orders") topupSnap.element = snapshot
        // Holders whose node has not fired yet are passed as they stand, possibly still null.
        repository.observeUserTransactionsSyncAndPublishTransactions(
            currentTrxSnap, withdrawSnap, topupSnap, depositSnap, addMoneySnap, uid
        )
    }
    override fun onCancelled(error: DatabaseError) {}
}
