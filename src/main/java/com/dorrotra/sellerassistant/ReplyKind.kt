package com.dorrotra.sellerassistant

/** Jenis atribusi balasan. */
enum class ReplyKind { KEYWORD, MENU, PRODUCT, ANSWER, AI, WELCOME, DEFAULT, CLOSED }
