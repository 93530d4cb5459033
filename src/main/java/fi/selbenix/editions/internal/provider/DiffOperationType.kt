/*
 * Only two operations exist; DiffOperationTypeParser rejects any other op name.
 */
package fi.selbenix.editions.internal.provider

/** What a [DiffOperation] does to the issue list at its index. */
enum class DiffOperationType {
    ADD,
    REMOVE
}
