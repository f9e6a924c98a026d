package com.dorrotra.sellerassistant

/** Conversation language. */
enum class Lang { EN, UR }
