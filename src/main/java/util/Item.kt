package util

/** One story of the bundled database: its title and its text. */
data class Item(val title: String, val text: String)
