package com.evdevik.player.tv.domain

/** A shelf on Home: a title plus the entries it carries. */
data class HomeRow(
    val key: String,
    val title: String,
    val entries: List<Entry>,
    /**
     * Partially-watched progress for entries in this shelf, keyed by
     * entry id. Empty by default.
     */
    val progress: Map<Long, Float> = emptyMap(),
    /**
     * Optional caption under the shelf title. Null by default.
     */
    val subtitle: String? = null,
    /**
     * Resume tiles for this shelf. Non-empty here makes the row a
     * landscape row.
     */
    val resume: List<ResumeItem> = emptyList(),
) {
    /**
     * Derived on every read from resume alone; entries, progress and subtitle never affect it, so
     * the default empty resume list keeps the shelf non-landscape.
     */
    val landscape: Boolean get() = resume.isNotEmpty()
}
