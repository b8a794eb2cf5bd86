/*
 * Loads the quote test files from the classpath by extension and names the text each is expected
 * to yield, so extraction tests can compare against these constants.
 */
package com.jaltarex.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The small test documents under src/test/resources/documents, made once with LibreOffice.
 */
public final class Documents {
    public static final String PDF_TEXT = "Quote in PDF: 12 chairs";
    public static final String DOCX_TEXT = "Quote in DOCX: 3 desks";
    public static final String DOC_TEXT = "Quote in DOC: 40 pens";

    private Documents() {
    }

    /** The bytes of quote.pdf, quote.docx or quote.doc. */
    public static byte[] quote(String extension) {
        // An extension with no matching resource gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = Documents.class.getResourceAsStream("/documents/quote." + extension)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
