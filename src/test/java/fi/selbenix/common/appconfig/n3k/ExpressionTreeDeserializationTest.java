/*
 * Builds a Gson with GsonSetupKt.registerTypeAdapters and checks, through equals against
 * hand-built trees, how JSON is read into ExpressionTreeNode and ElementPadding. A node is an
 * object with one key, "operation" or "atom". An atom is a number, a string, an {n, u} number with
 * a unit, or a {ref: {name, specifier}} reference. Each test checks either the tree read from a
 * shape or the JsonParseException a malformed shape raises.
 */
package fi.selbenix.common.appconfig.n3k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

import java.util.Collections;

public class ExpressionTreeDeserializationTest {
    private final Gson gson;

    public ExpressionTreeDeserializationTest() {
        GsonBuilder builder = new GsonBuilder();
        GsonSetupKt.registerTypeAdapters(builder);
        gson = builder.create();
    }

    private ExpressionTreeNode node(String json) {
        return gson.fromJson(json, ExpressionTreeNode.class);
    }

    @Test
    public void readsOperationsOverEveryKindOfAtom() {
        // "??" reads as NIL_COALESCE and "+" as ADDITION; the integer 1 becomes 1.0 and "pt"
        // becomes SizeUnit.PT.
        ExpressionTreeNode tree = node("{\"operation\": {\"operator\": \"??\", \"operands\": ["
                + "{\"operation\": {\"operator\": \"+\", \"operands\": [{\"atom\": 1}, {\"atom\": {\"n\": 2, \"u\": \"pt\"}}]}},"
                + "{\"atom\": {\"ref\": {\"name\": \"article\", \"specifier\": {\"name\": [\"title\", false]}}}}]}}");

        ExpressionTreeNode sum = new ExpressionTreeNode.Operation(ExpressionOperator.ADDITION,
                new ExpressionTreeNode.Atom(new ExpressionTreeAtom.Number(1.0)),
                new ExpressionTreeNode.Atom(new ExpressionTreeAtom.NumberAndUnit(2.0, SizeUnit.PT)));
        ExpressionTreeNode reference = new ExpressionTreeNode.Atom(new ExpressionTreeAtom.Reference(
                new ExpressionTreeReference("article", new ExpressionTreeReferenceSpecifier.Name("title", null, false))));
        assertEquals(new ExpressionTreeNode.Operation(ExpressionOperator.NIL_COALESCE, sum, reference), tree);
        // A bare JSON string becomes a String atom.
        assertEquals(new ExpressionTreeNode.Atom(new ExpressionTreeAtom.String("text")), node("{\"atom\": \"text\"}"));
    }

    @Test
    public void readsACallSpecifierWithItsArguments() {
        // A call specifier is a pair: an array of argument nodes and a boolean.
        ExpressionTreeNode tree = node("{\"atom\": {\"ref\": {\"name\": \"f\", \"specifier\": {\"call\": [[{\"atom\": 3}], true]}}}}");

        // The argument list takes the first slot of Call, the middle slot is null and the boolean
        // takes the last.
        ExpressionTreeReferenceSpecifier call = new ExpressionTreeReferenceSpecifier.Call(
                new java.util.ArrayList<>(Collections.singletonList(new ExpressionTreeNode.Atom(new ExpressionTreeAtom.Number(3.0)))), null, true);
        assertEquals(new ExpressionTreeNode.Atom(new ExpressionTreeAtom.Reference(new ExpressionTreeReference("f", call))), tree);
    }

    @Test
    public void rejectsUnknownNodesAtomsAndOperators() {
        // "value" is not a node key.
        assertThrows(JsonParseException.class, () -> node("{\"value\": 1}"));
        // A number with "n" but no "u" is not an atom.
        assertThrows(JsonParseException.class, () -> node("{\"atom\": {\"n\": 2}}"));
        // Operator text is not trimmed, so " + " is unknown.
        assertThrows(JsonParseException.class, () -> node("{\"operation\": {\"operator\": \" + \", \"operands\": [{\"atom\": 1}, {\"atom\": 2}]}}"));
        // "+" with one operand is rejected, so the operand count is checked.
        assertThrows(JsonParseException.class, () -> node("{\"operation\": {\"operator\": \"+\", \"operands\": [{\"atom\": 1}]}}"));
    }

    @Test
    public void readsPaddingShapes() {
        // Directional padding has "v" and "h", each either {"value": {v, u}} or {"expression":
        // node}; here the number key is "v", not "n".
        ElementPadding padding = gson.fromJson("{\"directional\": {\"v\": {\"value\": {\"v\": 4, \"u\": \"px\"}},"
                + " \"h\": {\"expression\": {\"atom\": 8}}}}", ElementPadding.class);

        assertEquals(new ElementPadding.Directional(new ParsedPadding.Value(4.0, SizeUnit.PX),
                new ParsedPadding.Expression(new ExpressionTreeNode.Atom(new ExpressionTreeAtom.Number(8.0)))), padding);
        // An unknown padding kind fails instead of reading as no padding.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"none\": {}}", ElementPadding.class));
    }
}
