/*
 * Holds sales totals; gross is revenue minus cost, and net also subtracts expenses, e.g. 1000 −
 * 600 − 150 = 250.
 */
package com.dorrotra.sellerassistant

data class Summary(val revenue: Long, val cost: Long, val expenses: Long, val salesCount: Int, val topProducts: List<Pair<String, Long>>, val expenseByCategory: List<Pair<String, Long>>) {
    val gross get() = revenue - cost
    val net get() = revenue - cost - expenses
}
