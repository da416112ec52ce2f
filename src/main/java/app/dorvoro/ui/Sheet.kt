/*
 * Two sheet kinds, ACCOUNT and VENUES, with no data or behaviour.
 */
package app.dorvoro.ui

internal enum class Sheet { ACCOUNT, VENUES }
