/*
 * Renders a list of matches whose contents depend on the inputs: a non-blank categoryId shows
 * every match loosely tied to that category, the filter value "Finished" shows completed matches
 * with a row of category chips, and otherwise only matches whose dbKey is in userJoinedMatchKeys
 * are shown. All filtering and sorting happens in one memoized block that re-runs when any input
 * or the chosen chip changes, and both the header and the body read its result. Category matching
 * throughout compares normalised strings and substrings rather than exact ids. The only local
 * state is the chosen result chip; every card action hands its MatchItem to a caller callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.Category
import com.example.data.models.MatchItem
import com.example.data.models.getEffectiveTimestamp
import com.example.ui.theme.BgColor
import com.example.ui.theme.PrimaryIndigo
import java.util.Locale

/**
 * Holds no match data of its own: the caller owns matches, joined keys and currentFilter, and gets
 * user intent back through onFilterSelected, onBackClick and the per-match callbacks.
 */
@Composable
fun MatchesScreen(
    categoryId: String?,
    categories: List<Category>,
    matches: List<MatchItem>,
    userJoinedMatchKeys: List<String>,
    currentFilter: String,
    onFilterSelected: (String) -> Unit,
    onBackClick: () -> Unit,
    onMatchClick: (MatchItem) -> Unit,
    onJoinClick: (MatchItem) -> Unit,
    onRoomClick: (MatchItem) -> Unit,
    onPrizeClick: (MatchItem) -> Unit,
    onResultClick: (MatchItem) -> Unit
) {
    // Loading flag, reset whenever the category or filter changes
    val isLoading by remember(categoryId, currentFilter) { mutableStateOf(false) }

    // Category chosen in the results filter (null means all)
    var selectedResultCategoryId by remember { mutableStateOf<String?>(null) }

    // Resolve Category Name
    val selectedCategory = remember(categoryId, categories) {
        // A null or blank categoryId skips the lookup and yields null, so the header title falls
        // back to "Matches" and list cards fall back to "General".
        if (!categoryId.isNullOrBlank()) {
            // Normalisation lowercases and strips underscores, hyphens and spaces, so for example
            // "Solo_Match-Pro" and "solo match pro" both become "solomatchpro" and compare equal.
            val target = categoryId.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
            categories.find { cat ->
                val idNorm = cat.id.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                val nameNorm = cat.name.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                // The plain ignoreCase checks are kept alongside the normalised ones, and find
                // returns the first category in list order that passes any test, so duplicate
                // names resolve to the earliest entry.
                idNorm == target || nameNorm == target || cat.id.equals(categoryId, true) || cat.name.equals(categoryId, true)
            }
        } else null
    }

    // Filter matches based on category selection and filter parameter
    val displayedMatches = remember(selectedResultCategoryId, categoryId, matches, currentFilter, userJoinedMatchKeys, categories) {
        // With a category set, the joined-keys filter is not applied: every match that passes the
        // loose category test is kept, and the finished/active split below still runs on them.
        val categoryFilteredMatches = if (!categoryId.isNullOrBlank()) {
            // Filter by category if specified
            val targetNorm = categoryId.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
            // These read selectedCategory, which is keyed on categoryId and categories; both are
            // also keys of this block, so the two stay in step. An unresolved category gives empty
            // strings here.
            val categoryName = selectedCategory?.name?.lowercase(Locale.ROOT)?.replace("_", "")?.replace("-", "")?.replace(" ", "") ?: ""
            val resolvedId = selectedCategory?.id?.lowercase(Locale.ROOT)?.replace("_", "")?.replace("-", "")?.replace(" ", "") ?: ""
            
            // A match passes if any of the three needles is a substring of its normalised
            // categoryId, type or title. Each needle is guarded by isNotBlank because contains("")
            // is true for every string and would let all matches through. Example: needle "solo"
            // matches a title "Solo Squad Night" (normalised "solosquadnight").
            matches.filter { match ->
                val matchCatNorm = match.categoryId.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                val matchTypeNorm = match.type.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                val matchTitleNorm = match.title.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                
                (targetNorm.isNotBlank() && (matchCatNorm.contains(targetNorm) || matchTypeNorm.contains(targetNorm) || matchTitleNorm.contains(targetNorm))) ||
                (resolvedId.isNotBlank() && (matchCatNorm.contains(resolvedId) || matchTypeNorm.contains(resolvedId) || matchTitleNorm.contains(resolvedId))) ||
                (categoryName.isNotBlank() && (matchCatNorm.contains(categoryName) || matchTypeNorm.contains(categoryName) || matchTitleNorm.contains(categoryName)))
            }
        } else {
            // No category filter
            if (currentFilter == "Finished") {
                // In results mode without a category the joined filter is skipped, so finished
                // matches the user never joined are listed too.
                matches // Finished ones are picked below
            } else {
                // Show only matches user has joined
                matches.filter { userJoinedMatchKeys.contains(it.dbKey) }
            }
        }

        // Apply filter as part of memoized computation
        if (currentFilter == "Finished") {
            // Status is trimmed and lowercased, then counts as finished if it equals one of five
            // words or contains "finish"; " Finished " and "unfinished" both pass.
            var finishedMatches = categoryFilteredMatches.filter {
                val statusStr = it.status.trim().lowercase(Locale.ROOT)
                statusStr == "finished" || statusStr == "completed" || statusStr == "result" || statusStr == "ended" || statusStr == "done" || statusStr.contains("finish")
            }

            // The chip filter runs only when a chip other than "All" is chosen; null means every
            // finished match is kept.
            if (!selectedResultCategoryId.isNullOrBlank()) {
                val targetNorm = selectedResultCategoryId?.lowercase(Locale.ROOT)?.replace("_", "")?.replace("-", "")?.replace(" ", "") ?: ""
                val categoryName = categories
                    .firstOrNull { cat -> cat.id.equals(selectedResultCategoryId, true) || cat.name.equals(selectedResultCategoryId, true) }
                    ?.name
                    ?.lowercase(Locale.ROOT)
                    ?.replace("_", "")
                    ?.replace("-", "")
                    ?.replace(" ", "")
                    ?: ""
                // If no category matches the chip value, resolvedId falls back to the normalised
                // chip value itself. categoryName falls back to an empty string, which the filter
                // below skips.
                val resolvedId = categories
                    .firstOrNull { cat -> cat.id.equals(selectedResultCategoryId, true) || cat.name.equals(selectedResultCategoryId, true) }
                    ?.id
                    ?.lowercase(Locale.ROOT)
                    ?.replace("_", "")
                    ?.replace("-", "")
                    ?.replace(" ", "")
                    ?: targetNorm

                // As in the category filter above, the name is guarded by isNotBlank, so a blank
                // name does not match every match.
                finishedMatches = finishedMatches.filter { match ->
                    val matchCatNorm = match.categoryId.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                    val matchTypeNorm = match.type.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                    val matchTitleNorm = match.title.lowercase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "")
                    // Unlike the category filter above, resolvedId is tested only against
                    // categoryId, while targetNorm is tested against categoryId, type and title.
                    matchCatNorm.contains(targetNorm) || matchCatNorm.contains(resolvedId) ||
                        matchTypeNorm.contains(targetNorm) || matchTitleNorm.contains(targetNorm) ||
                        (categoryName.isNotBlank() && (matchCatNorm.contains(categoryName) || matchTypeNorm.contains(categoryName) || matchTitleNorm.contains(categoryName)))
                }
            }

            // Newest first by getEffectiveTimestamp; matches with equal timestamps are ordered by
            // dbKey, highest first, so their order does not depend on input order.
            finishedMatches.sortedWith(compareByDescending<MatchItem> { it.getEffectiveTimestamp() }.thenByDescending { it.dbKey })
        } else {
            // This test is the exact negation of the finished test, so every match lands in
            // exactly one of the two modes. The later sortedByDescending is stable, which is what
            // keeps the joined-first partition order among equal timestamps.
            categoryFilteredMatches.filter {
                val statusStr = it.status.trim().lowercase(Locale.ROOT)
                statusStr != "finished" && statusStr != "completed" && statusStr != "result" && statusStr != "ended" && statusStr != "done" && !statusStr.contains("finish")
            }.let { filteredMatches ->
                // Joined matches come first when timestamps are equal
                val (joinedInList, notJoinedInList) = filteredMatches.partition { userJoinedMatchKeys.contains(it.dbKey) }
                (joinedInList + notJoinedInList).sortedByDescending { it.getEffectiveTimestamp() }
            }
        }
    }

    // A white header surface sits above a body that shows a spinner, an empty-state message or the
    // match list.
    Column(modifier = Modifier.fillMaxSize().background(BgColor)) {

        // --- COMPACT HEADER ---
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 3.dp
        ) {
            Column {
                // categoryId is checked before currentFilter, so a category screen with the
                // "Finished" filter shows the back row without result chips while the list still
                // shows finished matches.
                if (!categoryId.isNullOrBlank()) {
                // The whole row is clickable, so tapping the title also triggers onBackClick, not
                // just the arrow.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onBackClick() }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.Black
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Shows the resolved category's name; an id that matched no category gives
                    // "Matches".
                    Text(
                        text = selectedCategory?.name ?: "Matches",
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                } else if (currentFilter == "Finished") {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Result",
                                color = Color.Black,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Builds the chip list from categories that have at least one finished
                        // match. Keys here are only trimmed and lowercased, not stripped of
                        // separators as elsewhere, and blank categoryIds are dropped by
                        // mapNotNull.
                        val resultCategories = remember(matches, categories) {
                            val completedCategoryKeys = matches
                                .filter {
                                    val statusStr = it.status.trim().lowercase(Locale.ROOT)
                                    statusStr == "finished" || statusStr == "completed" || statusStr == "result" || statusStr == "ended" || statusStr == "done" || statusStr.contains("finish")
                                }
                                .mapNotNull { match ->
                                    match.categoryId.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }
                                }
                                .toSet()

                            categories.filter { category ->
                                val categoryKey = category.id.trim().lowercase(Locale.ROOT)
                                val categoryName = category.name.trim().lowercase(Locale.ROOT)
                                // Containment runs both ways, so key "solo_match" selects a
                                // category with id "solo", and key "solo" selects a category with
                                // id "solo_match".
                                completedCategoryKeys.any { key ->
                                    key == categoryKey || key == categoryName || key.contains(categoryKey) || (categoryName.isNotBlank() && key.contains(categoryName)) ||
                                        categoryKey.contains(key) || categoryName.contains(key)
                                }
                            }.ifEmpty { categories }
                        }
                        if (resultCategories.isNotEmpty()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState())
                                    .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The "All" chip clears the selection to null and is highlighted
                                // exactly when nothing is chosen.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(if (selectedResultCategoryId == null) Color(0xFFFFC107) else Color(0xFFE8EAF0))
                                        .clickable { selectedResultCategoryId = null }
                                        .padding(horizontal = 14.dp, vertical = 9.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    Text(
                                        text = "All",
                                        color = if (selectedResultCategoryId == null) Color(0xFF1A1A1A) else Color(0xFF5C6370),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // A chip is highlighted if the stored value equals its id or its
                                // name ignoring case, the same id-or-name test the chip filter
                                // uses to resolve the value.
                                resultCategories.forEach { category ->
                                    val isSelected = selectedResultCategoryId != null && (
                                        selectedResultCategoryId.equals(category.id, true) ||
                                            selectedResultCategoryId.equals(category.name, true)
                                        )
                                    // Tapping stores category.id; the results filter then resolves
                                    // it back to the category through its id-or-name lookup.
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(18.dp))
                                            .background(if (isSelected) Color(0xFFFFC107) else Color(0xFFE8EAF0))
                                            .clickable { selectedResultCategoryId = category.id }
                                            .padding(horizontal = 14.dp, vertical = 9.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // Falls back to the id when the name is blank so the chip
                                        // is never empty; maxLines keeps chips one line high in
                                        // the scrolling row.
                                        Text(
                                            text = category.name.ifBlank { category.id },
                                            color = if (isSelected) Color(0xFF1A1A1A) else Color(0xFF5C6370),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "My Joined Matches 🎮",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // --- LOADING, EMPTY STATE OR LIST ---
        if (isLoading) {
            // Fills the body with a centred spinner and message while isLoading is true, replacing
            // both the empty state and the list.
            Box(
                modifier = Modifier.fillMaxSize().padding(30.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = PrimaryIndigo,
                        strokeWidth = 4.dp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "ম্যাচ লোড হচ্ছে...",
                        color = Color(0xFF475569),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        } else if (displayedMatches.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(30.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Here "Finished" is checked before categoryId, the reverse of the header, so
                    // a category screen with the Finished filter reports no completed results; the
                    // third message covers joined-matches mode.
                    Text(
                        text = if (currentFilter == "Finished") "No completed match results found"
                            else if (!categoryId.isNullOrBlank()) "No active matches available in this category"
                            else "আপনি এখনো কোনো ম্যাচে জয়েন করেননি",
                        color = Color(0xFF64748B),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 90.dp)
            ) {
                // Each card's label comes from the first category whose id or name equals the
                // match's categoryId ignoring case, or whose id, or non-blank name, is contained
                // in it. Example: categoryId "solo_weekly" picks a category with id "solo". With
                // no hit it uses the screen's category, then "General".
                itemsIndexed(displayedMatches) { _, match: MatchItem ->
                    val catName = categories.find { cat ->
                        cat.id.equals(match.categoryId, true) ||
                        cat.name.equals(match.categoryId, true) ||
                        match.categoryId.lowercase(Locale.ROOT).contains(cat.id.lowercase(Locale.ROOT)) ||
                        (cat.name.isNotBlank() && match.categoryId.lowercase(Locale.ROOT).contains(cat.name.lowercase(Locale.ROOT)))
                    }?.name ?: selectedCategory?.name ?: "General"

                    // isJoined comes from userJoinedMatchKeys, and each lambda captures this item
                    // so the callbacks receive the tapped match.
                    UpcomingMatchCard(
                        match = match,
                        categoryName = catName,
                        title = match.title,
                        isJoined = userJoinedMatchKeys.contains(match.dbKey),
                        onCardClick = { onMatchClick(match) },
                        onJoinClick = { onJoinClick(match) },
                        onRoomClick = { onRoomClick(match) },
                        onPrizeClick = { onPrizeClick(match) },
                        onResultClick = { onResultClick(match) }
                    )
                }
            }
        }
    }
}

/**
 * Draws a tab whose label is uppercased and coloured PrimaryIndigo with extra-bold weight when
 * selected, above a 3dp bar filled PrimaryIndigo when selected and transparent otherwise, so the
 * tab keeps the same height either way. The caller's modifier is applied before clickable, so
 * sizing passed in sets the touch area.
 */
@Composable
private fun FilterTabItem(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text.uppercase(),
            modifier = Modifier.padding(vertical = 12.dp),
            color = if (isSelected) PrimaryIndigo else Color(0xFF64748B),
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Bold
        )
        // fillMaxWidth makes the bar span the tab's full width, which the caller's modifier
        // decides.
        Box(
            modifier = Modifier.fillMaxWidth().height(3.dp)
                .background(if (isSelected) PrimaryIndigo else Color.Transparent)
        )
    }
}
