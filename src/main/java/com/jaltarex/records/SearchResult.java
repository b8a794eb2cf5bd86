/*
 * Result of a supplier search: an optional location, a normalized category and the matching
 * suppliers. Jackson attaches each description to its JSON property.
 */
package com.jaltarex.records;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

public record SearchResult(
        @JsonPropertyDescription("The city or country location mentioned, if any.")
        String location,
        @JsonPropertyDescription("Normalized category (e.g., stationery, IT equipment, furniture).")
        String category,
        @JsonPropertyDescription("List of suppliers")
        List<SupplierInfo> supplierInfoList
        ) {
}
