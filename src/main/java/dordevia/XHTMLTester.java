package dordevia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.xml.sax.SAXException;

/**
 * XHTMLTester runs XHTML unit tests.
 * <p>
 * <b>Whitespace</b>
 * <br>Whitespace characters, such as new line and tabs are not compared. This
 * class sets that as the XMLUnit default. This policy can be overridden using
 * the static method setIgnoreWhitespace().
 * <p>
 * See also: <a href="http://xmlunit.sourceforge.net/">http://xmlunit.sourceforge.net</a>
 * 
 */
public class XHTMLTester extends AbstractTester {
    private static final String ENCODING_ATTRIBUTE = "encoding";
    private static final String XML_DECLARATION_TAG = "<?xml";
    private static final String XHTML_VERSION = "1.0";
    /**
     * Null means fragments are not wrapped in an enclosing tag. The mode may be changed only while
     * the context is Null.
     */
    private XHTMLContextTag context = XHTMLContextTag.Null;
    private boolean ignoreAllSurplusAttributes = false;
    private boolean ignoreAllAttributeValues = false;
    private String[] ignoreAttributeValues = null;
    /**
     * Validation before each assert is on by default. It doubles the parse work per page.
     */
    private boolean validateBeforeAssert = true;
    private boolean ignoreAllSurplusChildren = false;
    private boolean validateHtml4Compatibility = false;
    private boolean ignoreScriptingWhitespace = false;

    static {
        // ignore whitespace in XMLUnit comparisons by default
        XHTMLTester.setIgnoreWhitespace(true);
    }

    /**
     * Verify that the input is valid XHTML.
     * 
     * @param xhtml
     *            Reader for the XHTML
     * 
     * @throws SAXException
     *             for parsing errors.
     * @throws ParserConfigurationException
     *             for parser configuration errors.
     * @throws IOException
     *             for read errors.
     */
    public void assertValid(Reader xhtml) throws SAXException,
            ParserConfigurationException, IOException {
        // This reads the whole reader and closes it before validating.
        assertValid(buildString(xhtml));
    }

    /**
     * Build a string from a reader. Each line is terminated with a newline.
     * 
     * @param xhtml
     *            Reader for the XHTML
     * @return the corresponding string.
     * @throws IOException
     *             for read errors.
     */
    private String buildString(Reader xhtml) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();
        // Lines are rejoined with '\n', so CR LF input becomes LF, and a final newline is added
        // even when the input lacked one. An empty reader gives "". Closing the BufferedReader
        // also closes the caller's reader.
        BufferedReader br = new BufferedReader(xhtml);
        String line = br.readLine();
        while (line != null) {
            stringBuffer.append(line);
            stringBuffer.append('\n');
            line = br.readLine();
        }
        br.close();
        return stringBuffer.toString();
    }

    /**
     * Verify that the input is valid XHTML.
     * 
     * @param xhtml
     *            the XHTML
     * @throws SAXException
     *             for parsing errors.
     * @throws ParserConfigurationException
     *             for parser configuration errors.
     * @throws IOException
     *             for read errors.
     */
    public void assertValid(String xhtml)  throws SAXException,
            ParserConfigurationException, IOException {
        String xhtmlPage = wrapIntoPageWithDoctype(xhtml);
        assertCompletePageValid(xhtmlPage);
    }

    /**
     * Wrap xhtml in the current context tag.
     * 
     * @param xhtml
     *            The xhtml to wrap.
     * @return the xhtml in a wrapped context.
     */
    private String wrapIntoPage(String xhtml) {
        // Only the Null context leaves an empty fragment with no element at all, so only that case
        // is padded.
        if ((getContextTag() == XHTMLContextTag.Null)
                && ("".equals(xhtml))) {
            xhtml = " "; // can't have empty page.
        }
        return context.wrap(xhtml, mode);
    }

    /**
     * Verify that an entire page is valid XHTML.
     * 
     * @param xhtmlPage
     *            The page to be validated.
     * @throws SAXException
     *             for parsing errors.
     * @throws ParserConfigurationException
     *             for parser configuration errors.
     * @throws IOException
     *             for read errors.
     */
    private void assertCompletePageValid(String xhtmlPage) throws SAXException,
            ParserConfigurationException, IOException {
        // assertXMLValid throws on invalid XML, so the HTML 4 check only ever sees well-formed,
        // valid pages.
        XMLAssert.assertXMLValid(xhtmlPage);
        if (validateHtml4Compatibility) {
            assertHtml4Compatibility(xhtmlPage);
        }
    }

    /**
     * Assert XHTML has HTML 4 compatibility.
     * 
     * @param xhtmlPage
     *            The page to be validated.
     * @throws IOException
     *             for read errors.
     */
    private void assertHtml4Compatibility(String xhtmlPage)
            throws IOException {
        // A new checker is built on every call and given this tester's current mode.
        Html4CompatibilityTester html4CompatibilityTester = new Html4CompatibilityTester();
        html4CompatibilityTester.setMode(getMode());
        html4CompatibilityTester.assertValid(xhtmlPage);
    }

    /**
     * @return the XHTML version we are testing against.
     */
    public String getXHTMLVersion() {
        return XHTML_VERSION;
    }

    /**
     * Set the context tag after verifying that the mode supports it.
     * 
     * @param context
     *            The context tag.
     */
    public void setContextTag(XHTMLContextTag context) {
        // Verification runs before the assignment, so a rejected tag throws and leaves the
        // previous context in place.
        verifyContext(context);
        this.context = context;
    }

    /**
     * Verify that mode supports the context tag and throw if it doesn't.
     * 
     * @param context
     *            The context tag.
     */
    private void verifyContext(XHTMLContextTag context) {
        if (!mode.isContextTagSupported(context)) {
            throw new DordeViaException("Context tag '" + context
                    + "' not supported in mode '" + mode.getName() + "'.");
        }
    }

    /**
     * @return The context tag.
     */
    public XHTMLContextTag getContextTag() {
        return context;
    }

    /**
     * Assert two XHTML fragments are equal.
     * 
     * @param xmlExpected
     *            The expected XHTML.
     * @param xmlActual
     *            The actual XHTML.
     * @throws Exception
     *             If some bad thing happens.
     */
    public void assertXHTMLEqual(String xmlExpected, String xmlActual)
            throws Exception {
        String expectedPage = wrapIntoPageWithDoctype(xmlExpected);
        String actualPage = wrapIntoPageWithDoctype(xmlActual);
        // Validation runs first, so malformed input fails as invalid XHTML rather than showing up
        // as a difference.
        if (validateBeforeAssert) {
            assertCompletePageValid(expectedPage);
            assertCompletePageValid(actualPage);
        }
        assertPagesEqual(expectedPage, actualPage);
    }

    /**
     * Assert two pages of XHTML are identical.
     * 
     * @param expectedPage
     *            The expected XHTML page.
     * @param actualPage
     *            The actual XHTML page.
     * @throws SAXException
     *             for parsing errors.
     * @throws IOException
     *             for read errors.
     * @throws ParserConfigurationException
     *             for parser configuration errors.
     */
    private void assertPagesEqual(String expectedPage, String actualPage)
            throws SAXException, IOException, ParserConfigurationException {
        DifferenceListener listener = createDifferenceListener();

        Diff diff = new Diff(expectedPage, actualPage);
        // The listener must be installed before identical() runs the comparison. It decides which
        // differences the tester's ignore settings let through.
        diff.overrideDifferenceListener(listener);
        if (!diff.identical()) {
            // The failure message is XMLUnit's description of the differences found.
            Assert.fail(diff.toString());
        }
    }

    /**
     * Create a difference listener, set up according to the tester settings.
     * 
     * @return a new difference listener.
     */
    private XHTMLDifferenceListener createDifferenceListener() {
        // A new listener is built for each comparison, so the flags are read at assert time, not
        // when they were set.
        XHTMLDifferenceListener differenceListener = new XHTMLDifferenceListener();

        if (ignoreAllSurplusAttributes) {
            differenceListener.ignoreAllSurplusAttributes();
        }
        if (ignoreAllAttributeValues) {
            differenceListener.ignoreAllAttributeValues();
        }
        if (ignoreAttributeValues != null) {
            differenceListener.ignoreAttributeValues(ignoreAttributeValues);
        }
        if (ignoreAllSurplusChildren) {
            differenceListener.ignoreAllSurplusChildren();
        }
        if (ignoreScriptingWhitespace) {
            differenceListener.ignoreScriptingWhitespace();
        }

        return differenceListener;
    }

    /**
     * Wrap a page of XHTML in a document, applying context tag as appropriate.
     * 
     * @param xhtml
     *            The xhtml to use.
     * @return the wrapped xhtml.
     * 
     */
    private String wrapIntoPageWithDoctype(String xhtml) {
        // The steps run in this order: wrap in the context tag, then drop any XML declaration,
        // then drop any doctype, then prepend our own doctype. The declaration must go first
        // because it precedes the doctype, so only after removing it does the doctype start the
        // page. Prepending without both removals would leave a second doctype or a declaration
        // after the doctype.
        return getDoctypePreamble()
                + removeDocType(removeXmlDeclaration(wrapIntoPage(xhtml)));
    }

    /**
     * @param xhtmlPage
     *            The xhtmlPage to remove the doctype from.
     * 
     * @return the page without a doctype.
     */
    private String removeDocType(String xhtmlPage) {
        // Only the trimmed text is tested, but indexOf finds the first '>' anywhere. So the
        // doctype must be the first markup, and any whitespace before it is cut away with it.
        if (xhtmlPage.trim().startsWith("<!DOCTYPE")) {
            int indexDoctypeEnd = xhtmlPage.indexOf(">");
            return xhtmlPage.substring(indexDoctypeEnd + 1);
        }
        return xhtmlPage;
    }

    /**
     * @param xhtmlPage
     *            The xhtmlPage to remove the XML declaration from.
     * 
     * @return the page without an XML declaration.
     */
    private String removeXmlDeclaration(String xhtmlPage) {
        if (hasXmlDeclaration(xhtmlPage)) {
            // The first '>' closes the "?>" of the declaration, which hasXmlDeclaration has found
            // at the start, ignoring leading whitespace.
            int indexXmlDeclarationEnd = xhtmlPage.indexOf(">");
            return xhtmlPage.substring(indexXmlDeclarationEnd + 1);
        }
        return xhtmlPage;
    }

    /**
     * @param xhtmlPage
     *            The page to check for an XML declaration.
     * @return true if the page has an XML declaration
     */
    private boolean hasXmlDeclaration(String xhtmlPage) {
        return xhtmlPage.trim().startsWith(XML_DECLARATION_TAG);
    }

    private String getDoctypePreamble() {
        // The page's own doctype is replaced by one pointing at getDTDUrl(), so validation always
        // uses that DTD.
        return "<!DOCTYPE html SYSTEM \"" + getDTDUrl().toExternalForm()
                + "\">\n";
    }

    /**
     * Set XMLUnit's ignore whitespace property.
     * 
     * @param ignoreWhitespace
     *            the new whitespace property.
     */
    public static void setIgnoreWhitespace(boolean ignoreWhitespace) {
        // This sets a static XMLUnit property, so it affects every XMLUnit comparison in the JVM,
        // not only this tester. The static initializer sets it to true when the class loads.
        XMLUnit.setIgnoreWhitespace(ignoreWhitespace);
    }

    /**
     * @return whether the XMLUnit ignore whitespace property is set.
     */
    public static boolean getIgnoreWhitespace() {
        return XMLUnit.getIgnoreWhitespace();
    }

    /**
     * Set whether surplus attributes should be ignored during tests for
     * equality.
     * 
     * @param ignoreSurplusAttributes
     *            Ignores surplus attributes if true.
     */
    public void setIgnoreAllSurplusAttributes(boolean ignoreSurplusAttributes) {
        this.ignoreAllSurplusAttributes = ignoreSurplusAttributes;
    }

    /**
     * @return whether surplus attributes are ignored during tests for equality.
     */
    public boolean getIgnoreAllSurplusAttributes() {
        return ignoreAllSurplusAttributes;
    }

    /**
     * @return whether all attribute values should be ignored during tests for
     *         equality.
     */
    public boolean getIgnoreAllAttributeValues() {
        return ignoreAllAttributeValues;
    }

    /**
     * Set whether attribute values should be ignored during tests for equality.
     * 
     * @param ignoreAttributeValues
     *            Ignores any attribute values if true.
     */
    public void setIgnoreAllAttributeValues(boolean ignoreAttributeValues) {
        this.ignoreAllAttributeValues = ignoreAttributeValues;
    }

    /**
     * Set which attributes' values should be ignored during tests for equality.
     * 
     * @param attributeNames
     *            Ignores the values for these attributes when testing for
     *            equality.
     */
    public void setIgnoreAttributeValues(String[] attributeNames) {
        // The array is kept by reference. Changes the caller makes to it later apply to later
        // comparisons. Null means no attributes are singled out.
        this.ignoreAttributeValues = attributeNames;
    }

    /**
     * Assert that an xPathExpressionString exists in the XHTML page represented
     * by the reader.
     * 
     * @param xPathExpression
     *            The XPath expression to search for. Expressions not starting
     *            with a single '/' are matched from the context tag.
     * @param xhtmlPage
     *            A reader containing an XHTML Page.
     * @throws Exception
     *             if the assertion fails or some other bad thing happens.
     */
    public void assertXpathExists(String xPathExpression, Reader xhtmlPage) throws Exception {
        assertXpathExists(xPathExpression, buildString(xhtmlPage));
    }

    /**
     * Assert that an xPathExpressionString exists in the XHTML page.
     * 
     * @param xPathExpression
     *            The XPath expression to search for. Expressions not starting
     *            with a single '/' are matched from the context tag.
     * @param xhtmlPage
     *            A string containing an XHTML Page.
     * @throws Exception
     *             if the assertion fails or some other bad thing happens.
     */
    public void assertXpathExists(String xPathExpression, String xhtmlPage)
            throws Exception {
        String xhtml = wrapIntoPageWithDoctype(xhtmlPage);
        if (validateBeforeAssert) {
            assertCompletePageValid(xhtml);
        }

        String absoluteXPathExpression = makeXPathExpressionAbsolute(xPathExpression);
        // Namespaces are stripped, and the doctype added above is removed again, only for the
        // XPath evaluation. Validation, when enabled, has already run on the page with both
        // present.
        xhtml = stripNameSpaces(xhtml);
        XMLAssert.assertXpathExists(absoluteXPathExpression,
                removeDocType(xhtml));
    }

    /**
     * Convert xPathExpression to an absolute expression that can be evaluated
     * from the document root.
     * 
     * @param xPathExpression
     *            The expression to make absolute.
     * @return the absolute expression.
     */
    private String makeXPathExpressionAbsolute(String xPathExpression) {
        // The order of the checks matters: "//" also starts with '/', so the absolute test must
        // rule it out first. Examples with context prefix P: "/html/body" stays unchanged, "//td"
        // becomes P + "//td", and "td" becomes P + "/td".
        if (isAbsoluteXPathExpression(xPathExpression)) {
            return xPathExpression;
        }
        if (isAnywhereXPathExpression(xPathExpression)) {
            return xPathPrefix() + xPathExpression;
        }
        return xPathPrefix() + '/' + xPathExpression;
    }

    /**
     * @return the prefix which when concatenated to the left of an XPath
     *         expression forms an absolute XPath.
     */
    private String xPathPrefix() {
        return getContextTag().xPathPrefix(mode);
    }

    /**
     * @param xPathExpression
     *            the expression to check.
     * @return true if the expression starts with '//', and will be evaluated
     *         anywhere in a page.
     */
    private boolean isAnywhereXPathExpression(String xPathExpression) {
        return xPathExpression.startsWith("//");
    }

    /**
     * @param xPathExpression
     *            the expression to check.
     * @return true if the expression is absolute.
     */
    private boolean isAbsoluteXPathExpression(String xPathExpression) {
        // An empty expression, or the single character "/", makes charAt throw
        // StringIndexOutOfBoundsException here. Otherwise short-circuiting means charAt(1) is read
        // only when the first character is '/'.
        return ((xPathExpression.charAt(0) == '/') && (xPathExpression
                .charAt(1) != '/'));
    }

    /**
     * @return whether validation before assert is enabled.
     */
    public boolean getValidateBeforeAssert() {
        return validateBeforeAssert;
    }

    /**
     * Enables or disable validation before assert.
     * 
     * @param validateBeforeAssert
     *            true to enable, false to disable.
     */
    public void setValidateBeforeAssert(boolean validateBeforeAssert) {
        this.validateBeforeAssert = validateBeforeAssert;
    }

    /**
     * @return whether surplus elements are ignored during tests for equality.
     */
    public boolean getIgnoreAllSurplusChildren() {
        return ignoreAllSurplusChildren;
    }

    /**
     * Set whether surplus elements should be ignored during tests for equality
     * testing.
     * 
     * @param ignoreSurplusChildren
     *            Ignores surplus elements if true.
     */
    public void setIgnoreAllSurplusChildren(boolean ignoreSurplusChildren) {
        this.ignoreAllSurplusChildren = ignoreSurplusChildren;
    }

    /**
     * Assert that an xPathExpressionString exists in the XHTML page represented
     * by the reader and evaluates to a specified value.
     * 
     * @param expectedValue
     *            The expected value.
     * @param xPathExpression
     *            The XPath expression to search for. Expressions not starting
     *            with a single '/' are matched from the context tag.
     * @param xhtmlPage
     *            A reader containing an XHTML Page.
     * @throws Exception
     *             if the assertion fails or some other bad thing happens.
     */
    public void assertXpathEvaluatesTo(String expectedValue, String xPathExpression, Reader xhtmlPage) 
    throws Exception {
        assertXpathEvaluatesTo(expectedValue, xPathExpression, buildString(xhtmlPage));	
    }
    
    /**
     * Assert that an xPathExpressionString exists in the XHTML page and
     * evaluates to a specified value.
     * 
     * @param expectedValue
     *            The expected value.
     * @param xPathExpression
     *            The XPath expression to search for. Expressions not starting
     *            with a single '/' are matched from the context tag.
     * @param xhtmlPage
     *            A string containing an XHTML Page.
     * @throws Exception
     *             if the assertion fails or some other bad thing happens.
     */
    public void assertXpathEvaluatesTo(String expectedValue, String xPathExpression, String xhtmlPage)
            throws Exception {
        String xhtml = wrapIntoPageWithDoctype(xhtmlPage);

        if (validateBeforeAssert) {
            assertCompletePageValid(xhtml);
        }

        String absoluteXPathExpression = makeXPathExpressionAbsolute(xPathExpression);
        xhtml = stripNameSpaces(xhtml);
        XMLAssert.assertXpathEvaluatesTo(expectedValue, absoluteXPathExpression, removeDocType(xhtml));

    }
    
    /**
     * @param xhtmlPage
     *            The page to strip namespaces from.
     * @return the xhtmlPage with namespaces removed.
     */
    private String stripNameSpaces(String xhtmlPage) {
        // This matches only unprefixed xmlns="..." declarations, allowing whitespace around '='.
        // The lazy ".*?" stops at the next quote, so each declaration is removed on its own. For
        // example, <html xmlns="x"> becomes <html >, after which unprefixed XPath names can match
        // the elements.
        return xhtmlPage.replaceAll("xmlns\\s*=\\s*\".*?\"", "");
    }

    /**
     * Override to support XHTMLTester modes.
     */
    protected void checkSetModeAllowed() {
        // A context tag was checked against the mode in force when it was set. Changing the mode
        // while a tag is set could leave a pairing that verifyContext would reject, so a mode
        // change is allowed only while the context is Null.
        if (context != XHTMLContextTag.Null) {
            throw new DordeViaException(
                    "Mode can only be changed when context tag is not set.");
        }
    }
    
    /**
     * Set whether assertions should have HTML 4 validation or not.
     * 
     * @param validateHtml4Compatibility if true, enable validation.
     */
    public void setValidateHtml4Compatibility(boolean validateHtml4Compatibility) {
        this.validateHtml4Compatibility = validateHtml4Compatibility;
    }

    /**
     * Assert a page has an XML declaration.
     * 
     * @param xhtmlPage
     *            The xhtmlPage to check.
     */
    public void assertXmlDeclaration(String xhtmlPage) {
        Assert.assertTrue(
                "Page should have an XML declaration tag",
                hasXmlDeclaration(xhtmlPage));
    }

    /**
     * Assert a page has an XML declaration with an expected encoding.
     * 
     * @param xhtmlPage
     *            The xhtmlPage to check.
     * @param expectedEncoding
     *            The expected encoding to check for.
     */
    public void assertXmlDeclaration(String xhtmlPage, String expectedEncoding) {
        assertXmlDeclaration(xhtmlPage);
        // This is null when the declaration has no encoding attribute, so an expected encoding of
        // null passes.
        String actualEncoding = getEncoding(xhtmlPage);
        Assert.assertEquals(
                "XML Encoding",
                expectedEncoding,
                actualEncoding);
    }
    
    /**
     * Get the encoding set for a page.
     * 
     * @param xhtmlPage
     * 
     * @return the encoding, or null if not set.
     */
    private String getEncoding(String xhtmlPage) {
        if (!hasXmlDeclaration(xhtmlPage)) {
            return null;
        }
        int indexXmlDeclarationEnd = xhtmlPage.indexOf(">");
        // The substring stops before '>', so the '?' of "?>" stays in the text. The pattern's
        // trailing ".*" absorbs it.
        String xmlDeclarationElement = xhtmlPage.substring(0, indexXmlDeclarationEnd);
        return getAttributeValue(xmlDeclarationElement, ENCODING_ATTRIBUTE);
    }

    /**
     * @param xmlElement
     *            The element to get the attribute from.
     * @param attributeName
     *            The attribute to get the value of.
     * @return the attribute value or null if the attribute doesn't exist.
     */
    private String getAttributeValue(String xmlElement, String attributeName) {
        // matches() must cover the whole string, hence the leading and trailing ".*". \b stops a
        // name such as "xencoding" from matching. Only double-quoted values are found. '.' does
        // not cross line breaks, so a declaration spanning lines yields null. Example: <?xml
        // version="1.0" encoding="UTF-8"? gives "UTF-8".
        Pattern encodingPattern = Pattern.compile(".*\\b"
                + attributeName + "=\"([^\"]*)\".*");
        Matcher matcher = encodingPattern.matcher(xmlElement);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    /**
     * @return true if scripting white space is ignored.
     */
    public boolean getIgnoreScriptingWhitespace() {
        return ignoreScriptingWhitespace;
    }

    /**
     * @param ignoreScriptingWhitespace set whether to ignore scripting white space.
     */
    public void setIgnoreScriptingWhitespace(boolean ignoreScriptingWhitespace) {
        this.ignoreScriptingWhitespace = ignoreScriptingWhitespace;
    }

}
