package com.example.data.repository

import com.example.data.models.UserData

class WinningDescendingComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((b as UserData).winning, (a as UserData).winning)
    }
}
