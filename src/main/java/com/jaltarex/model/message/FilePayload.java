/*
 * Holds one file as a name, a MIME type and Base64 text, filled in through chained with-setters
 * that change this same object and return it. Equality and hashing use all three fields, so two
 * payloads with equal values act as the same key in sets and maps.
 */
package com.jaltarex.model.message;

import java.util.Objects;

public class FilePayload {
    private String fileName;
    private String fileType; // MIME type like "application/pdf"
    private String base64Data;

    public String getFileName() {
        return fileName;
    }

    public FilePayload withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileType() {
        return fileType;
    }

    public FilePayload withFileType(String fileType) {
        this.fileType = fileType;
        return this;
    }

    public String getBase64Data() {
        return base64Data;
    }

    public FilePayload withBase64Data(String base64Data) {
        this.base64Data = base64Data;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass means an instance never equals a subclass instance, even when all
        // fields match.
        if (o == null || getClass() != o.getClass()) return false;
        FilePayload that = (FilePayload) o;
        return Objects.equals(fileName, that.fileName) && Objects.equals(fileType, that.fileType) && Objects.equals(base64Data, that.base64Data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, fileType, base64Data);
    }

}
