/*
 * Holds one cookie's name, value and attributes in mutable fields. The name is checked once, at
 * construction, and no later value is checked; the only change made to a value is that a domain is
 * lowercased. The constructor relies on isValidToken and then refuses names equal to an attribute
 * keyword. The getters and setters read and write the fields directly.
 */
package javax.servlet.http;

public class Cookie implements Cloneable {
    public Cookie(String name, String value) {
        // A null name throws NullPointerException inside isValidToken before the keyword checks
        // run. Because the comparisons ignore case, a name such as "path" is refused.
        if (!isValidToken(name)
            || "Comment".equalsIgnoreCase(name)
            || "Domain".equalsIgnoreCase(name)
            || "Max-Age".equalsIgnoreCase(name)
            || "Path".equalsIgnoreCase(name)
            || "Secure".equalsIgnoreCase(name)
            || "Version".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("Cookie name '" + name
                + "' contains illegal characters or is a reserved token");
        }
        this.name = name;
        this.value = value;
    }

    /**
     * The fields are strings, ints and a boolean, so Object.clone's field copy yields an
     * independent cookie. The catch cannot fire because the class implements Cloneable.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException x) {
            throw new RuntimeException(x.toString());
        }
    }

    /**
     * Scans from the last character back to the first. It refuses control characters, space, codes
     * 127 and above, and the listed separators; a leading dollar sign is refused separately.
     */
    private static boolean isValidToken(String token) {
        int chars = token.length();
        int c;
        while (--chars >= 0) {
            c = token.charAt(chars);
            if (c <= ' ' || c >= 127
                || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) {
                return false;
            }
        }

        // Check first char
        if (token.length() > 0 && token.charAt(0) == '$') {
            return false;
        }
        return true;
    }

    public String getComment() {
        return comment;
    }

    public String getDomain() {
        return domain;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean getSecure() {
        return secure;
    }

    public String getValue() {
        return value;
    }

    public int getVersion() {
        return version;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDomain(String domain) {
        // A null domain throws NullPointerException here.
        this.domain = domain.toLowerCase();
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private String name;
    private String value;
    private String comment;
    private String domain;
    /**
     * getMaxAge reports -1 until setMaxAge is called.
     */
    private int maxAge = -1;
    private String path;
    private boolean secure;
    private int version = 0;
}
