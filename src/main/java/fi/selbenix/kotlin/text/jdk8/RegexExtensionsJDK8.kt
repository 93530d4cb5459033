/*
 * Adds lookup of regex match groups by name through the [] operator.
 */
package fi.selbenix.kotlin.text.jdk8

import fi.selbenix.kotlin.SinceKotlin
import fi.selbenix.kotlin.text.MatchGroup
import fi.selbenix.kotlin.text.MatchGroupCollection
import fi.selbenix.kotlin.text.MatchNamedGroupCollection

/**
 * Throws UnsupportedOperationException unless the collection implements MatchNamedGroupCollection;
 * otherwise the lookup is delegated to that collection.
 */
@SinceKotlin("1.2")
public operator fun MatchGroupCollection.get(name: String): MatchGroup? =
        (this as? MatchNamedGroupCollection
                ?: throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")).get(name)
