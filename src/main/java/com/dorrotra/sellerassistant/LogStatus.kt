/*
 * Declares the three statuses a log entry can carry: SENT, FAILED and LIMIT.
 */
package com.dorrotra.sellerassistant

enum class LogStatus { SENT, FAILED, LIMIT }
