/*
 * Holds fields for a multipart message body: subtype defaults to form-data and index to 1, while
 * name, charset and parts start null.
 */
package app.chat;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Define a multipart message body.
 */
public final class MultipartBody {

    /** The presumptive subtype. */
    private String subtype = "form-data";

    @SuppressWarnings("unused")
    public int index = 1;

    @SuppressWarnings("unused")
    private String name = null;

    @SuppressWarnings("unused")
    private Charset charset = null;

    @SuppressWarnings("unused")
    private List<Object> parts = null;

}
