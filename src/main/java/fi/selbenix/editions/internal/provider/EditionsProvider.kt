package fi.selbenix.editions.internal.provider

import fi.selbenix.rxjava.Single

/** Brings the locally stored issue list up to date. */
interface EditionsProvider {
    /** Succeeds with true when the stored list changed, false when it was already current. */
    fun update(): Single<Boolean>
}
