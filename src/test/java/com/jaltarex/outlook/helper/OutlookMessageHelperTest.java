/*
 * Checks that extractTextFromDocument appends one text for each readable PDF, DOCX or DOC file to
 * the given list. It adds nothing and does not throw for a .txt file, an empty byte array or bytes
 * that are not a real PDF. The upper-case "PDF" type still yields the PDF text, so the type match
 * ignores case.
 */
package com.jaltarex.outlook.helper;

import com.jaltarex.support.Documents;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OutlookMessageHelperTest {

    @Test
    void extractsPdfDocxAndDocTextAndSkipsUnsupportedOrEmptyFiles() {
        List<String> texts = new ArrayList<>();
        OutlookMessageHelper.extractTextFromDocument(texts, "a.PDF", "PDF", Documents.quote("pdf"));
        OutlookMessageHelper.extractTextFromDocument(texts, "b.docx", "docx", Documents.quote("docx"));
        OutlookMessageHelper.extractTextFromDocument(texts, "c.doc", "doc", Documents.quote("doc"));
        OutlookMessageHelper.extractTextFromDocument(texts, "d.txt", "txt", "plain".getBytes());
        OutlookMessageHelper.extractTextFromDocument(texts, "e.pdf", "pdf", new byte[0]);
        OutlookMessageHelper.extractTextFromDocument(texts, "f.pdf", "pdf", "not a pdf".getBytes());

        // Each text is stripped before comparing, so only surrounding whitespace may differ from
        // the constants. A list of exactly three shows that the last three calls appended nothing.
        assertEquals(List.of(Documents.PDF_TEXT, Documents.DOCX_TEXT, Documents.DOC_TEXT),
                texts.stream().map(String::strip).toList());
    }
}
