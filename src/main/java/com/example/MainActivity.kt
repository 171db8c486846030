/*
 * Routes the whole app between Compose screens with a back stack kept by hand. The currentScreen
 * state picks which screen the `when` below draws. navigate pushes the screen being left, back
 * pops it, and root screens clear the stack; some moves assign currentScreen directly and push
 * nothing. LaunchedEffect blocks keyed on the screen, the user, the settings and the ban flag
 * rerun the redirect and sync helpers whenever those values change. Dialogs driven by the view
 * model are drawn over every screen.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.example.data.models.AppSettings
import com.example.ui.screens.AddMoneyScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.CategoryMatchesScreen
import com.example.ui.screens.DeveloperScreen
import com.example.ui.screens.EditProfileScreen
import com.example.ui.screens.ForgotPasswordScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.JoinMatchScreen
import com.example.ui.screens.LeaderboardScreen
import com.example.ui.screens.MatchDetailsScreen
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.OfflineScreen
import com.example.ui.screens.ResultDetailsScreen
import com.example.ui.screens.RulesScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.UpdateScreen
import com.example.ui.screens.WalletScreen
import com.example.ui.screens.WithdrawScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.ActiveDialog
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.MainViewModel
import com.example.util.NetworkMonitor
import com.google.firebase.auth.FirebaseUser

/**
 * Navigation state lives in fields of the activity rather than in the view model; Compose
 * recomposes whenever any of them changes.
 */
class MainActivity : ComponentActivity() {
    /**
     * The androidx viewModels delegate gives a view model scoped to this activity, created on
     * first access and kept across configuration changes.
     */
    val viewModel: MainViewModel by viewModels()

    /**
     * The screen shown now, starting at Splash. Reading .value inside setContent subscribes the
     * composition, so every assignment redraws the screen.
     */
    val currentScreen = mutableStateOf<AppScreen>(AppScreen.Splash)
    /**
     * Only passed to onlineStatusObserver, together with currentScreen; the activity itself does
     * not read it.
     */
    val previousScreen = mutableStateOf<AppScreen?>(null)
    /**
     * Set by navigate when it opens a CategoryMatches screen, and passed to bannedUserRedirect
     * along with the other navigation states.
     */
    val selectedCategoryId = mutableStateOf<String?>(null)
    /**
     * The tab that Home shows. The tab callback in home changes it. It is kept while other screens
     * are open, so Home reopens on the same tab.
     */
    val currentMainTab = mutableStateOf(MainTab.PLAY)

    // Screens to return to: onNavigate pushes, back pops.
    private val backStack = mutableStateListOf<AppScreen>()

    /**
     * Pushes the current screen before switching, so back returns to it. Example: on Home,
     * navigate(Wallet) and then navigate(AddMoney) leave the stack as [Home, Wallet], and back
     * then shows Wallet. Direct assignments to currentScreen skip this step.
     */
    private fun navigate(screen: AppScreen) {
        if (screen is AppScreen.CategoryMatches) selectedCategoryId.value = screen.categoryId
        backStack.add(currentScreen.value)
        currentScreen.value = screen
    }

    /**
     * Pops the top entry and shows it; with an empty stack nothing changes.
     */
    private fun back() {
        backStack.removeLastOrNull()?.let { currentScreen.value = it }
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for that URI.
     */
    private fun openLink(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                // collectAsState turns each StateFlow into Compose state, so the tree and the
                // keyed effects below react to new values.
                val appSettings = viewModel.appSettings.collectAsState()
                val firebaseUser = viewModel.currentUser.collectAsState()
                val banned = viewModel.isUserBannedOrDeleted.collectAsState()
                // Read once per recomposition; the effects keyed on screen restart whenever it
                // changes.
                val screen = currentScreen.value

                // Keyed on Unit, so it starts once when the content enters composition and runs
                // until the content leaves.
                LaunchedEffect(Unit) { toastEventObserver(this@MainActivity) }
                LaunchedEffect(Unit) {
                    onlineStatusObserver(NetworkMonitor(this@MainActivity), this@MainActivity, currentScreen, previousScreen)
                }
                // Restarts whenever the ban flag or the screen changes. The redirect is therefore
                // checked again after each navigation, not only when the flag flips.
                LaunchedEffect(banned.value, screen) {
                    bannedUserRedirect(banned, currentScreen, selectedCategoryId, currentMainTab)
                }
                // Checked again when settings arrive or change, and on each screen change.
                LaunchedEffect(appSettings.value, screen) { forceUpdateCheck(appSettings, currentScreen) }
                LaunchedEffect(firebaseUser.value, screen) { unauthenticatedRedirect(this@MainActivity, currentScreen) }
                LaunchedEffect(firebaseUser.value) { matchAlertSyncAction(this@MainActivity, firebaseUser) }
                // Keyed on the user only, so the ban check runs once per sign-in or user change,
                // not on navigation.
                LaunchedEffect(firebaseUser.value) {
                    // A signed-in user may have been barred or deleted since: show the notice and end the session.
                    firebaseUser.value?.let { user ->
                        viewModel.checkUserBanOrDeleted(user.uid) { barred ->
                            if (barred) { viewModel.showBannedNotice(); viewModel.signOut() }
                        }
                    }
                }
                // Splash and Auth get the dark status bar styling; every other screen gets the
                // light one.
                val dark = screen is AppScreen.Splash || screen is AppScreen.Auth
                // Keyed on the boolean, so the bar style is applied again only when moving between
                // those two groups.
                LaunchedEffect(dark) { statusBarAppearance(this@MainActivity, dark) }
                // Also keyed on settings, so a startup notice can still be offered when settings
                // arrive after Home is already showing.
                LaunchedEffect(screen, appSettings.value) {
                    // Home, Auth and Update are roots: nothing to go back to from them.
                    if (screen is AppScreen.Home || screen is AppScreen.Auth || screen is AppScreen.Update) backStack.clear()
                    // Runs only for a signed-in user on Home; whether the notice actually shows is
                    // up to the view model.
                    if (screen is AppScreen.Home && viewModel.getCurrentUserId() != null) viewModel.showStartupNoticeIfNeeded()
                }
                // Disabled when the stack is empty or the screen is Offline; the system then
                // applies its default back action to the activity.
                BackHandler(enabled = backStack.isNotEmpty() && screen !is AppScreen.Offline) { back() }

                // Home with a given tab. Its tab callback stores the tab and assigns Home
                // directly, so it never pushes. From Shop, MyMatches, Results or Profile, a tab
                // tap lands on Home with that tab.
                val home: @Composable (MainTab) -> Unit = { tab ->
                    HomeScreen(viewModel, tab, {
                        currentMainTab.value = it
                        currentScreen.value = AppScreen.Home
                    }, ::navigate)
                }
                when (screen) {
                    // Assigned rather than navigated, so leaving Splash pushes nothing. The target
                    // depends on whether a user id exists at the moment the splash ends.
                    AppScreen.Splash -> SplashScreen(appSettings.value) {
                        currentScreen.value = if (viewModel.getCurrentUserId() == null) AppScreen.Auth else AppScreen.Home
                    }
                    // A successful sign-in replaces Auth with Home without pushing. The
                    // forgot-password link pushes, so back returns to Auth.
                    AppScreen.Auth -> AuthScreen(viewModel, { currentScreen.value = AppScreen.Home }) {
                        navigate(AppScreen.ForgotPassword)
                    }
                    AppScreen.ForgotPassword -> ForgotPasswordScreen(viewModel, ::back)
                    AppScreen.Home -> home(currentMainTab.value)
                    // These four show Home with a fixed tab and leave currentMainTab as it is.
                    AppScreen.Shop -> home(MainTab.SHOP)
                    AppScreen.MyMatches -> home(MainTab.MATCHES)
                    AppScreen.Results -> home(MainTab.RESULT)
                    AppScreen.Profile -> home(MainTab.PROFILE)
                    is AppScreen.CategoryMatches -> CategoryMatchesScreen(viewModel, screen.categoryId, ::back, ::navigate)
                    is AppScreen.MatchDetails -> MatchDetailsScreen(viewModel, screen.match, ::back)
                    is AppScreen.ResultDetails -> ResultDetailsScreen(viewModel, screen.match, ::back)
                    is AppScreen.JoinMatch -> {
                        // Keyed on the screen value, so a JoinMatch with other arguments starts
                        // again at one slot. The count is forgotten once this branch leaves
                        // composition.
                        var slots by remember(screen) { mutableIntStateOf(1) }
                        // The entered names go to the view model. The screen is popped only when
                        // it reports success, so after a failure the user stays here.
                        JoinMatchScreen(
                            screen.matchKey, screen.matchType, screen.feePerPlayer, screen.matchTitle,
                            viewModel.matches.collectAsState().value, viewModel.categories.collectAsState().value,
                            slots, { slots = it }, ::back
                        ) { names -> viewModel.joinMatch(screen.matchKey, names) { ok -> if (ok) back() } }
                    }
                    AppScreen.Leaderboard -> {
                        // This remember has no key, so the filter keeps its choice while
                        // Leaderboard stays shown and starts at Weekly each time the screen is
                        // opened.
                        var filter by remember { mutableStateOf("Weekly") }
                        LeaderboardScreen(
                            viewModel.allUsers.collectAsState().value, viewModel.userData.collectAsState().value,
                            filter, { filter = it }, ::back
                        )
                    }
                    AppScreen.Rules -> RulesScreen(viewModel.categories.collectAsState().value, ::back)
                    AppScreen.Wallet -> WalletScreen(viewModel, ::back, ::navigate)
                    AppScreen.AddMoney -> AddMoneyScreen(viewModel, ::back)
                    AppScreen.Withdraw -> WithdrawScreen(viewModel, ::back)
                    AppScreen.History -> HistoryScreen(viewModel, ::back)
                    AppScreen.Notifications -> NotificationsScreen(viewModel, ::back)
                    AppScreen.Developer -> DeveloperScreen(::back)
                    AppScreen.EditProfile -> EditProfileScreen(viewModel, ::back)
                    // The callback reads appSettings when tapped, so the button opens the latest
                    // apk_link.
                    AppScreen.Update -> UpdateScreen(appSettings.value) { openLink(appSettings.value.apk_link) }
                    // OfflineScreen gets no callbacks and BackHandler is off, so only an
                    // assignment to currentScreen moves away from it.
                    AppScreen.Offline -> OfflineScreen()
                }
                // Drawn after the screen, on every screen, so any dialog appears above whatever is
                // shown.
                Dialogs(appSettings.value)
            }
        }
    }

    /**
     * Shows at most one dialog from activeDialog. The banned notice has its own flag and can
     * appear at the same time.
     */
    @Composable
    private fun Dialogs(settings: AppSettings) {
        // Shared close action; most of the dialogs below close through it.
        val dismiss = viewModel::dismissDialog
        when (val d = viewModel.activeDialog.collectAsState().value) {
            null -> Unit
            is ActiveDialog.RoomDetails -> InfoDialog(
                "Room Details", "Room ID: ${d.match.room_id}\nPassword: ${d.match.room_pass}", dismiss
            )
            is ActiveDialog.PrizeDetails -> InfoDialog(
                "Prize Details",
                d.match.prize_desc.ifBlank { "Total Prize: ৳${d.match.total_prize}\nPer Kill: ৳${d.match.per_kill}" },
                dismiss
            )
            is ActiveDialog.JoinWarning -> InfoDialog(
                "Join First", "Join this match first to get its room ID and password.", dismiss, "Continue", "Cancel"
            ) { dismiss(); d.onContinue() }
            is ActiveDialog.UidPurchase -> {
                // The text is kept per dialog value, so a new UidPurchase starts empty. Next
                // passes the trimmed UID to the view model and does not close the dialog here.
                var uid by remember(d) { mutableStateOf("") }
                AlertDialog(
                    onDismissRequest = dismiss,
                    title = { Text(d.pkg.name) },
                    text = { OutlinedTextField(uid, { uid = it }, label = { Text("Free Fire UID") }, singleLine = true) },
                    confirmButton = { TextButton({ viewModel.onUidEntered(d.pkg, uid.trim()) }) { Text("Next") } },
                    dismissButton = { TextButton(dismiss) { Text("Cancel") } }
                )
            }
            is ActiveDialog.ConfirmPurchase -> InfoDialog(
                "Confirm Purchase", "${d.pkg.name} for ৳${d.pkg.price.toInt()}\nUID: ${d.ffUid}", dismiss, "Buy", "Cancel"
            ) { viewModel.buyTopUpPackage(d.pkg, d.ffUid) }
            ActiveDialog.OrderPlaced -> InfoDialog("Success", "Your order placed successfully", dismiss)
            // Uses the settings passed in. Confirm closes the dialog first, then opens the button
            // link only when one is set.
            ActiveDialog.StartupNotice -> InfoDialog(settings.popup_title, settings.popup_text, dismiss, settings.popup_button_text) {
                dismiss()
                if (settings.popup_button_link.isNotBlank()) openLink(settings.popup_button_link)
            }
            is ActiveDialog.TransactionNotFound -> InfoDialog(
                "Transaction Not Found", "${d.method} transaction ID ${d.trxId} was not found.", dismiss
            )
        }
        // Independent of activeDialog; its close button clears only the banned flag in the view
        // model.
        if (viewModel.bannedNoticeVisible.collectAsState().value) {
            InfoDialog(
                stringResource(R.string.access_denied_title), stringResource(R.string.access_denied_message),
                viewModel::dismissBannedNotice
            )
        }
    }

    /**
     * A single-button message dialog by default: onConfirm falls back to onDismiss, so OK just
     * closes. Setting cancel adds a second button that calls onDismiss. Tapping outside the dialog
     * calls onDismiss.
     */
    @Composable
    private fun InfoDialog(
        title: String,
        text: String,
        onDismiss: () -> Unit,
        confirm: String = "OK",
        cancel: String? = null,
        onConfirm: () -> Unit = onDismiss,
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = { TextButton(onConfirm) { Text(confirm) } },
            dismissButton = cancel?.let { label -> @Composable { TextButton(onDismiss) { Text(label) } } }
        )
    }

    /**
     * Helpers that read or assign the value of a state holder passed in; they keep no state of
     * their own.
     */
    companion object {
        fun screenOf(state: State<AppScreen>) = state.value
        fun setScreen(state: MutableState<AppScreen>, screen: AppScreen) { state.value = screen }
        fun previousScreenOf(state: State<AppScreen?>) = state.value
        fun setPreviousScreen(state: MutableState<AppScreen?>, screen: AppScreen?) { state.value = screen }
        fun setSelectedCategoryId(state: MutableState<String?>, id: String?) { state.value = id }
        fun setCurrentMainTab(state: MutableState<MainTab>, tab: MainTab) { state.value = tab }
        fun isUserBannedOrDeletedOf(state: State<Boolean>) = state.value
        fun appSettingsOf(state: State<AppSettings>) = state.value
        fun firebaseUserOf(state: State<FirebaseUser?>) = state.value
    }
}
