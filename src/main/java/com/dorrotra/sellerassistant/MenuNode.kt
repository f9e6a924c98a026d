/*
 * Defines a menu node with a title, reply text and child nodes, and serializes the whole subtree
 * to and from JSON recursively.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

data class MenuNode(
    val id: String,
    val title: String,
    val reply: String,
    val children: List<MenuNode> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("reply", reply)
        .put("children", JSONArray(children.map { it.toJson() }))

    companion object {
        fun fromJson(o: JSONObject): MenuNode {
            val arr = o.optJSONArray("children") ?: JSONArray()
            // getString throws when id is missing, unlike title and reply, so one node without an
            // id fails the whole parse.
            return MenuNode(o.getString("id"), o.optString("title"), o.optString("reply"),
                (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) })
        }
    }
}
