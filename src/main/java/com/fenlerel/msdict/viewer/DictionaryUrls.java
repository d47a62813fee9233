/*
 * A constant array holding one base URL for dictionaries.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryUrls
{
    public static final String[] BASE_URLS = {
        "http://www.vendor.example/dictionaries/"
    };
}
