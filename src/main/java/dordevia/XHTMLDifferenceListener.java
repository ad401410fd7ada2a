/*
 * Decides, for each difference XMLUnit reports while comparing an expected (control) page with an
 * actual (test) page, whether to hide it. Each option is a flag that its method turns on; no
 * method turns one off. isIgnored holds the rules, keyed on the difference id, and differenceFound
 * turns its answer into XMLUnit's return code. Most rules apply to one side only: a surplus item
 * is ignored, but an item missing from the actual page still fails.
 */
package dordevia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceConstants;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.NodeDetail;
import org.w3c.dom.Node;

/**
 * XHTMLDifferenceListener ignores the differences that its options cover
 * and accepts all others. Surplus attributes and children are those in the
 * actual (test) page that the expected (control) page lacks.
 * 
 */
public class XHTMLDifferenceListener implements DifferenceListener {
    /**
     * The value XMLUnit gives for the control side of an attribute or child
     * that only the test side has: String.valueOf(null).
     */
    private static final String ABSENT = String.valueOf((Object) null);
    private boolean ignoreAllSurplusAttributes = false;
    private boolean ignoreAllAttributeValues = false;
    /**
     * Empty until ignoreAttributeValues is called; each call replaces the names given before.
     */
    private List<String> ignoreAttributeValues = Collections.emptyList();
    private boolean ignoreAllSurplusChildren = false;
    private boolean ignoreScriptingWhitespace = false;

    /**
     * Ignore attributes that only the actual page has.
     */
    public void ignoreAllSurplusAttributes() {
        ignoreAllSurplusAttributes = true;
    }

    /**
     * Ignore the values of all attributes.
     */
    public void ignoreAllAttributeValues() {
        ignoreAllAttributeValues = true;
    }

    /**
     * Ignore the values of the named attributes.
     * 
     * @param attributeNames
     *            The names of the attributes.
     */
    public void ignoreAttributeValues(String[] attributeNames) {
        // Arrays.asList keeps the caller's array as its backing store, so later changes to that
        // array change the ignored names.
        ignoreAttributeValues = Arrays.asList(attributeNames);
    }

    /**
     * Ignore children that only the actual page has.
     */
    public void ignoreAllSurplusChildren() {
        ignoreAllSurplusChildren = true;
    }

    /**
     * Ignore whitespace in script text.
     */
    public void ignoreScriptingWhitespace() {
        ignoreScriptingWhitespace = true;
    }

    /**
     * @param difference
     *            The difference found.
     * @return whether the difference is ignored or accepted.
     */
    public int differenceFound(Difference difference) {
        // The ignore code makes XMLUnit treat the nodes as identical for this difference.
        return isIgnored(difference) ? RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL
                : RETURN_ACCEPT_DIFFERENCE;
    }

    /**
     * @param difference
     *            The difference found.
     * @return true if an option covers the difference.
     */
    private boolean isIgnored(Difference difference) {
        NodeDetail control = difference.getControlNodeDetail();
        NodeDetail test = difference.getTestNodeDetail();
        switch (difference.getId()) {
        // A missing attribute or child is still reported as not found, so the counts, the order
        // and whether there are children only follow from the names.
        case DifferenceConstants.ELEMENT_NUM_ATTRIBUTES_ID:
        case DifferenceConstants.ATTR_SEQUENCE_ID:
            return ignoreAllSurplusAttributes;
        case DifferenceConstants.ATTR_NAME_NOT_FOUND_ID:
            // The control value is "null" only when the attribute exists just in the actual page.
            // So expected <p class="a"> against actual <p> is still reported.
            return ignoreAllSurplusAttributes && ABSENT.equals(control.getValue());
        case DifferenceConstants.ATTR_VALUE_ID:
            // Matched by the control attribute's name: with {"id", "title"}, id="i1" against
            // id="i2" is ignored, but a class difference is not.
            return ignoreAllAttributeValues
                    || ignoreAttributeValues.contains(control.getNode().getNodeName());
        case DifferenceConstants.CHILD_NODELIST_LENGTH_ID:
        case DifferenceConstants.HAS_CHILD_NODES_ID:
            return ignoreAllSurplusChildren;
        case DifferenceConstants.CHILD_NODE_NOT_FOUND_ID:
            // Same one-sided rule for children: "<div></div>" against "<div><p>a</p></div>" is
            // ignored, while a child only the expected page has is kept.
            return ignoreAllSurplusChildren && ABSENT.equals(control.getValue());
        case DifferenceConstants.TEXT_VALUE_ID:
        case DifferenceConstants.CDATA_VALUE_ID:
            // Applies only to text whose parent is a script element. Both sides are compared with
            // every \s character removed, so "var  a = 1 ;" equals "var a=1;", but "var a=2;"
            // still differs.
            return ignoreScriptingWhitespace && isScript(control.getNode())
                    && removeWhitespace(control.getValue()).equals(removeWhitespace(test.getValue()));
        default:
            // Every other id, including text changes outside scripts and element name changes, is
            // accepted.
            return false;
        }
    }

    /**
     * @param text
     *            A text node.
     * @return true if the text is the content of a script element.
     */
    private boolean isScript(Node text) {
        // The parent's node name is compared exactly and case-sensitively.
        return "script".equals(text.getParentNode().getNodeName());
    }

    /**
     * @param text
     *            The text.
     * @return the text without whitespace.
     */
    private String removeWhitespace(String text) {
        // By default Java's \s matches only ASCII whitespace, so a non-breaking space is kept.
        return text.replaceAll("\\s", "");
    }

    /**
     * Nothing to do when XMLUnit skips a comparison.
     * 
     * @param control
     *            The control node.
     * @param test
     *            The test node.
     */
    public void skippedComparison(Node control, Node test) {
    }

}
