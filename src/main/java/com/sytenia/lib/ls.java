/*
 * Declares an empty public class with no fields or methods.
 */
package com.sytenia.lib;

public class ls {
}
