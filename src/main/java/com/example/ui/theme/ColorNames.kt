package com.example.ui.theme

// The names the screens read (a file of their own: in ColorKt they would share JVM getter names)
val primaryIndigo = PrimaryIndigo
val secondaryOrange = SecondaryOrange
val goldYellow = GoldYellow
val successGreen = SuccessGreen
val dangerRed = DangerRed
