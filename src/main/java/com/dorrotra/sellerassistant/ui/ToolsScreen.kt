/*
 * Maps a tool id to its page composable and passes along the back callback.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.Composable

@Composable
fun ToolPage(id: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Any id not matched here, an empty one included, falls through to the products page.
    when (id) {
        "customers" -> CustomersPage(onBack)
        "budget" -> BudgetPage(onBack)
        "website" -> WebsiteOrdersPage(onBack)
        "backups" -> BackupsPage(onBack)
        "privacy" -> PrivacyPage(onBack)
        else -> ProductsPage(onBack)
    }
}
