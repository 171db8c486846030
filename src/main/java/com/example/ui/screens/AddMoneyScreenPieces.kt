/*
 * Holds fixed composable lambdas for a transaction-ID input and a verify button. Each is a val on
 * a singleton object, so every read returns the same lambda instance. The two no-argument lambdas
 * fit slot parameters such as a placeholder or an icon. The RowScope lambda fits a row-shaped
 * content slot. None of them reads or keeps state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by AddMoneyScreen. */
internal object AddMoneyScreenPieces {

    /**
     * Renders the escaped string at 13sp in white at 65% alpha, dimmer than the 80% alpha used by
     * trxIdLockIcon.
     */
    val trxIdPlaceholder: @Composable () -> Unit = {
        Text(
            text = "TrxID \u098f\u0996\u09BE\u09A8\u09C7 \u09B2\u09BF\u0996\u09C1\u09A8",
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 13.sp,
        )
    }

    /**
     * A null contentDescription makes accessibility services treat the lock as decorative and skip
     * it.
     */
    val trxIdLockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.8f),
        )
    }

    /**
     * The RowScope receiver means this lambda can only be passed where row content is expected,
     * such as a Button's content slot. Children are laid out in order: a 21dp check icon, an 8dp
     * gap, the extra-bold label, a 5dp gap, then a 20dp arrow. Both icons have null descriptions,
     * so the label is the only text that gets spoken.
     */
    val verifyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "VERIFY PAYMENT",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(modifier = Modifier.width(5.dp))
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}
