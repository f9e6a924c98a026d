/*
 * Sorts sales by time via compareValues, the same as the expense comparator.
 */
package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.Sale

// Oldest first.
class SaleTimeComparator : Comparator<Sale> {
    override fun compare(o1: Sale, o2: Sale): Int = compareValues(o1.time, o2.time)
}
