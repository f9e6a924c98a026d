package com.dorrotra.sellerassistant

/** What produced a reply. */
enum class ReplyKind { KEYWORD, MENU, PRODUCT, ANSWER, AI, WELCOME, DEFAULT, CLOSED }
