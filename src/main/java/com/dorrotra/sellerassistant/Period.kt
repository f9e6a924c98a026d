/*
 * Declares four periods: TODAY, WEEK, MONTH and LAST_MONTH.
 */
package com.dorrotra.sellerassistant

enum class Period { TODAY, WEEK, MONTH, LAST_MONTH }
