/*
 * Contact details for one supplier inside a SearchResult. A supplier can carry several emails and
 * phone numbers, while name, website and description are single strings; Jackson exposes each
 * description on its JSON property.
 */
package com.jaltarex.records;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

public record SupplierInfo(
        @JsonPropertyDescription("Official name of the company")
        String companyName,
        @JsonPropertyDescription("List of contact email addresses")
        List<String> emails,
        @JsonPropertyDescription("List of contact phone numbers")
        List<String> phoneNumbers,
        @JsonPropertyDescription("Website URL")
        String website,
        @JsonPropertyDescription("Description of what they supply")
        String description
) {
}
