/*
 * Keeps the XHTML mode for its subclasses, runs every mode change through an overridable check,
 * and maps the current mode to a DTD resource on the classpath.
 */
package dordevia;

import java.net.URL;

/**
 * AbstractTester is the base of the testers. It holds the XHTML mode and
 * finds the mode's XHTML 1.0 DTD on the classpath.
 * 
 */
public abstract class AbstractTester {
    /**
     * The classpath folder of the W3C XHTML 1.0 DTDs, as the
     * org.xmlresolver:xmlresolver data jar holds them.
     */
    private static final String DTD_FOLDER = "org/xmlresolver/www.w3.org/TR/xhtml1/DTD/";
    /**
     * The current mode, Strict by default.
     */
    protected XHTMLMode mode = XHTMLMode.Strict;

    /**
     * @return the current mode.
     */
    public XHTMLMode getMode() {
        return mode;
    }

    /**
     * Set the mode, if the tester allows a change now.
     * 
     * @param mode
     *            The new mode.
     */
    public void setMode(XHTMLMode mode) {
        // The check runs before the assignment, so a subclass that throws leaves the old mode in
        // place.
        checkSetModeAllowed();
        this.mode = mode;
    }

    /**
     * Throw if the mode may not be changed now. Any change is allowed here.
     */
    protected void checkSetModeAllowed() {
    }

    /**
     * @return the URL of the current mode's XHTML 1.0 DTD.
     */
    public URL getDTDUrl() {
        // For Strict this resolves ".../xhtml1-strict.dtd"; ClassLoader.getResource returns null
        // if no such resource is on the classpath.
        return AbstractTester.class.getClassLoader().getResource(
                DTD_FOLDER + "xhtml1-" + mode.getName().toLowerCase() + ".dtd");
    }

}
