// Part of the stand-in servers (see StubServer): writes compact XML, with no text between
// elements, as the app's handlers read some numbers without trimming them.
package stubs.server;

class Xml {
    private final StringBuilder sb = new StringBuilder();

    Xml open(String name, String... attributes) {
        sb.append('<').append(name);
        attributes(attributes);
        sb.append('>');
        return this;
    }

    Xml empty(String name, String... attributes) {
        sb.append('<').append(name);
        attributes(attributes);
        sb.append("/>");
        return this;
    }

    private void attributes(String[] attributes) {
        for (int i = 0; i < attributes.length; i += 2) {
            sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    Xml element(String name, Object text) {
        return open(name).text(String.valueOf(text)).close(name);
    }

    Xml text(String text) {
        sb.append(escape(text));
        return this;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
