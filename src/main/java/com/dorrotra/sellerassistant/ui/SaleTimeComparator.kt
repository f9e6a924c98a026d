package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.Sale

// Oldest first.
class SaleTimeComparator<T> : Comparator<T> {
    /**
     * Every element must be a Sale; any other type throws ClassCastException while sorting.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as Sale).time, (o2 as Sale).time)
}
