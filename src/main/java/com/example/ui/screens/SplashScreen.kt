/*
 * Shows a full-screen splash with a spinning ring around a logo, title text, and a progress bar
 * with staged status messages. One LaunchedEffect drives both progress and statusText from
 * wall-clock time over 3000 ms, then calls onFinished. Two infinite animations (rotation and
 * glowAlpha) come from one shared transition, run independently of that timer and only affect
 * drawing. The root Box stacks two background circles, a centered logo column and a bottom status
 * column, in that drawing order.
 */
package com.example.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.R
import com.example.data.models.AppSettings
import kotlinx.coroutines.delay

/**
 * onFinished is called from the effect's coroutine only after the bar has filled; if SplashScreen
 * leaves composition earlier, LaunchedEffect cancels that coroutine and onFinished is never
 * called.
 */
@Composable
fun SplashScreen(
    appSettings: AppSettings,
    onFinished: () -> Unit
) {
    // Fraction from 0 to 1 read by fillMaxWidth on the inner bar; remember keeps it across
    // recompositions but not across activity recreation, where it and the timer start over.
    var progress by remember { mutableFloatStateOf(0f) }
    // Starts with the first stage's text so the opening frame matches what the loop picks at
    // progress 0.
    var statusText by remember { mutableStateOf("CONNECTING TO SERVER...") }

    val infiniteTransition = rememberInfiniteTransition(label = "neonAnimation")

    // Linear easing in the default restart mode makes the jump from 360 back to 0 invisible, since
    // both are the same angle, giving a constant spin of one turn per 1.8 s.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1800,
                easing = LinearEasing
            )
        ),
        label = "ringRotation"
    )

    // Reverse mode runs 0.45 up to 1 and back down, so one full pulse takes 1800 ms and the inner
    // ring never fully fades.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 900,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAnimation"
    )

    // Advance the progress bar over totalDuration, then hand off to onFinished
    LaunchedEffect(Unit) {
        // Progress comes from elapsed time rather than a frame count, so late ticks don't slow the
        // bar; for example 1500 ms elapsed gives 0.5.
        val totalDuration = 3000L
        val startTime = System.currentTimeMillis()

        while (true) {
            val elapsed = System.currentTimeMillis() - startTime
            // The clamp keeps a tick that lands past the end, such as 3010 ms giving 1.003, at
            // exactly 1, so fillMaxWidth never gets a fraction above 1.
            val currentProgress = (elapsed.toFloat() / totalDuration).coerceIn(0f, 1f)

            progress = currentProgress

            // Branches are tested in order, so 0.5 fails the first test and passes the second,
            // giving LOADING GAME DATA; the final message appears from 0.92, about 2760 ms.
            statusText = when {
                currentProgress < 0.35f -> "CONNECTING TO SERVER..."
                currentProgress < 0.70f -> "LOADING GAME DATA..."
                currentProgress < 0.92f -> "PREPARING GAME CLUB ZONE..."
                else -> "WELCOME TO GAME CLUB ZONE..."
            }

            // The loop only exits once the clamped value reaches 1, meaning at least 3000 ms have
            // passed.
            if (currentProgress >= 1f) {
                progress = 1f
                // The short suspension gives recomposition a chance to draw the full bar and final
                // message before the hand-off.
                delay(100L)
                break
            }

            // About one frame at 60 Hz; delay suspends instead of blocking, so the main thread
            // stays free for composition and the ring animations.
            delay(16L)
        }

        // Reached once, after the loop breaks; if the effect is cancelled, the suspended delay
        // throws and this line is skipped.
        onFinished()
    }

    // Children of this Box are drawn in declaration order, so the two circles sit behind the text
    // and logo; every child sets its own align.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF030713),
                        Color(0xFF071126),
                        Color(0xFF02050D)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The offset comes after align, so the 280 dp circle is pushed 120 dp above the top edge
        // and only about 160 dp of it stays on screen.
        Box(
            modifier = Modifier
                .size(280.dp)
                .align(Alignment.TopCenter)
                .offset(y = (-120).dp)
                .clip(CircleShape)
                .background(Color(0xFF0066FF).copy(alpha = 0.10f))
        )

        // The same trick at the bottom: 150 of the circle's 320 dp are pushed below the screen
        // edge.
        Box(
            modifier = Modifier
                .size(320.dp)
                .align(Alignment.BottomCenter)
                .offset(y = 150.dp)
                .clip(CircleShape)
                .background(Color(0xFF7B00FF).copy(alpha = 0.10f))
        )

        // The offset raises the content 25 dp above true center without moving the other children.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .offset(y = (-25).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Holds three centered circles of 198, 181 and 166 dp; each later, smaller one is
            // drawn over the one before.
            Box(
                modifier = Modifier.size(205.dp),
                contentAlignment = Alignment.Center
            ) {
                // Because rotate comes before border, the sweep gradient itself spins while the
                // circular outline stays still; the first and last stops match so the gradient
                // shows no seam.
                Box(
                    modifier = Modifier
                        .size(198.dp)
                        .rotate(rotation)
                        .border(
                            width = 4.dp,
                            brush = Brush.sweepGradient(
                                colors = listOf(
                                    Color(0xFF0066FF),
                                    Color(0xFF00D9FF),
                                    Color(0xFF7B00FF),
                                    Color(0xFFFF00E5),
                                    Color(0xFF0066FF)
                                )
                            ),
                            shape = CircleShape
                        )
                )

                // Reads glowAlpha, so this border's alpha changes every animation frame while its
                // size and color stay fixed.
                Box(
                    modifier = Modifier
                        .size(181.dp)
                        .border(
                            width = 2.dp,
                            color = Color(0xFF158BFF).copy(alpha = glowAlpha),
                            shape = CircleShape
                        )
                )

                // Padding after border insets the logo 7 dp inside the 2 dp outline, so the image
                // never covers the border.
                Box(
                    modifier = Modifier
                        .size(166.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF080D1B))
                        .border(
                            width = 2.dp,
                            color = Color(0xFF253A61),
                            shape = CircleShape
                        )
                        .padding(7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank or whitespace-only app_logo loads the bundled drawable directly;
                    // error covers a URL that fails to load, and fallback covers null data.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(if (appSettings.app_logo.isBlank()) R.drawable.app_logo_new else appSettings.app_logo)
                            .error(R.drawable.app_logo_new)
                            .fallback(R.drawable.app_logo_new)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Game Club Zone Logo",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                    )
                }
            }

            Spacer(modifier = Modifier.height(27.dp))

            Text(
                text = "GAME CLUB ZONE",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 29.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.2.sp,
                textAlign = TextAlign.Center
            )

            // Fixed 175 dp underline beneath the title, rounded to match its 3 dp height.
            Box(
                modifier = Modifier
                    .padding(top = 9.dp)
                    .width(175.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF0066FF),
                                Color(0xFF00D9FF),
                                Color(0xFF8A2BE2)
                            )
                        )
                    )
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "YOUR GAMING PARTNER",
                color = Color(0xFFB9C6DB),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 3.sp,
                textAlign = TextAlign.Center
            )
        }

        // The fixed 285 dp width makes the bar's length the same on every screen, while padding
        // keeps it 55 dp above the bottom edge.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 55.dp)
                .width(285.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // statusText is reassigned on every tick, but mutableStateOf's default structural
            // equality means an unchanged string causes no recomposition.
            Text(
                text = statusText,
                modifier = Modifier.padding(bottom = 12.dp),
                color = Color(0xFFB8C4D9),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(9.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF202A3E))
                    .border(
                        width = 1.dp,
                        color = Color(0xFF33425D),
                        shape = RoundedCornerShape(20.dp)
                    )
            ) {
                // fillMaxWidth takes a fraction of the 285 dp track, so progress 0.5 fills about
                // 142.5 dp and progress 0 draws nothing.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xFF0066FF),
                                    Color(0xFF00CFFF),
                                    Color(0xFF6A5CFF)
                                )
                            )
                        )
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // The row is symmetric, 55 + 13 + 22 + 13 + 55 = 158 dp, centered within the 285 dp
            // column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(55.dp)
                        .height(1.dp)
                        .background(Color(0xFF00BFFF).copy(alpha = 0.70f))
                )

                Spacer(modifier = Modifier.width(13.dp))

                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    imageVector = Icons.Default.Bolt,
                    contentDescription = null,
                    tint = Color(0xFF00CFFF),
                    modifier = Modifier.size(22.dp)
                )

                Spacer(modifier = Modifier.width(13.dp))

                Box(
                    modifier = Modifier
                        .width(55.dp)
                        .height(1.dp)
                        .background(Color(0xFF00BFFF).copy(alpha = 0.70f))
                )
            }
        }
    }
}
