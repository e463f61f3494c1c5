package radio.rabble.android

object Tags {
    /** The standard category-tag list, in priority order. */
    val CATEGORIES = listOf(
        "Autos & Vehicles",
        "Comedy",
        "Education",
        "Entertainment",
        "Film & Animation",
        "Gaming",
        "Howto & Style",
        "Music",
        "News & Politics",
        "Nonprofits & Activism",
        "People & Blogs",
        "Pets & Animals",
        "Science & Technology",
        "Sports",
        "Travel & Events",
    )

    /**
     * The primary tag of a show's tag list: of the tags that are categories,
     * the one that comes first in [CATEGORIES], or `null` when none match.
     */
    fun primaryTagOf(tags: List<String>): String? {
        // Filtering first keeps indexOf from returning -1, and minByOrNull gives null for an empty
        // list. For example, ["Music", "Indie", "Comedy"] yields "Comedy", at index 1 rather than
        // 7.
        val categoryTags = tags.filter { it in CATEGORIES }
        return categoryTags.minByOrNull { CATEGORIES.indexOf(it) }
    }
}
