/*
 * Verifies a payment transaction ID in two stages. The received snapshot tells whether the ID was
 * already used. If it was not, a chain of single-value reads walks a fixed list of nodes, looking
 * for a record that verifyAutoPaymentCheckSnapshot accepts. The first accepted record goes to
 * verifyAutoPaymentProcessMatch together with the callbacks. If the list runs out, onTrxNotFound
 * runs instead. The isMatched flag, shared by the nested callbacks, stops further searching once a
 * match has been handed off.
 */
package com.example.data.repository

import com.example.data.models.UserData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class VerifyAutoPaymentListener(
    private val onError: (String) -> Unit,
    private val onTrxNotFound: () -> Unit,
    private val repository: FirebaseRepository,
    private val upperTrx: String,
    private val lowerTrx: String,
    private val cleanTrx: String,
    private val user: UserData,
    private val uid: String,
    private val method: String,
    private val onSuccess: (Double) -> Unit
) : ValueEventListener {
    override fun onDataChange(usedSnap: DataSnapshot) {
        val isUsedVal = usedSnap.value
        // Both a boolean true and the string "true" count as used, so the ID is rejected through
        // onError before any search starts.
        if (usedSnap.exists() && (isUsedVal == true || isUsedVal == "true")) {
            onError("\u098f\u0987 \u099f\u09cd\u09b0\u09be\u09a8\u099c\u09c7\u0995\u09b6\u09a8 \u0986\u0987\u09a1\u09bf\u099f\u09bf \u0987\u09a4\u09bf\u09ae\u09a7\u09cd\u09af\u09c7 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7!")
            return
        }
        
        // Nodes are tried in this order, and the first node holding a match wins, so earlier names
        // take precedence.
        val candidateNodes = listOf(
            "auto_payments",
            "AutoPayments",
            "auto_payment",
            "payments",
            "Payments",
            "autopayments",
            "sms_list",
            "all_sms",
            "sms",
            "auto_add_money"
        )
        
        var isMatched = false
        
        // Looks up the transaction in each candidate node in turn until one matches
        fun searchCandidateNode(index: Int) {
            if (isMatched) return
            // Reaching an index equal to the list size, for example 10 with ten names, means no
            // node matched.
            if (index >= candidateNodes.size) {
                onTrxNotFound()
                return
            }
            
            val nodeName = candidateNodes[index]
            repository.database.getReference(nodeName)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(nodeSnap: DataSnapshot) {
                        if (isMatched) return
                        if (nodeSnap.exists()) {
                            // A direct lookup by the upperTrx, lowerTrx and cleanTrx keys, in that
                            // order, is tried before any scan of the children.
                            val directSnap = nodeSnap.child(upperTrx).takeIf { it.exists() }
                                ?: nodeSnap.child(lowerTrx).takeIf { it.exists() }
                                ?: nodeSnap.child(cleanTrx).takeIf { it.exists() }
                            if (directSnap != null) {
                                val match = repository.verifyAutoPaymentCheckSnapshot(cleanTrx, directSnap)
                                if (match != null) {
                                    isMatched = true
                                    repository.verifyAutoPaymentProcessMatch(onError, user, uid, upperTrx, lowerTrx, cleanTrx, method, onSuccess, directSnap, match.second, match.first)
                                    return
                                }
                            }
                            // If no direct key matched, each child is checked itself. Children
                            // under the listed provider or transactions keys are also checked one
                            // level deeper.
                            for (child in nodeSnap.children) {
                                val match = repository.verifyAutoPaymentCheckSnapshot(cleanTrx, child)
                                if (match != null) {
                                    isMatched = true
                                    repository.verifyAutoPaymentProcessMatch(onError, user, uid, upperTrx, lowerTrx, cleanTrx, method, onSuccess, child, match.second, match.first)
                                    return
                                }
                                // Keys are compared in lower case, and a null key becomes the
                                // empty string, so that child is only checked itself.
                                when (child.key?.lowercase() ?: "") {
                                    "bkash", "nagad", "rocket", "transactions" -> {
                                        for (grandChild in child.children) {
                                            val grandMatch = repository.verifyAutoPaymentCheckSnapshot(cleanTrx, grandChild)
                                            if (grandMatch != null) {
                                                isMatched = true
                                                repository.verifyAutoPaymentProcessMatch(onError, user, uid, upperTrx, lowerTrx, cleanTrx, method, onSuccess, grandChild, grandMatch.second, grandMatch.first)
                                                return
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A missing node or one with no match moves the search to the next name. A
                        // cancelled read does the same, so one failing node does not stop the
                        // search.
                        searchCandidateNode(index + 1)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        searchCandidateNode(index + 1)
                    }
                })
        }
        
        searchCandidateNode(0)
    }

    override fun onCancelled(error: DatabaseError) {
        onError(error.message)
    }
}
