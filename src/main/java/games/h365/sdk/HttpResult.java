package games.h365.sdk;

public class HttpResult {
    /**
     * HTTP status code, 0 when nothing answered.
     */
    public int statusCode = 0;
    public String data = "";
    /**
     * Stays "" on success; the error text or the failing status otherwise.
     */
    public String exception = "";
}
