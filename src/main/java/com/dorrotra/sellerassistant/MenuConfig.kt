/*
 * Holds the menu settings and a tree of MenuNode items, with lookup by id and a JSON round trip.
 * toJson and fromJson hand each node to MenuNode's own methods, which recurse into children.
 * Absent keys give the constructor defaults, since optBoolean and optString return false and an
 * empty string.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

data class MenuConfig(
    val enabled: Boolean = false,
    val header: String = "",
    val footer: String = "",
    val triggers: List<String> = listOf("menu", "main menu", "start"),
    val welcomeShowsMenu: Boolean = true,
    val items: List<MenuNode> = emptyList(),
) {
    /**
     * Depth-first, pre-order search: each node is checked before its children, and the first match
     * wins. With duplicate ids, the earliest one in that order is returned, and null means no
     * match.
     */
    fun find(id: String): MenuNode? {
        fun walk(list: List<MenuNode>): MenuNode? {
            for (n in list) {
                if (n.id == id) return n
                walk(n.children)?.let { return it }
            }
            return null
        }
        return walk(items)
    }

    fun toJson() = JSONObject().put("enabled", enabled).put("header", header).put("footer", footer)
        .put("triggers", JSONArray(triggers)).put("welcomeShowsMenu", welcomeShowsMenu)
        .put("items", JSONArray(items.map { it.toJson() }))

    companion object {
        fun fromJson(o: JSONObject): MenuConfig {
            val arr = o.optJSONArray("items") ?: JSONArray()
            return MenuConfig(
                enabled = o.optBoolean("enabled"),
                header = o.optString("header"),
                footer = o.optString("footer"),
                triggers = o.optJSONArray("triggers")?.strings() ?: MenuConfig().triggers,
                welcomeShowsMenu = o.optBoolean("welcomeShowsMenu", true),
                items = (0 until arr.length()).map { MenuNode.fromJson(arr.getJSONObject(it)) },
            )
        }
    }
}
