/*
 * Lists the three XHTML 1.0 document types. AbstractTester lowercases getName to pick the DTD
 * file, and isContextTagSupported rules out the one pairing whose page has no body.
 */
package dordevia;

/**
 * The XHTML 1.0 document types a page is validated against.
 * 
 */
public enum XHTMLMode {
    /**
     * XHTML 1.0 Strict.
     */
    Strict,
    /**
     * XHTML 1.0 Transitional.
     */
    Transitional,
    /**
     * XHTML 1.0 Frameset.
     */
    Frameset;

    /**
     * @return the name of the mode, as used in messages.
     */
    public String getName() {
        return name();
    }

    /**
     * @param context
     *            The context tag.
     * @return true unless the mode's pages can't hold the context tag: a
     *         frameset page has no body.
     */
    public boolean isContextTagSupported(XHTMLContextTag context) {
        return !((this == Frameset) && (context == XHTMLContextTag.Body));
    }

}
