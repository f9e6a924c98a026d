package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.Expense

// Oldest first.
class ExpenseTimeComparator<T> : Comparator<T> {
    /**
     * Every element must be an Expense; any other type throws ClassCastException while sorting.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as Expense).time, (o2 as Expense).time)
}
