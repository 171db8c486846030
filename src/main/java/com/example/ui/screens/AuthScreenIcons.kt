/*
 * Supplies fixed icon lambdas for authentication form fields. Each is a val on a singleton object,
 * so every read yields the same lambda. All six draw a Material icon in one shared tint. Five are
 * 20dp, and only the dropdown arrow is 24dp. Each passes a non-null contentDescription, so
 * accessibility services announce it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared composable lambdas (field icons) used by AuthScreen. */
internal object AuthScreenIcons {

    /**
     * Draws the same outlined lock, size, tint and description as signUpPasswordIcon. It is still
     * a separate lambda instance, so the two are not equal by reference.
     */
    val signInPasswordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = "Lock Icon",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1),
        )
    }

    /**
     * Uses the outlined person icon at the common 20dp size and shared tint.
     */
    val usernameIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = "User Icon",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1),
        )
    }

    /**
     * Uses the filled Phone icon through Icons.Default, while the other field icons, apart from
     * the dropdown arrow, use the outlined set.
     */
    val phoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "Phone Icon",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1),
        )
    }

    val signUpPasswordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = "Lock Icon",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1),
        )
    }

    val emailIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Email,
            contentDescription = "Email Icon",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1),
        )
    }

    /**
     * At 24dp this icon is larger than the 20dp field icons. Its description names an action
     * rather than the shape it shows.
     */
    val selectEmailIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = "Select email",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFCBD5E1),
        )
    }
}
