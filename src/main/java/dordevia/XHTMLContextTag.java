/*
 * Names where a fragment sits in an XHTML page. wrap builds the html, head and body markup around
 * the fragment, and xPathPrefix gives the absolute path of the element the fragment fills.
 */
package dordevia;

/**
 * The tag that an XHTML fragment is put into to make a page.
 * 
 */
public enum XHTMLContextTag {
    /**
     * No tag: the fragment is a whole page.
     */
    Null(""),
    /**
     * The fragment is the content of the html element.
     */
    Html("/html"),
    /**
     * The fragment is the content of the head element.
     */
    Head("/html/head"),
    /**
     * The fragment is the content of the body element.
     */
    Body("/html/body");

    /**
     * The absolute XPath of the context element.
     */
    private final String xPathPrefix;

    /**
     * @param xPathPrefix
     *            The absolute XPath of the context element.
     */
    private XHTMLContextTag(String xPathPrefix) {
        this.xPathPrefix = xPathPrefix;
    }

    /**
     * Put a fragment into a page.
     * 
     * @param xhtml
     *            The fragment.
     * @param mode
     *            The mode, which tells what follows the head.
     * @return the page.
     */
    public String wrap(String xhtml, XHTMLMode mode) {
        switch (this) {
        case Html:
            return "<html xmlns=\"http://www.w3.org/1999/xhtml\">" + xhtml + "</html>";
        case Head:
            // Head builds the head, then delegates to Html. An empty frameset follows the head in
            // Frameset mode and an empty body follows it otherwise.
            return Html.wrap("<head>" + xhtml + "</head>"
                    + ((mode == XHTMLMode.Frameset) ? "<frameset></frameset>" : "<body></body>"), mode);
        case Body:
            // Body adds an empty title, so the fragment needs no head of its own; "<p>x</p>"
            // becomes an html element holding "<head><title></title></head><body><p>x</p></body>".
            return Html.wrap("<head><title></title></head><body>" + xhtml + "</body>", mode);
        default:
            // Null returns the fragment unchanged, so it must already be a whole page.
            return xhtml;
        }
    }

    /**
     * @param mode
     *            The mode.
     * @return the absolute XPath of the context element, "" for Null.
     */
    public String xPathPrefix(XHTMLMode mode) {
        return xPathPrefix;
    }

}
