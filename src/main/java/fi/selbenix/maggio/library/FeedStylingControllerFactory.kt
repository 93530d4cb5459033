/*
 * Creates a new FeedStylingController from the held driver factory on every invocation.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController

internal class FeedStylingControllerFactory(
    private val driverFactory: DriverFactory
) : () -> FeedStylingController by {FeedStylingController(driverFactory)}
