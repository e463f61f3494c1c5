/*
 * Defines a fixed set of three prompt kinds.
 */
package radio.rabble.android.ui

/**
 * Ordinals follow declaration order: SCHEDULED 0, JOIN 1, NOTIFY 2.
 */
enum class OffAirPrompt { SCHEDULED, JOIN, NOTIFY }
