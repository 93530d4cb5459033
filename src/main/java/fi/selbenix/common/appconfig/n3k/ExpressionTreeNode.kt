package fi.selbenix.common.appconfig.n3k

/**
 * A tree (AST) containing the syntax of the expression.
 */
sealed class ExpressionTreeNode {
    /**
     * An atom that contains a reference to a variable or constant.
     */
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()

    /**
     * Represents an operation with the given operator and operands sub-nodes.
     */
    data class Operation(val op: ExpressionOperator,
                         val p1: ExpressionTreeNode,
                         val p2: ExpressionTreeNode): ExpressionTreeNode()

    /**
     * Accessor for casting the node to [Atom], if the node actually is an atom.
     */
    val asAtom: Atom?
        get() {
            /**
             * Returns null for an Operation, so callers can branch without a type check.
             */
            return this as? Atom
        }

    /**
     * Accessor for casting the node to [Operation], if the node actually is an operation.
     */
    val asOperation: Operation?
        get() {
            // Returns null for an Atom.
            return this as? Operation
        }
}
