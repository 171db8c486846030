/*
 * Turns a match's time into epoch milliseconds. The text first has its Bengali digits converted to
 * ASCII. It is then tried as a numeric timestamp, then against a list of full date-time patterns,
 * and last as a bare time of day placed on today or tomorrow. getEffectiveTimestamp uses the
 * stored numeric timestamp when it is positive and parses the time text only otherwise.
 */
package com.example.data.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Replaces each Bengali digit with the ASCII digit at the same index and leaves other characters
 * as they are, so "১০:৩০" becomes "10:30".
 */
fun convertBengaliDigitsToAscii(input: String): String {
    val bengali = "০১২৩৪৫৬৭৮৯"
    val ascii   = "0123456789"
    var out = input
    for (i in 0..9) {
        out = out.replace(bengali[i], ascii[i])
    }
    return out
}

fun parseMatchTimeToMillis(timeStr: String): Long {
    val clean = convertBengaliDigitsToAscii(timeStr.trim())
    // Blank text and text that no pattern matches both yield 0.
    if (clean.isBlank()) return 0L

    // Numeric Timestamp check
    val numeric = clean.toLongOrNull()
    if (numeric != null && numeric > 0) {
        // Values under 100000000000 are treated as seconds and scaled, so 1700000000 becomes
        // 1700000000000; larger values are kept as milliseconds.
        return if (numeric < 100000000000L) numeric * 1000L else numeric
    }

    // Drop "at", separate AM/PM from the time and collapse whitespace
    var stringToParse = clean.replace(" at ", " ", ignoreCase = true).replace(" AT ", " ")
    // Spacing out the AM or PM marker lets "10:00PM" match the "hh:mm a" patterns; the collapse
    // below removes the doubled space this creates in text such as "10:00 PM".
    stringToParse = stringToParse.replace("PM", " PM", ignoreCase = true).replace("AM", " AM", ignoreCase = true)
    stringToParse = stringToParse.replace("\\s+".toRegex(), " ").trim()

    // Standard Format Loop
    val exactPatterns = listOf(
        "d MMM yyyy hh:mm a", "d MMM yyyy h:mm a", "d MMM yyyy - hh:mm a", "d MMM yyyy - h:mm a",
        "dd MMM yyyy hh:mm a", "dd MMM yyyy h:mm a",
        "d MMMM yyyy hh:mm a", "d MMMM yyyy h:mm a",
        "MMM d, yyyy hh:mm a", "MMM d, yyyy h:mm a", "MMMM d, yyyy hh:mm a", "MMMM d, yyyy h:mm a",
        "yyyy-MM-dd hh:mm:ss a", "yyyy-MM-dd hh:mm a", "yyyy-MM-dd h:mm a",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd hh:mm a", "yyyy/MM/dd h:mm a", "yyyy/MM/dd HH:mm",
        "yyyy.MM.dd hh:mm a", "yyyy.MM.dd HH:mm",
        "dd-MM-yyyy hh:mm:ss a", "dd-MM-yyyy hh:mm a", "dd-MM-yyyy h:mm a",
        "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm",
        "dd/MM/yyyy hh:mm:ss a", "dd/MM/yyyy hh:mm a", "dd/MM/yyyy h:mm a",
        "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm",
        "dd.MM.yyyy hh:mm a", "dd.MM.yyyy h:mm a", "dd.MM.yyyy HH:mm",
        "d-M-yyyy hh:mm a", "d-M-yyyy h:mm a",
        "d/M/yyyy h:mm a", "d/M/yyyy hh:mm a"
    )

    // Patterns are tried in list order and the first that parses wins. Parsing is lenient and may
    // stop before the end of the text, so an earlier pattern can accept input meant for a later
    // one.
    for (pattern in exactPatterns) {
        // A pattern that does not fit throws, and the empty catch moves on to the next pattern.
        try {
            val sdf = SimpleDateFormat(pattern, Locale.US)
            sdf.isLenient = true
            val parsed = sdf.parse(stringToParse)
            if (parsed != null && parsed.time > 0) {
                return parsed.time
            }
        } catch (e: Exception) {}
    }

    // Try just time like "10:00 PM" to apply today/tomorrow
    val timeOnlyPatterns = listOf("hh:mm a", "h:mm a", "HH:mm", "H:mm")
    for (p in timeOnlyPatterns) {
        try {
            val sdf = SimpleDateFormat(p, Locale.US)
            sdf.isLenient = true
            val parsed = sdf.parse(stringToParse)
            if (parsed != null) {
                val cal = Calendar.getInstance()
                val pc = Calendar.getInstance()
                pc.time = parsed
                // Only the hour and minute come from the parsed value; the date is the current day
                // in the default time zone.
                cal.set(Calendar.HOUR_OF_DAY, pc.get(Calendar.HOUR_OF_DAY))
                cal.set(Calendar.MINUTE, pc.get(Calendar.MINUTE))
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                // If the calculated time has already passed by more than 2 hours, assume tomorrow
                if (cal.timeInMillis < System.currentTimeMillis() - (2 * 3600 * 1000L)) {
                    // At 23:00, "8:00 PM" gives 20:00 today, which is three hours past, so it
                    // moves to 20:00 tomorrow; "10:00 PM" stays on today.
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                }
                return cal.timeInMillis
            }
        } catch (e: Exception) {}
    }

    // Reached only when neither the full patterns nor the time-only patterns parse.
    return 0L
}

/**
 * Applies the same seconds-to-milliseconds rule to a positive stored timestamp; a zero or negative
 * timestamp falls back to parsing the time text.
 */
fun MatchItem.getEffectiveTimestamp(): Long {
    if (timestamp > 0) {
        return if (timestamp < 100000000000L) timestamp * 1000L else timestamp
    }
    return parseMatchTimeToMillis(time)
}
