/*
 * Shows rule text for a list of categories, one category at a time, under a header with a back
 * arrow. The caller passes the categories and a back callback, and the screen keeps only the index
 * of the chosen category as state. The filtered list drives both the row of selectable chips and
 * the text below them. Tapping a chip changes the index, which recomposes the text area with that
 * category's rules. The rules are split into lines, and each line gets a marker, colour and weight
 * from its leading characters or content.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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

/**
 * Stateless apart from the remembered index, so the caller owns the category data and what happens
 * on back navigation.
 */
@Composable
fun RulesScreen(
    categories: List<Category>,
    onBackClick: () -> Unit
) {
    // A category is kept if either its name or its id has text, because the chip label falls back
    // to the id when the name is blank.
    val rulesCategories = categories.filter { it.name.isNotBlank() || it.id.isNotBlank() }
    // The selection is kept by position, so categories that share an id are still told apart.
    // Keying remember on the filtered list resets the selection to the first category whenever the
    // list changes.
    var activeCategoryIndex by remember(rulesCategories) {
        mutableStateOf(0)
    }

    // This is null only when the list is empty.
    val activeCategory = rulesCategories.getOrNull(activeCategoryIndex)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8F5FF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF8F5FF))
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the 24dp icon is clickable, not the whole header row, so taps elsewhere in the
            // header do nothing.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(24.dp)
                    .clickable { onBackClick() },
                tint = Color(0xFF222222)
            )
            // Aligned to the centre of the Box independently of the icon, so the title stays
            // centred on the screen rather than in the space after the arrow.
            Text(
                text = "All Rules",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1A1A1A),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // With no usable categories, neither chips nor rules are drawn, and the centred message
        // fills the rest of the screen.
        if (rulesCategories.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No category rules available",
                    color = Color(0xFF999999),
                    fontSize = 14.sp
                )
            }
        } else {
            // Category tab chips
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each chip's index is compared with the remembered index, which keeps the
                // highlight and the shown rules in step.
                rulesCategories.forEachIndexed { index, cat ->
                    val isActive = index == activeCategoryIndex
                    // The name is used, or the id when the name is blank, and " RULES" is appended
                    // unless the text already contains the word; for example, "Solo" becomes "Solo
                    // RULES" while "Team Rules" stays as it is.
                    val chipLabel = (cat.name.ifBlank { cat.id }).let { n ->
                        if (n.contains("Rules", ignoreCase = true) || n.contains("RULES")) n else "$n RULES"
                    }
                    // Clip comes before background so the fill is rounded, and padding comes after
                    // clickable so the padded area also responds to taps.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (isActive) Color(0xFFFFC107) else Color(0xFFE8EAF0))
                            .clickable { activeCategoryIndex = index }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = chipLabel,
                            color = if (isActive) Color(0xFF1A1A1A) else Color(0xFF5C6370),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }

            // Rules content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A missing category or a missing rules value becomes an empty string, so all
                // three cases fall through to the placeholder text.
                val rulesText = activeCategory?.rules?.trim().orEmpty()
                if (rulesText.isBlank()) {
                    Text(
                        text = "No rules defined for this category yet.",
                        color = Color(0xFF999999),
                        fontSize = 14.sp
                    )
                } else {
                    // Split into paragraphs / bullet lines and render each with proper spacing
                    val lines = rulesText
                        .replace("\r\n", "\n")
                        .split(Regex("\n{2,}"))
                        .flatMap { paragraph ->
                            if (paragraph.contains("\n") && paragraph.length > 200) {
                                // Long paragraphs are broken at single newlines so each line gets
                                // its own marker; for example, a 250-character paragraph with
                                // three lines becomes three items.
                                paragraph.split("\n")
                            } else {
                                // Paragraphs of 200 characters or fewer stay whole, including any
                                // inner newlines, and render as one item with a single marker.
                                listOf(paragraph)
                            }
                        }
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }

                    // Each item is rendered in its own Row with 12dp below it, which spaces both
                    // paragraphs and split lines.
                    lines.forEach { line ->
                        val isWarning = line.startsWith("\u26A0") || line.startsWith("\u26A0\uFE0F") || line.contains("\u09A8\u09BF\u09DF\u09AE") || line.startsWith("\"")
                        // The "BAN" check is case-sensitive, so "BANNED" matches but "Ban" does
                        // not.
                        val isBan = line.startsWith("🚫") || line.contains("BAN") || line.startsWith("\u274C") || line.startsWith("\u2205")
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Lines that already carry a marker icon get no extra prefix
                            val marker = when {
                                // This case is checked first, so a line that starts with one of
                                // these icons gets an empty marker even when it is also a warning
                                // or a ban.
                                line.startsWith("\u26A0") || line.startsWith("\u26A0\uFE0F") || line.startsWith("🚫") || line.startsWith("\u274C") -> ""
                                // A warning is tested before a ban, so a line that is both gets
                                // the warning marker.
                                isWarning -> "\u26A0\uFE0F "
                                isBan -> "🚫 "
                                else -> "\u2022 "
                            }
                            // The longer warning prefix with its variation selector is removed
                            // before the bare sign, so the selector is not left behind at the
                            // start of the line.
                            val displayText = marker + line
                                .removePrefix("\u26A0\uFE0F")
                                .removePrefix("\u26A0")
                                .removePrefix("🚫")
                                .removePrefix("\u274C")
                                .trimStart()
                            Text(
                                text = displayText,
                                color = when {
                                    // Ban is checked before warning here, so a line that matches
                                    // both is red even though its marker and bold weight come from
                                    // the warning case.
                                    isBan -> Color(0xFFC62828)
                                    isWarning -> Color(0xFFE65100)
                                    else -> Color(0xFF333333)
                                },
                                fontSize = 14.sp,
                                fontWeight = if (isWarning) FontWeight.SemiBold else FontWeight.Normal,
                                lineHeight = 22.sp
                            )
                        }
                    }
                }
                // The spacer sits inside the scrolling column, so the last rule line can be
                // scrolled clear of the bottom edge.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}
