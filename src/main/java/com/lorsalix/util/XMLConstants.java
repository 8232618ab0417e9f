package com.lorsalix.util;

/**
 * Marks a class that reads its settings from XML elements. It declares no constants yet.
 */
public interface XMLConstants {
}
