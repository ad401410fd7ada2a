/*
 * Exercises XHTMLTester beyond comparison: DTD validation of fragments and whole pages, and the
 * rule tying mode changes to context tags. It also covers XPath asserts read from the context
 * element and the XML declaration check. JUnit makes a new instance for each test, so every test
 * starts with a Strict tester.
 */
package dordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

/**
 * Validation, modes, context tags, XPath and the XML declaration.
 */
public class XHTMLTesterTest {
    private static final String FRAMESET_PAGE = "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
            + "<head><title>t</title></head><frameset><frame src=\"a.html\" /></frameset></html>";
    private final XHTMLTester tester = new XHTMLTester();

    @Test
    public void testAssertValid() throws Exception {
        tester.setContextTag(XHTMLContextTag.Body);
        // Named entities such as &eacute;, &nbsp; and &euro; resolve through the DTD, so they are
        // valid here.
        tester.assertValid("<p>Caf&eacute;&nbsp;5&euro;</p>");
        // A Reader with CRLF line breaks is accepted just like a String.
        tester.assertValid(new StringReader("<p>a</p>\r\n<p>b</p>\r\n"));
        AssertionError error = assertThrows(AssertionError.class,
                () -> tester.assertValid("<p><div>x</div></p>"));
        // A div inside p breaks the Strict content model, and the message says the content "must
        // match".
        assertTrue(error.getMessage(), error.getMessage().contains("must match"));

        tester.setContextTag(XHTMLContextTag.Null);
        // With Null the page is validated as given, XML declaration and DOCTYPE included.
        tester.assertValid("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
                + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>"
                + "<body><p>x</p></body></html>");
        // An empty page is not a document, so it fails validation.
        assertThrows(AssertionError.class, () -> tester.assertValid(""));
    }

    @Test
    public void testModesAndContextTags() throws Exception {
        tester.setContextTag(XHTMLContextTag.Body);
        // center is Transitional only, so Strict rejects it.
        assertThrows(AssertionError.class, () -> tester.assertValid("<center>x</center>"));
        DordeViaException refused = assertThrows(DordeViaException.class,
                () -> tester.setMode(XHTMLMode.Transitional));
        assertEquals("Mode can only be changed when context tag is not set.", refused.getMessage());
        assertEquals(XHTMLMode.Strict, tester.getMode());

        tester.setContextTag(XHTMLContextTag.Null);
        tester.setMode(XHTMLMode.Transitional);
        tester.setContextTag(XHTMLContextTag.Body);
        tester.assertValid("<center>x</center>");
        tester.setContextTag(XHTMLContextTag.Null);
        // A frameset page needs the Frameset DTD, so Transitional rejects it.
        assertThrows(AssertionError.class, () -> tester.assertValid(FRAMESET_PAGE));

        tester.setMode(XHTMLMode.Frameset);
        tester.assertValid(FRAMESET_PAGE);
        refused = assertThrows(DordeViaException.class,
                () -> tester.setContextTag(XHTMLContextTag.Body));
        assertEquals("Context tag 'Body' not supported in mode 'Frameset'.", refused.getMessage());
        assertEquals(XHTMLContextTag.Null, tester.getContextTag());
        // Head is allowed, because wrap puts an empty frameset after the head in this mode.
        tester.setContextTag(XHTMLContextTag.Head);
        tester.assertValid("<title>t</title>");
    }

    @Test
    public void testXpath() throws Exception {
        String page = "<p>one</p><p>two <em>x</em></p>";
        tester.setContextTag(XHTMLContextTag.Body);
        // p[2] is read from body, and its string value joins all descendant text: "two " plus "x"
        // gives "two x".
        tester.assertXpathEvaluatesTo("two x", "p[2]", page);
        tester.assertXpathEvaluatesTo("x", "p[2]/em", new StringReader(page));
        tester.assertXpathExists("//em", page);
        // The path exists because the Body wrapper adds an empty title.
        tester.assertXpathExists("/html/head/title", new StringReader(page));
        // A relative "em" finds nothing, because em isn't a direct child of body.
        assertThrows(AssertionError.class, () -> tester.assertXpathExists("em", page));
        assertThrows(AssertionError.class, () -> tester.assertXpathEvaluatesTo("one", "p[2]", page));
        AssertionError invalid = assertThrows(AssertionError.class,
                () -> tester.assertXpathExists("//p", "<p><p>x</p></p>"));
        assertTrue(invalid.getMessage(), invalid.getMessage().contains("must match"));
    }

    @Test
    public void testXmlDeclaration() {
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html></html>";
        // The declared encoding must match; a mismatch fails with a message starting "XML
        // Encoding".
        tester.assertXmlDeclaration(page, "UTF-8");
        AssertionError error = assertThrows(AssertionError.class,
                () -> tester.assertXmlDeclaration(page, "ISO-8859-1"));
        assertTrue(error.getMessage(), error.getMessage().startsWith("XML Encoding"));
        // A page with no XML declaration fails even when no encoding is given.
        assertThrows(AssertionError.class, () -> tester.assertXmlDeclaration("<html></html>"));
    }
}
