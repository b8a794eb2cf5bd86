/*
 * Names the mail providers the program distinguishes, with DEFAULT as a third, provider-neutral
 * choice.
 */
package com.jaltarex.postgresql;

public enum ProviderType {
    GOOGLE,
    MICROSOFT,
    DEFAULT
}
