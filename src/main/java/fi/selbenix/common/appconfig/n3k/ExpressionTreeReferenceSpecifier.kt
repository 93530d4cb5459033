package fi.selbenix.common.appconfig.n3k

/**
 *  Expression reference specifiers tells what to in addition to the already fetched variable named by the associated
 *  reference. It can contain one of the following:
 *
 *  - A reference to a field of the fetched variable
 *  - A reference to an index of a list fetched
 *  - A function call
 *
 *  The actions are chained through the nested specifier. An action can be marked as optional.
 */
sealed class ExpressionTreeReferenceSpecifier
{
    /**
     * Tells to fetch a field of the current object.
     */
    data class Name(val name: String,
                    val specifier: ExpressionTreeReferenceSpecifier?,
                    val optional: Boolean = false)  : ExpressionTreeReferenceSpecifier()

    /**
     * Tells to fetch the element at the given index of the current object.
     */
    data class Index(val value: ExpressionTreeNode,
                     val specifier: ExpressionTreeReferenceSpecifier?,
                     val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()

    /**
     * Tells to call the current object with the given parameters.
     */
    data class Call(val parameters: ArrayList<ExpressionTreeNode>,
                    val specifier: ExpressionTreeReferenceSpecifier?,
                    val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()

    /**
     * Accessor for casting the node to [Name], if the specifier actually is a name.
     */
    val asName: Name?
        get() {
            /**
             * Returns null for Index or Call; the same holds for the other cast accessors.
             */
            return this as? Name
        }

    /**
     * Accessor for casting the node to [Index], if the specifier actually is an index.
     */
    val asIndex: Index?
        get() {
            return this as? Index
        }

    /**
     * Accessor for casting the node to [Call], if the specifier actually is a call.
     */
    val asCall: Call?
        get() {
            return this as? Call
        }

    /**
     * Flag representing whether the reference is optional.
     */
    val isOptional: Boolean
        get() {
            // The when is exhaustive over the sealed subclasses, so adding a new specifier kind
            // fails compilation here until its flag is handled. Only this step's flag is reported;
            // specifiers chained after it may differ.
            return when (this) {
                is Name  -> this.optional
                is Index -> this.optional
                is Call  -> this.optional
            }
        }
}
