/*
 * Runs the three kinds of check a caller makes on one body fragment: validation against the Strict
 * DTD, comparison with a copy that has no whitespace between paragraphs, and an XPath read.
 */
import dordevia.XHTMLContextTag;
import dordevia.XHTMLTester;

/**
 * Uses XHTMLTester as a caller's test would and prints what it checked.
 */
public class Example {
    /**
     * @param args
     *            Not used.
     * @throws Exception
     *             if a check fails.
     */
    public static void main(String[] args) throws Exception {
        XHTMLTester tester = new XHTMLTester();
        // With the Body context, each fragment is checked as the content of a body element, and
        // XPath paths such as p[2]/em are read from that body.
        tester.setContextTag(XHTMLContextTag.Body);
        String page = "<p>Caf&eacute;</p>\n<p>Second <em>paragraph</em></p>";
        tester.assertValid(page);
        System.out.println("valid XHTML 1.0 " + tester.getMode().getName() + ": " + page);
        tester.assertXHTMLEqual("<p>Caf&eacute;</p><p>Second <em>paragraph</em></p>", page);
        System.out.println("equal, whitespace aside");
        // XPath reads the page without its DTD, so it takes no entities such as &eacute;
        tester.assertXpathEvaluatesTo("paragraph", "p[2]/em", "<p>Cafe</p><p>Second <em>paragraph</em></p>");
        System.out.println("XPath p[2]/em from the body is 'paragraph'");
    }
}
