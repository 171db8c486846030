/*
 * Builds the main tabbed shell and the match-list and play-tab content it hosts. HomeScreen draws
 * a bottom bar from MainTab.entries and swaps the body by currentTab. It holds no tab state
 * itself, so the caller owns currentTab and must pass back what onTabSelected reports. Each tab
 * reads MainViewModel flows through collectAsState, so the shown data follows the view model, and
 * collection lasts only while that tab is composed. MatchList serves the Matches and Result tabs
 * and CategoryMatchesScreen, which differ only in category and starting filter. It routes every
 * click either to a view-model call or to onNavigate.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.example.AppScreen
import com.example.ui.theme.BgColor
import com.example.ui.theme.DangerRed
import com.example.ui.theme.PrimaryIndigo
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.MainViewModel

/**
 * Stateless switchboard: the selection is read from currentTab and changes go out through
 * onTabSelected, so a tap moves the highlight only once the caller passes the new tab back in.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    onNavigate: (AppScreen) -> Unit
) {
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Bar order follows the declaration order of MainTab, and labels show the raw enum
                // name, such as SHOP. The icon when below is used as an expression, so each new
                // MainTab entry needs an icon case here as well as a body case further down.
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == currentTab,
                        onClick = { onTabSelected(tab) },
                        icon = {
                            Icon(
                                when (tab) {
                                    MainTab.SHOP -> Icons.Default.ShoppingCart
                                    MainTab.PLAY -> Icons.Default.SportsEsports
                                    MainTab.MATCHES -> Icons.AutoMirrored.Filled.List
                                    MainTab.RESULT -> Icons.Default.EmojiEvents
                                    MainTab.PROFILE -> Icons.Default.Person
                                },
                                contentDescription = null
                            )
                        },
                        label = { Text(tab.name, fontSize = 10.sp) }
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Each branch is its own composition group, so leaving a tab drops its remembered
            // state, such as a chosen filter, and stops its flow collection.
            when (currentTab) {
                MainTab.SHOP -> {
                    val userData by viewModel.userData.collectAsState()
                    val topUpPackages by viewModel.topUpPackages.collectAsState()
                    val transactions by viewModel.transactions.collectAsState()
                    // A null userData gives a winning balance of 0.0 instead of waiting. Buying
                    // opens the view model's UID purchase modal rather than navigating.
                    ShopScreen(
                        winningBalance = userData?.winning ?: 0.0,
                        topUpPackages = topUpPackages,
                        transactions = transactions,
                        onBuyPackage = viewModel::openUidPurchaseModal
                    )
                }
                MainTab.PLAY -> PlayTab(viewModel, onNavigate)
                // Any filter but "Finished" with no category lists the joined active matches
                MainTab.MATCHES -> MatchList(viewModel, null, "Joined", { onTabSelected(MainTab.PLAY) }, onNavigate)
                // Back from the results list, as from the joined list, switches to the Play tab,
                // so it never leaves the tab shell.
                MainTab.RESULT -> MatchList(viewModel, null, "Finished", { onTabSelected(MainTab.PLAY) }, onNavigate)
                MainTab.PROFILE -> ProfileScreen(viewModel, onNavigate)
            }
        }
    }
}

/**
 * Standalone list for one category, opened from the Play tab's category cards with that category's
 * id. It starts on the Upcoming filter and leaves back handling to the caller.
 */
@Composable
fun CategoryMatchesScreen(
    viewModel: MainViewModel,
    categoryId: String?,
    onBackClick: () -> Unit,
    onNavigate: (AppScreen) -> Unit
) {
    MatchList(viewModel, categoryId, "Upcoming", onBackClick, onNavigate)
}

/**
 * Links MainViewModel to MatchesScreen. It collects categories, matches and the user's joined
 * keys, keeps only the selected filter locally, and turns MatchesScreen's callbacks into
 * navigation or view-model calls.
 */
@Composable
private fun MatchList(
    viewModel: MainViewModel,
    categoryId: String?,
    initialFilter: String,
    onBackClick: () -> Unit,
    onNavigate: (AppScreen) -> Unit
) {
    val categories by viewModel.categories.collectAsState()
    val matches by viewModel.matches.collectAsState()
    val joinedKeys by viewModel.userJoinedMatchKeys.collectAsState()
    // Keyed on initialFilter, so a different starting filter resets the selection. While the same
    // caller stays composed, a filter the user picks survives recomposition.
    var filter by remember(initialFilter) { mutableStateOf(initialFilter) }
    MatchesScreen(
        categoryId = categoryId,
        categories = categories,
        matches = matches,
        userJoinedMatchKeys = joinedKeys,
        currentFilter = filter,
        onFilterSelected = { filter = it },
        onBackClick = onBackClick,
        onMatchClick = { onNavigate(AppScreen.MatchDetails(it)) },
        onJoinClick = { match ->
            viewModel.onJoinMatchClick(match) {
                // Navigation to the join form runs only inside the callback handed to
                // onJoinMatchClick, so the view model decides whether the form opens. The form
                // gets the match key, type, entry fee and title, not the whole match.
                onNavigate(AppScreen.JoinMatch(match.dbKey, match.type, match.entry, match.title))
            }
        },
        onRoomClick = viewModel::openRoomDetailsModal,
        onPrizeClick = viewModel::openPrizeDetailsModal,
        onResultClick = { onNavigate(AppScreen.ResultDetails(it)) }
    )
}

/**
 * Play tab home page, all in one vertically scrolling column: header, optional notice strip,
 * horizontal banner row and a two-column category grid.
 */
@Composable
private fun PlayTab(viewModel: MainViewModel, onNavigate: (AppScreen) -> Unit) {
    val appSettings by viewModel.appSettings.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val userData by viewModel.userData.collectAsState()
    val unread by viewModel.unreadNotificationCount.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(BgColor).verticalScroll(rememberScrollState())) {
        // Header: app name, balance and notification bell
        Row(
            modifier = Modifier.fillMaxWidth().background(PrimaryIndigo).padding(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(appSettings.app_name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Adds deposit and winning, each 0.0 while userData is null, then truncates toward
            // zero: 120.75 plus 30.5 shows as ৳151.
            val balance = (userData?.deposit ?: 0.0) + (userData?.winning ?: 0.0)
            Text(
                "৳${balance.toInt()}",
                modifier = Modifier.clip(RoundedCornerShape(15.dp)).background(Color.White).padding(horizontal = 12.dp, vertical = 4.dp),
                color = PrimaryIndigo,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The badge appears only for a positive unread count and shows the raw number. A tap
            // anywhere on the bell box opens the notifications screen.
            BadgedBox(
                badge = { if (unread > 0) Badge(containerColor = DangerRed) { Text("$unread", color = Color.White) } },
                modifier = Modifier.clickable { onNavigate(AppScreen.Notifications) }
            ) {
                Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = Color.White)
            }
        }

        // A blank notice, including one made only of spaces, hides the strip entirely.
        if (appSettings.notice.isNotBlank()) {
            Text(
                appSettings.notice,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF8E1)).padding(horizontal = 15.dp, vertical = 8.dp),
                color = Color(0xFF5D4037),
                fontSize = 13.sp
            )
        }

        // Banners appear in the order of appSettings.banners, each cropped into a 300 by 140 dp
        // rounded frame.
        LazyRow(
            modifier = Modifier.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 15.dp)
        ) {
            items(appSettings.banners) { banner ->
                SubcomposeAsyncImage(
                    model = banner.img,
                    contentDescription = banner.title,
                    loading = loadingLambda,
                    modifier = Modifier.width(300.dp).height(140.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Text(
            "Categories",
            modifier = Modifier.padding(15.dp),
            color = Color(0xFF222222),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        // Categories are laid out two per row, so five categories give rows of 2, 2 and 1.
        categories.chunked(2).forEach { rowCategories ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each card has weight 1f, so two cards split the row evenly around the 10 dp gap.
                // A tap opens that category's match list by id.
                rowCategories.forEach { category ->
                    Card(
                        onClick = { onNavigate(AppScreen.CategoryMatches(category.id)) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        SubcomposeAsyncImage(
                            model = category.img,
                            contentDescription = category.name,
                            loading = loadingLambda,
                            modifier = Modifier.fillMaxWidth().height(100.dp),
                            contentScale = ContentScale.Crop
                        )
                        Text(
                            category.name,
                            modifier = Modifier.padding(10.dp),
                            color = Color(0xFF333333),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // Without this weighted spacer, a lone last card would stretch across the whole
                // row. With it, the card stays half width like the cards above.
                if (rowCategories.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}
