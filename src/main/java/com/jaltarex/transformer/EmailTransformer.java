package com.jaltarex.transformer;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class EmailTransformer {

    /**
     * It replace any character that isn't a letter (a-z, A-Z) or digit (0-9) with an underscore.
     *
     * @param email The email address to transform.
     * @return The transformed email address.
     */
    public static String transform(@NotNull String email) {
        Objects.requireNonNull(email, "Email cannot be null");
        // Converts the email to lowercase and replaces any character that isn't a letter (a-z, A-Z) or digit (0-9) with an underscore.
        return email.toLowerCase(Locale.ROOT).replaceAll("[^a-zA-Z0-9]", "_");
    }
}
