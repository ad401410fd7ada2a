/*
 * Drives the Appendix C checks through XHTMLTester with a Body context and the option on. A
 * failure is recognized by an AssertionError whose message quotes the offending tag name. The
 * cases cover the space rule, minimized elements that aren't EMPTY, the check running inside the
 * comparison and XPath asserts, and each mode's own set of EMPTY elements.
 */
package dordevia;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The XHTML 1.0 Appendix C checks that setValidateHtml4Compatibility(true) turns on.
 */
public class Html4CompatibilityTesterTest {
    private final XHTMLTester tester = new XHTMLTester();

    @Before
    public void setUp() {
        tester.setContextTag(XHTMLContextTag.Body);
        tester.setValidateHtml4Compatibility(true);
    }

    private void assertIncompatible(String xhtml, String tag) {
        assertIncompatible(() -> tester.assertValid(xhtml), tag);
    }

    private void assertIncompatible(ThrowingRunnable assertion, String tag) {
        // assertThrows fails the test if the check passes, and the quoted name tells this failure
        // apart from one about another tag.
        AssertionError error = assertThrows(AssertionError.class, assertion);
        assertTrue(error.getMessage(), error.getMessage().contains("'" + tag + "'"));
    }

    @Test
    public void testMinimizedTags() throws Exception {
        tester.assertValid("<p>a<br />b<img src=\"a.png\" alt=\"a\" /></p><hr />");
        // The scan only matches minimized tags, so empty elements written with end tags pass.
        tester.assertValid("<p></p><div></div>");
        assertIncompatible("<p>a<br/>b</p>", "br");
        assertIncompatible("<p><img src=\"a.png\" alt=\"a\"/></p>", "img");
        // p isn't declared EMPTY, so it fails even with the space.
        assertIncompatible("<p />", "p");
        assertIncompatible("<script type=\"text/javascript\" src=\"a.js\" />", "script");
    }

    @Test
    public void testOtherAssertsAndOptionOff() throws Exception {
        // Both sides are the same page, so the failure can only come from the compatibility check.
        assertIncompatible(() -> tester.assertXHTMLEqual("<p>a<br/>b</p>", "<p>a<br/>b</p>"), "br");
        assertIncompatible(() -> tester.assertXpathExists("//br", "<p>a<br/>b</p>"), "br");
        tester.setValidateHtml4Compatibility(false);
        tester.assertValid("<p>a<br/>b</p><p />");
    }

    @Test
    public void testModes() throws Exception {
        // The context tag goes back to Null first, since the mode can change only while no context
        // tag is set.
        tester.setContextTag(XHTMLContextTag.Null);
        tester.setMode(XHTMLMode.Transitional);
        tester.setContextTag(XHTMLContextTag.Body);
        tester.assertValid("<p>a<basefont size=\"3\" />b</p>");
        assertIncompatible("<p>a<basefont size=\"3\"/>b</p>", "basefont");

        tester.setContextTag(XHTMLContextTag.Null);
        tester.setMode(XHTMLMode.Frameset);
        String page = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>"
                + "<frameset>%s</frameset></html>";
        tester.assertValid(String.format(page, "<frame src=\"b.html\" />"));
        assertIncompatible(String.format(page, "<frame src=\"b.html\"/>"), "frame");
        // frameset isn't EMPTY in the Frameset DTD, so even its spaced minimized form fails.
        assertIncompatible(String.format(page, "<frameset />"), "frameset");
    }
}
