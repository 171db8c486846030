/*
 * Counterpart of ParticipantsMatchListener: it records each root participants snapshot and
 * triggers the same merge. Whichever listener fires merges against the other's most recent
 * snapshot, which may still be null.
 */
package com.example.data.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

class ParticipantsRootListener(
    private val rootParticipantsSnap: Ref.ObjectRef<DataSnapshot?>,
    private val repository: FirebaseRepository,
    private val matchParticipantsSnap: Ref.ObjectRef<DataSnapshot?>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        rootParticipantsSnap.element = snapshot
        repository.observeParticipantsParseAndMerge(matchParticipantsSnap, rootParticipantsSnap)
    }

    override fun onCancelled(error: DatabaseError) {}
}
