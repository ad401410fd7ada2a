/*
 * Checks minimized tags in a page against the current mode's DTD. assertValid reads the DTD again
 * on each call and collects the names declared EMPTY. It then scans the page for every tag written
 * as "<name .../>". The first tag whose element isn't EMPTY, or that has no space before "/>",
 * fails. Because the set comes from the mode's DTD, a name that passes in one mode can fail in
 * another.
 */
package dordevia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Html4CompatibilityTester checks the HTML compatibility guidelines of XHTML
 * 1.0 Appendix C that the markup alone shows: only elements declared EMPTY
 * in the mode's DTD are minimized (C.3), and a minimized tag has a space
 * before "/&gt;" (C.2).
 * 
 */
public class Html4CompatibilityTester extends AbstractTester {
    /**
     * A DTD declaration of an EMPTY element; group 1 is its name.
     */
    private static final Pattern EMPTY_ELEMENT_DECLARATION = Pattern
            .compile("<!ELEMENT\\s+(\\w+)\\s+EMPTY\\s*>");
    /**
     * A minimized tag; group 1 is its name, group 2 the space before "/&gt;".
     */
    private static final Pattern MINIMIZED_TAG = Pattern.compile("<(\\w+)[^<>]*?(\\s?)/>");

    /**
     * Verify that a page follows the HTML compatibility guidelines.
     * 
     * @param xhtmlPage
     *            The page to check.
     * @throws IOException
     *             for errors reading the DTD.
     */
    public void assertValid(String xhtmlPage) throws IOException {
        // Built on every call, so a mode change takes effect on the next check.
        Set<String> emptyElements = getEmptyElements();
        Matcher matcher = MINIMIZED_TAG.matcher(xhtmlPage);
        // Each find resumes after the previous match; a page with no minimized tags passes without
        // any assertion.
        while (matcher.find()) {
            String tag = matcher.group(1);
            // Example: "<p />" gives group 1 "p", which the DTD doesn't declare EMPTY, so this
            // fails before the space is checked.
            Assert.assertTrue("Element '" + tag + "' is not EMPTY and must not be minimized: "
                    + matcher.group(), emptyElements.contains(tag));
            // Example: "<br/>" leaves group 2 empty and fails, while "<br />" captures the space;
            // the lazy attribute part stops at the first "/>" it can reach.
            Assert.assertFalse("Minimized element '" + tag + "' needs a space before '/>': "
                    + matcher.group(), matcher.group(2).isEmpty());
        }
    }

    /**
     * @return the names of the elements that the mode's DTD declares EMPTY.
     * @throws IOException
     *             for errors reading the DTD.
     */
    private Set<String> getEmptyElements() throws IOException {
        String dtd;
        try (InputStream in = getDTDUrl().openStream()) {
            // The whole DTD is read into memory as UTF-8, and try-with-resources closes the stream
            // even when reading fails.
            dtd = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> emptyElements = new HashSet<String>();
        Matcher matcher = EMPTY_ELEMENT_DECLARATION.matcher(dtd);
        // Only declarations in the literal form "<!ELEMENT name EMPTY>" are collected; a name
        // declared twice is kept once by the set.
        while (matcher.find()) {
            emptyElements.add(matcher.group(1));
        }
        return emptyElements;
    }

}
