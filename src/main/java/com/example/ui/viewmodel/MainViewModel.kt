/*
 * Connects the UI to FirebaseRepository. It re-exposes the repository's streams of user, match,
 * wallet and notification data and derives three values from them: the unread notification count,
 * the selected match's participants and the keys of matches the user has joined. Most commands
 * first check their input locally; on failure they show a toast, report false to the callback and
 * return early. Otherwise they set isLoading, call the repository and clear isLoading again in its
 * success and error callbacks. Dialogs share the single activeDialog slot, so opening one replaces
 * whatever was shown, and messages reach the UI through toastEvent.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.MatchItem
import com.example.data.models.TopUpPackage
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * MainViewModel holds the shared UI state and executes user commands (Firebase actions).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every stream and command in this ViewModel goes through this one repository instance.
     */
    val repository = FirebaseRepository(application)
    
    // User State collected from repository
    val currentUser = repository.getCurrentUserFlow()
    
    // Shared collections from the repository
    val categories = repository.getCategories()
    val matches = repository.getMatches()
    val allParticipants = repository.getAllParticipants()
    val appSettings = repository.getAppSettings()
    val topUpPackages = repository.getTopUpPackages()
    
    // User-scoped collections from the repository
    val userData = repository.getUserData()
    val transactions = repository.getTransactions()
    val notifications = repository.getNotifications()
    val allUsers = repository.getAllUsers()

    /**
     * Read-only view of the repository's banned-or-deleted state, paired with whether the banned
     * notice is currently shown.
     */
    val isUserBannedOrDeleted = repository.isUserBannedOrDeleted()
    val bannedNoticeVisible = repository.getBannedNoticeVisible()

    /**
     * Hiding the notice also ends the session, so acknowledging it returns the user to a
     * signed-out state.
     */
    fun dismissBannedNotice() {
        repository.dismissBannedNotice()
        repository.signOut()
    }

    fun showBannedNotice() {
        repository.showBannedNotice()
    }

    /**
     * Pure pass-through; the answer arrives later through onResult rather than as a return value.
     */
    fun checkUserBanOrDeleted(uid: String, onResult: (Boolean) -> Unit) {
        repository.checkUserBanOrDeleted(uid, onResult)
    }
    
    // Read notifications state and computed unread notification count
    val readNotifIds = repository.getNotificationReads()
    /**
     * Counts notifications whose key is not in the read set, e.g. 5 notifications with 2 of their
     * keys read gives 3. WhileSubscribed(5000) keeps the upstream collection alive for five
     * seconds after the last collector leaves, and 0 is reported until the first combination
     * arrives.
     */
    val unreadNotificationCount: StateFlow<Int> = combine(notifications, readNotifIds) { notifs, readIds ->
        notifs.count { it.key !in readIds }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun markAllNotificationsAsRead() {
        // The keys are captured before the user check, and one repository call is made per key;
        // with no signed-in user nothing is marked. Read state comes back through readNotifIds,
        // which lowers unreadNotificationCount.
        val keysToMark = notifications.value.map { it.key }
        val uid = getCurrentUserId() ?: return
        keysToMark.forEach { key ->
            repository.markNotificationAsRead(uid, key)
        }
    }

    fun markNotificationAsRead(key: String) {
        val uid = getCurrentUserId() ?: return
        // Blank keys are ignored so no read entry is written under an empty name.
        if (key.isNotBlank()) {
            repository.markNotificationAsRead(uid, key)
        }
    }
    
    // Global Loading indicator & EventFlow for simple toasts
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    
    /**
     * With the default of no replay and no buffer, messages emitted while nothing collects this
     * flow are lost rather than queued.
     */
    private val _toastEvent = MutableSharedFlow<String>()
    val toastEvent = _toastEvent.asSharedFlow()
    
    // Currently shown dialog, or null when none is shown
    private val _activeDialog = MutableStateFlow<ActiveDialog?>(null)
    /**
     * At most one dialog exists at a time; null means none, and dismissDialog resets to it.
     */
    val activeDialog = _activeDialog.asStateFlow()
    
    // Match whose participants are exposed through participants
    private val _selectedMatchKey = MutableStateFlow<String?>(null)
    
    // Current viewing match participants list derived directly from all participants updates
    val participants = combine(allParticipants, _selectedMatchKey) { all, key ->
        if (key != null) {
            // A selected match with no participant entry yet yields an empty list rather than
            // null.
            all[key] ?: emptyList()
        } else {
            emptyList()
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // A flag to ensure the startup popup is only shown once per ViewModel
    private var startupPopupShown = false

    /**
     * Anonymous users and users without an email count as signed out, so every command gated on
     * this ID treats them like a missing user.
     */
    fun getCurrentUserId(): String? {
        val user = currentUser.value
        return if (user != null && !user.isAnonymous && !user.email.isNullOrBlank()) {
            user.uid
        } else {
            null
        }
    }

    fun showToast(msg: String) {
        // emit is a suspending call, so it runs in a coroutine on viewModelScope instead of
        // blocking the caller.
        viewModelScope.launch {
            _toastEvent.emit(msg)
        }
    }
    
    /**
     * Show startup popup once when the settings have show_popup = true
     */
    fun showStartupNoticeIfNeeded() {
        // The flag lives only in this instance, so a new ViewModel can show the notice again. If
        // the settings do not yet have show_popup set when this is called, nothing happens and a
        // later call can still show it.
        if (!startupPopupShown && appSettings.value.show_popup) {
            _activeDialog.value = ActiveDialog.StartupNotice
            startupPopupShown = true
        }
    }
    
    /**
     * Selects the match whose participants are exposed through participants
     */
    fun listenParticipantsForMatch(matchKey: String) {
        // Changing the key makes participants recompute from the latest allParticipants map.
        _selectedMatchKey.value = matchKey
    }
    
    /**
     * Shows Room ID/Password dialog OR JoinWarning dialog
     */
    fun openRoomDetailsModal(match: MatchItem) {
        // Without a signed-in ID, no dialog opens.
        val uid = getCurrentUserId()
        if (uid == null) {
            showToast("Please login first")
            return
        }
        
        // Has the player placed a valid join?
        val hasJoined = userJoinedMatchKeys.value.contains(match.dbKey)
        
        // Users not found in userJoinedMatchKeys get the join warning instead of the room
        // credentials.
        if (!hasJoined) {
            _activeDialog.value = ActiveDialog.JoinWarning(match) {
            }
            return
        }
        
        // Show credentials modal
        _activeDialog.value = ActiveDialog.RoomDetails(match)
    }
    
    /**
     * Triggers Prize modal view
     */
    fun openPrizeDetailsModal(match: MatchItem) {
        _activeDialog.value = ActiveDialog.PrizeDetails(match)
    }
    
    /**
     * Handles a join click. If joined, show credentials. Otherwise check capacity and navigate to join.
     */
    fun onJoinMatchClick(match: MatchItem, onNavigateToJoin: () -> Unit) {
        // Shares openRoomDetailsModal's login and joined checks but routes non-joined users toward
        // joining instead of warning them.
        val uid = getCurrentUserId()
        if (uid == null) {
            showToast("Please login first")
            return
        }
        
        // Find whether participant record exists for this match
        val hasJoined = userJoinedMatchKeys.value.contains(match.dbKey)
        
        if (hasJoined) {
            openRoomDetailsModal(match)
        } else {
            // Check if match is already fully booked
            if (match.joined >= match.total) {
                // A match with joined at or above total, e.g. 48 of 48, is refused before
                // navigation using the counts on the given MatchItem.
                showToast("Match is Full!")
                return
            }
            // Navigation is left to the caller; this method only decides whether it may happen.
            onNavigateToJoin()
        }
    }
    
    /**
     * Transactions & Packages Actions
     */
    fun openUidPurchaseModal(pkg: TopUpPackage) {
        _activeDialog.value = ActiveDialog.UidPurchase(pkg)
    }
    
    fun dismissDialog() {
        _activeDialog.value = null
    }

    /**
     * Auth & Identity Actions
     */
    fun signIn(email: String, pass: String, callback: (Boolean) -> Unit) {
        val cleanEmail = email.trim()
        // The password is trimmed as well, so leading or trailing spaces never reach the
        // repository.
        val cleanPass = pass.trim()
        if (cleanEmail.isBlank() || cleanPass.isBlank()) {
            showToast("Please enter email and password")
            callback(false)
            return
        }

        // Android's built-in email pattern rejects strings such as "name@" before any network call
        // is made.
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            showToast("Please enter a valid email address (e.g., example@gmail.com)")
            callback(false)
            return
        }

        _isLoading.value = true
        repository.signIn(
            email = cleanEmail,
            pass = cleanPass,
            onSuccess = {
                _isLoading.value = false
                showToast("Login Successful")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                if (!err.contains("banned or deleted", ignoreCase = true)) {
                    // Errors that mention a ban or deletion produce no toast; the caller only
                    // receives false.
                    showToast(err)
                }
                callback(false)
            }
        )
    }

    fun signUp(username: String, email: String, phone: String, pass: String, callback: (Boolean) -> Unit) {
        val cleanName = username.trim()
        val cleanEmail = email.trim()
        val cleanPhone = phone.trim()
        val cleanPass = pass.trim()

        if (cleanName.isBlank() || cleanEmail.isBlank() || cleanPhone.isBlank() || cleanPass.isBlank()) {
            showToast("Please fill all details")
            callback(false)
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            showToast("Please enter a valid email address (e.g., example@gmail.com)")
            callback(false)
            return
        }

        // For example, "abc12" has 5 characters and is rejected here, while "abc123" passes.
        if (cleanPass.length < 6) {
            showToast("Password must be at least 6 characters")
            callback(false)
            return
        }

        _isLoading.value = true
        repository.signUp(
            username = cleanName,
            email = cleanEmail,
            phone = cleanPhone,
            pass = cleanPass,
            onSuccess = {
                _isLoading.value = false
                showToast("Registration Successful")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback(false)
            }
        )
    }

    fun sendPasswordResetEmail(email: String, callback: ((Boolean) -> Unit)? = null) {
        val cleanEmail = email.trim()
        if (cleanEmail.isBlank()) {
            showToast("Please enter email")
            callback?.invoke(false)
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            showToast("Please enter a valid email address (e.g., example@gmail.com)")
            callback?.invoke(false)
            return
        }

        _isLoading.value = true
        repository.sendPasswordReset(
            email = cleanEmail,
            onSuccess = {
                _isLoading.value = false
                callback?.invoke(true)
                dismissDialog()
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback?.invoke(false)
            }
        )
    }

    fun logout() {
        // Unlike signOut below, this variant also tells the user with a toast.
        repository.signOut()
        showToast("Logged Out")
    }

    fun signOut() {
        repository.signOut()
    }

    fun updatePhotoUrl(photoUrl: String, callback: ((Boolean) -> Unit)? = null) {
        // No local check is made on the URL; any rejection comes from the repository's onError.
        _isLoading.value = true
        repository.updatePhotoUrl(
            photoUrl = photoUrl,
            onSuccess = {
                _isLoading.value = false
                showToast("Profile Picture Updated!")
                callback?.invoke(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback?.invoke(false)
            }
        )
    }

    fun updateProfile(
        uName: String,
        phone: String,
        photoUrl: String = "",
        curPass: String,
        newPass: String,
        callback: (Boolean) -> Unit
    ) {
        // All fields, including both passwords, go to the repository unchecked here, so all
        // validation of them happens there.
        _isLoading.value = true
        repository.updateProfileData(
            username = uName,
            phone = phone,
            photoUrl = photoUrl,
            curPass = curPass,
            newPass = newPass,
            onSuccess = {
                _isLoading.value = false
                showToast("Profile Updated Successfully!")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback(false)
            }
        )
    }

    /**
     * Match Registration Action
     */
    fun joinMatch(matchKey: String, playerNames: List<String>, callback: (Boolean) -> Unit) {
        val uid = getCurrentUserId()
        if (uid == null) {
            showToast("Please login first")
            callback(false)
            return
        }

        // One player per name, so the list size sets both the slot count and the fee multiplier.
        val count = playerNames.size

        if (playerNames.any { it.isBlank() }) {
            showToast("Please fill all player names")
            callback(false)
            return
        }

        // Lookup target match to find applicable entry fees
        val targetMatch = matches.value.firstOrNull { it.dbKey == matchKey } ?: run {
            // A key not found in the current matches fails without a toast.
            callback(false)
            return
        }

        // The fee scales with team size, e.g. an entry of 20 with 4 names gives 80.
        val totalFee = targetMatch.entry * count
        val currentUserWallet = userData.value

        // Deposit and winning balances are pooled, e.g. 50 deposit plus 40 winning is 90, which
        // covers a fee of 80.
        if (currentUserWallet == null || (currentUserWallet.deposit + currentUserWallet.winning) < totalFee) {
            showToast("Insufficient Balance")
            callback(false)
            return
        }

        _isLoading.value = true
        repository.joinMatch(
            matchKey = matchKey,
            names = playerNames,
            count = count,
            totalFee = totalFee,
            onSuccess = { assignedTeam ->
                _isLoading.value = false
                showToast("Joined as Team $assignedTeam!")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback(false)
            }
        )
    }

    /**
     * Moves the flow from the UID entry dialog to the confirmation dialog, carrying the package
     * and UID forward.
     */
    fun onUidEntered(pkg: TopUpPackage, ffUid: String) {
        if (ffUid.isBlank()) {
            showToast("Please enter Free Fire UID")
            return
        }
        _activeDialog.value = ActiveDialog.ConfirmPurchase(pkg, ffUid)
    }

    /**
     * Free Fire Package Purchase Action
     */
    fun buyTopUpPackage(pkg: TopUpPackage, ffUid: String) {
        // This check needs at least 5 characters, stricter than onUidEntered's blank check, so a
        // 3-character UID reaches the confirmation dialog but stops here.
        if (ffUid.length < 5) {
            showToast("Please enter valid Free Fire UID")
            return
        }

        val currentUserWallet = userData.value
        // Only the winning balance pays for top-ups; the deposit balance is not counted, unlike in
        // joinMatch.
        if (currentUserWallet == null || currentUserWallet.winning < pkg.price) {
            showToast("Insufficient Winning Balance")
            return
        }

        // The confirmation dialog closes before the request; success opens OrderPlaced, while an
        // error leaves no dialog and only a toast.
        dismissDialog()
        _isLoading.value = true
        repository.buyTopUp(
            gameId = pkg.id,
            description = pkg.name,
            price = pkg.price,
            ffUid = ffUid,
            onSuccess = {
                _isLoading.value = false
                _activeDialog.value = ActiveDialog.OrderPlaced
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
            }
        )
    }

    /**
     * Purse Actions (Withdraw & Auto Payment)
     */
    fun requestWithdraw(amount: Double, number: String, method: String, callback: (Boolean) -> Unit) {
        // With min_withdraw at 100.0, an amount of 80 is refused and the toast shows "৳100", since
        // toInt drops the decimals.
        if (amount < appSettings.value.min_withdraw) {
            showToast("Minimum withdraw limit is ৳${appSettings.value.min_withdraw.toInt()}")
            callback(false)
            return
        }
        if (number.isBlank()) {
            showToast("Please enter mobile number")
            callback(false)
            return
        }

        val currentUserWallet = userData.value
        // As with top-ups, only the winning balance can be withdrawn.
        if (currentUserWallet == null || currentUserWallet.winning < amount) {
            showToast("Insufficient Winning Balance")
            callback(false)
            return
        }

        _isLoading.value = true
        repository.submitWithdraw(
            amount = amount,
            number = number,
            method = method,
            onSuccess = {
                _isLoading.value = false
                showToast("Withdraw Request Submitted!")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback(false)
            }
        )
    }

    fun verifyAutoPayment(method: String, amount: Double, trxId: String, callback: (Boolean) -> Unit) {
        // Only the transaction ID is trimmed and checked; method and amount pass through
        // unchanged.
        val cleanTrxId = trxId.trim()
        if (cleanTrxId.isBlank()) {
            showToast("Please enter Transaction ID")
            callback(false)
            return
        }

        _isLoading.value = true
        // Three outcomes: success, error, and transaction not found. Not found opens a dialog
        // naming the method and ID instead of a toast.
        repository.verifyAutoPayment(
            method = method,
            amount = amount,
            trxId = cleanTrxId,
            onSuccess = { checkedAmount ->
                _isLoading.value = false
                showToast("৳${checkedAmount.toInt()} Added Successfully!")
                callback(true)
            },
            onError = { err ->
                _isLoading.value = false
                showToast(err)
                callback(false)
            },
            onNotFound = {
                _isLoading.value = false
                _activeDialog.value = ActiveDialog.TransactionNotFound(method, cleanTrxId)
                callback(false)
            }
        )
    }

    /**
     * Derived list of matchKeys where this user is registered.
     */
    val userJoinedMatchKeys = combine(allParticipants, currentUser) { all, user ->
        val uid = user?.uid ?: return@combine emptyList<String>()
        // Keeps each match key whose participant list has an entry with joinedBy equal to the
        // user's uid. It reads uid from any non-null user, without getCurrentUserId's anonymous
        // and email checks, and gives an empty list when there is no user.
        all.filterValues { participants -> participants.any { it.joinedBy == uid } }.keys.toList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}
