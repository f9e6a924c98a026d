/*
 * Supplies the built-in English and Urdu texts, starter keyword rule and numbered menu, each
 * picked by a when over Lang; every function builds its values afresh and keeps no state. Because
 * no when has an else branch, adding a Lang value stops compiling until each function gives a text
 * for it.
 */
package com.dorrotra.sellerassistant

object Templates {
    /**
     * The {name} and {shop} markers are returned as literal text; nothing here fills them in.
     */
    fun welcome(lang: Lang) = when (lang) {
        Lang.EN -> "Hello {name}! Welcome to {shop}. How can we help you today?"
        Lang.UR -> "Assalam o Alaikum {name}! {shop} mein khush aamdeed. Hum aapki kya madad kar sakte hain?"
    }
    /**
     * Both languages point the customer to the *menu* keyword, which stays in English inside the
     * Urdu text.
     */
    fun default(lang: Lang) = when (lang) {
        Lang.EN -> "Thank you for your message! We will reply to you shortly. Type *menu* to see options."
        Lang.UR -> "Shukriya! Hum thori der mein aapko jawab dete hain. Options dekhne ke liye *menu* likhein."
    }
    /**
     * Same shape as the default reply, but without the menu hint.
     */
    fun closed(lang: Lang) = when (lang) {
        Lang.EN -> "Thank you for your message! Our shop is closed right now. We will reply as soon as we open."
        Lang.UR -> "Shukriya! Is waqt dukaan band hai. Khulte hi aapko jawab dein ge."
    }
    fun paymentDone(lang: Lang) = when (lang) {
        Lang.EN -> "Thank you! We will check your payment and send your order shortly."
        Lang.UR -> "Shukriya! Hum payment check kar ke jald aapka order bhej dete hain."
    }

    /**
     * Uses only the {name} marker and points to the *list* keyword rather than *menu*.
     */
    fun greeting(lang: Lang) = when (lang) {
        Lang.EN -> "Hello {name}! How can we help? Type *list* to see all services and prices."
        Lang.UR -> "Walaikum Assalam {name}! Batayein kya chahiye? Saari services aur qeematein dekhne ke liye *list* likhein."
    }
    /**
     * Both texts end with a colon so that a listing can follow right after.
     */
    fun notInList(lang: Lang) = when (lang) {
        Lang.EN -> "Sorry, we couldn't find that item. Here is what we have:"
        Lang.UR -> "Maaf kijiye, yeh item hamari list mein nahi mila. Hamare paas yeh hai:"
    }
    fun catalogHeader(lang: Lang) = when (lang) {
        Lang.EN -> "Our services and prices:"
        Lang.UR -> "Hamari services aur qeematein:"
    }
    fun catalogFooter(lang: Lang) = when (lang) {
        Lang.EN -> "Reply with the name to order."
        Lang.UR -> "Order ke liye naam likh kar reply karein."
    }

    /** One starter rule: payment details. */
    fun rules(lang: Lang): List<KeywordRule> = when (lang) {
        // Both languages use the id "starter-payment"; the English keywords include "bank" where
        // the Urdu ones have "number do", and the other four words match.
        Lang.EN -> listOf(KeywordRule(
            "starter-payment",
            listOf("payment", "easypaisa", "jazzcash", "account", "bank"),
            listOf("Payment details:\nEasypaisa: 03__ _______ (Name)\nJazzCash: 03__ _______ (Name)\nPlease send a screenshot after payment.")
        ))
        Lang.UR -> listOf(KeywordRule(
            "starter-payment",
            listOf("payment", "easypaisa", "jazzcash", "account", "number do"),
            listOf("Payment details:\nEasypaisa: 03__ _______ (Naam)\nJazzCash: 03__ _______ (Naam)\nPayment ke baad screenshot zaroor bhejein.")
        ))
    }

    /**
     * Both trees share the same node ids and layout, with the products node holding the two item
     * nodes as children; only labels and texts differ.
     */
    fun menu(lang: Lang) = when (lang) {
        // The first argument is false and the "0 – Main menu" line is the same in both languages.
        Lang.EN -> MenuConfig(false, "Please reply with a number:", "0 – Main menu", items = listOf(
            MenuNode("m-products", "Products and prices", "Our products:", listOf(
                MenuNode("m-p1", "Item 1", "Item 1 – Rs ___"),
                MenuNode("m-p2", "Item 2", "Item 2 – Rs ___")
            )),
            MenuNode("m-order", "How to order", "Send the item name and your address. We will confirm your order."),
            MenuNode("m-pay", "Payment details", "Easypaisa: 03__ _______\nJazzCash: 03__ _______"),
            MenuNode("m-human", "Talk to a person", "Thank you! A team member will reply to you shortly.")
        ))
        Lang.UR -> MenuConfig(false, "Number likh kar jawab dein:", "0 – Main menu", items = listOf(
            MenuNode("m-products", "Products aur qeematein", "Hamare products:", listOf(
                MenuNode("m-p1", "Item 1", "Item 1 – Rs ___"),
                MenuNode("m-p2", "Item 2", "Item 2 – Rs ___")
            )),
            MenuNode("m-order", "Order kaise karein", "Item ka naam aur apna address bhejein. Hum order confirm kar dein ge."),
            MenuNode("m-pay", "Payment details", "Easypaisa: 03__ _______\nJazzCash: 03__ _______"),
            MenuNode("m-human", "Insaan se baat", "Shukriya! Hamari team thori der mein aapko jawab de gi.")
        ))
    }
}
