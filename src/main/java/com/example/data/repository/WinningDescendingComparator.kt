/*
 * Sorts users by winning from highest to lowest by swapping the arguments to compareValues.
 */
package com.example.data.repository

import com.example.data.models.UserData

class WinningDescendingComparator : Comparator<UserData> {
    override fun compare(a: UserData, b: UserData): Int {
        return compareValues(b.winning, a.winning)
    }
}
