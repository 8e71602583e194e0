/* Part of the Poolakey stand-in (see Payment.kt): the handle that connect() returns. */
package ir.cafebazaar.poolakey

/**
 * This handle has no members, unlike Poolakey's, which has getState and disconnect.
 */
class Connection
