/*
 * Wraps the JVM's default SAX parser factory so that every parser it builds reports element local
 * names. The wrapped factory is made namespace-aware when this one is constructed, and every
 * setter and getter passes straight through to it. Because setNamespaceAware passes through as
 * well, a caller that turns awareness off gets the JVM's plain behaviour back for the parsers it
 * builds afterwards.
 */
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser factory, chosen through javax.xml.parsers.SAXParserFactory (surefire's
 * argLine). Android's platform parser reports element local names from a plain
 * SAXParserFactory.newInstance(), as the app's feed handlers expect; the JVM's parser does so only
 * when namespace-aware, so this factory is namespace-aware from the start.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance is used rather than newInstance because newInstance consults the same
     * system property that names this class, so it would build another instance of this class and
     * recurse without end.
     */
    private final SAXParserFactory platform = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        platform.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Each call builds a fresh parser from the wrapped factory's current settings, so a
        // setting changed later affects only the parsers built after the change.
        return platform.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        platform.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return platform.isNamespaceAware();
    }

    @Override
    public void setValidating(boolean validating) {
        platform.setValidating(validating);
    }

    @Override
    public boolean isValidating() {
        return platform.isValidating();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        platform.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return platform.getFeature(name);
    }

    @Override
    public void setSchema(Schema schema) {
        platform.setSchema(schema);
    }

    @Override
    public Schema getSchema() {
        return platform.getSchema();
    }
}
