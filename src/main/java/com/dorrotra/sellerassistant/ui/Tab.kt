/*
 * Lists the three tabs: HOME, BUSINESS and SALARY.
 */
package com.dorrotra.sellerassistant.ui

enum class Tab { HOME, BUSINESS, SALARY }
