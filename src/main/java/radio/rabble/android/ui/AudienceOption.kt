/*
 * Pairs an audience value string with integer label and hint ids.
 */
package radio.rabble.android.ui

data class AudienceOption(val value: String, val labelRes: Int, val hintRes: Int)
