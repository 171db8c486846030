/*
 * Runs the app once under Robolectric and records two snapshots of what it shows. start() lets the
 * compose clock run for a second, then records the splash. It then polls until currentScreen
 * leaves Splash and Compose is idle, and records the next screen. For each snapshot, show() draws
 * the window's decor view into a PNG. It also walks the unmerged semantics tree, collecting each
 * node's text and editable text in tree order into a .txt file and onto standard output.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches MainActivity on the Robolectric phone over the sample data
 * (stubs/sample-data.json, named by the firebase.database.seed setting) and leaves what it shows,
 * a screenshot and the visible text, under target/start/: first the splash, then the screen after it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Advancing the compose clock by one second lets the splash compose before it is captured.
        // The next wait polls for up to 20 seconds and fails the run if the screen never changes.
        compose.mainClock.advanceTimeBy(1_000)
        show("1-splash")
        compose.waitUntil(20_000) { compose.activity.currentScreen.value != AppScreen.Splash }
        compose.waitForIdle()
        show("2-after-splash")
    }

    private fun show(name: String) {
        val dir = File("target/start").apply { mkdirs() }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. If show() ran before the first layout,
        // the width or height would be zero and createBitmap would throw.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Text holds a list, so a node with several strings adds one line per string. Editable
            // fields get the [field] prefix so they stand apart from plain labels.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[field] ${it.text}" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(dir, "$name.txt").writeText(lines.joinToString("\n") + "\n")
        println("== $name (target/start/$name.png)\n" + lines.joinToString("\n"))
    }
}
