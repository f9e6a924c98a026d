/*
 * Declares three match modes: CONTAINS, EXACT and STARTS_WITH.
 */
package com.dorrotra.sellerassistant

enum class MatchMode { CONTAINS, EXACT, STARTS_WITH }
