/*
 * Declares a final class with no members and only a private constructor, so it cannot be
 * instantiated.
 */
package com.sellevan.defense;

public final class UnusedStub {
    private UnusedStub() {
    }
}
