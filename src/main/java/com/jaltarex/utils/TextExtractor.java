package com.jaltarex.utils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the plain text of PDF, DOCX and DOC documents; a stream that is not of the named format
 * throws.
 */
public class TextExtractor {

    public static String extractTextFromPdf(InputStream is) throws IOException {
        try (PDDocument document = Loader.loadPDF(is.readAllBytes())) {
            return new PDFTextStripper().getText(document);
        }
    }

    public static String extractTextFromDocx(InputStream is) throws IOException {
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(is))) {
            return extractor.getText();
        }
    }

    public static String extractTextFromDoc(InputStream is) throws IOException {
        try (WordExtractor extractor = new WordExtractor(is)) {
            return extractor.getText();
        }
    }
}
