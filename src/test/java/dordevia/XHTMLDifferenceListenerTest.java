/*
 * Checks assertXHTMLEqual with a Body context, one ignore option at a time, showing what each
 * option lets through and what it still rejects. assertNotEqual accepts an AssertionError for any
 * reason. Each test gets a fresh tester, so options don't carry over. The whitespace setting is
 * static, so it is restored in a finally block.
 */
package dordevia;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * assertXHTMLEqual and its ignore options.
 */
public class XHTMLDifferenceListenerTest {
    private final XHTMLTester tester = new XHTMLTester();

    @Before
    public void setUp() {
        tester.setContextTag(XHTMLContextTag.Body);
    }

    private void assertNotEqual(String expected, String actual) {
        assertThrows(AssertionError.class, () -> tester.assertXHTMLEqual(expected, actual));
    }

    @Test
    public void testEqual() throws Exception {
        // Whitespace-only text around the paragraphs is ignored by default, so the indented actual
        // page equals the compact one.
        tester.assertXHTMLEqual("<p class=\"a\">x</p><p>y</p>", "\n  <p class=\"a\">x</p>\n\t<p>y</p>\n");
        AssertionError error = assertThrows(AssertionError.class,
                () -> tester.assertXHTMLEqual("<p>x</p>", "<p>y</p>"));
        assertTrue(error.getMessage(), error.getMessage().contains("Expected text value 'x' but was 'y'"));
        error = assertThrows(AssertionError.class,
                () -> tester.assertXHTMLEqual("<p>x</p>", "<p><p>x</p></p>"));
        assertTrue(error.getMessage(), error.getMessage().contains("must match"));
        tester.setValidateBeforeAssert(false);
        // With validation before the assert turned off, the same invalid page compares equal to
        // itself.
        tester.assertXHTMLEqual("<p><p>x</p></p>", "<p><p>x</p></p>");
        // The setting is shared by every tester, so it is restored in finally even if the
        // assertion fails.
        XHTMLTester.setIgnoreWhitespace(false);
        try {
            assertNotEqual("<p>x</p>", "<p> x </p>");
        } finally {
            XHTMLTester.setIgnoreWhitespace(true);
        }
    }

    @Test
    public void testIgnoreAllSurplusAttributes() throws Exception {
        assertNotEqual("<p>x</p>", "<p class=\"a\" id=\"b\">x</p>");
        tester.setIgnoreAllSurplusAttributes(true);
        tester.assertXHTMLEqual("<p>x</p>", "<p class=\"a\" id=\"b\">x</p>");
        tester.assertXHTMLEqual("<p id=\"b\">x</p>", "<p class=\"a\" id=\"b\">x</p>");
        // An attribute that only the expected page has still counts as a difference.
        assertNotEqual("<p class=\"a\">x</p>", "<p>x</p>");
        // id is surplus, but class differs in value, and the option doesn't hide that.
        assertNotEqual("<p class=\"a\">x</p>", "<p class=\"b\" id=\"c\">x</p>");
    }

    @Test
    public void testIgnoreAllAttributeValues() throws Exception {
        tester.setIgnoreAllAttributeValues(true);
        tester.assertXHTMLEqual("<p class=\"a\" id=\"i1\">x</p>", "<p class=\"b\" id=\"i2\">x</p>");
        assertNotEqual("<p class=\"a\">x</p>", "<p class=\"a\">y</p>");
        // Ignoring values doesn't hide an attribute missing from the actual page.
        assertNotEqual("<p class=\"a\">x</p>", "<p>x</p>");
    }

    @Test
    public void testIgnoreAttributeValues() throws Exception {
        tester.setIgnoreAttributeValues(new String[] {"id", "title"});
        tester.assertXHTMLEqual("<p id=\"i1\" title=\"a\">x</p>", "<p id=\"i2\" title=\"b\">x</p>");
        // class isn't in the list, so its value still counts.
        assertNotEqual("<p class=\"a\">x</p>", "<p class=\"b\">x</p>");
    }

    @Test
    public void testIgnoreAllSurplusChildren() throws Exception {
        assertNotEqual("<div><p>a</p></div>", "<div><p>a</p><p>b</p></div>");
        tester.setIgnoreAllSurplusChildren(true);
        tester.assertXHTMLEqual("<div><p>a</p></div>", "<div><p>a</p><p>b</p></div>");
        // The ul is a surplus child of body.
        tester.assertXHTMLEqual("<p>a</p>", "<p>a</p><ul><li>x</li></ul>");
        tester.assertXHTMLEqual("<div></div>", "<div><p>a</p></div>");
        // Here the ul exists only in the expected page, so it isn't surplus.
        assertNotEqual("<div><p>a</p><ul><li>x</li></ul></div>", "<div><p>a</p></div>");
        // Surplus children don't hide changed text: "a" against "b" still fails.
        assertNotEqual("<div><p>a</p></div>", "<div><p>b</p><p>c</p></div>");
    }

    @Test
    public void testIgnoreScriptingWhitespace() throws Exception {
        String script = "<script type=\"text/javascript\">var a=1;</script>";
        String spaced = "<script type=\"text/javascript\">var  a = 1 ;</script>";
        assertNotEqual(script, spaced);
        tester.setIgnoreScriptingWhitespace(true);
        tester.assertXHTMLEqual(script, spaced);
        assertNotEqual(script, "<script type=\"text/javascript\">var a=2;</script>");
        // Text outside a script keeps its whitespace differences.
        assertNotEqual("<p>a b</p>", "<p>ab</p>");
    }
}
