// Small replacement for Fast Android Networking's request priority (ignored).
package com.androidnetworking.common;

/**
 * Only LOW here; the library also has MEDIUM, HIGH and IMMEDIATE.
 */
public enum Priority {
    LOW
}
