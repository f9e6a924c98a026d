/*
 * Sorts expenses by their time field through compareValues, which needs that field to be
 * Comparable.
 */
package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.Expense

// Oldest first.
class ExpenseTimeComparator : Comparator<Expense> {
    override fun compare(o1: Expense, o2: Expense): Int =
        compareValues(o1.time, o2.time)
}
