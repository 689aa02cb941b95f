// Stand-in for Splunk's com.splunk.mint.Mint, which no registry serves.
// logException() sends nothing: it only records the exception.
package com.splunk.mint;

import java.util.ArrayList;
import java.util.List;

public class Mint {

    /** The exceptions handed to logException(), in order. */
    public static final List<Exception> loggedExceptions = new ArrayList<>();

    public static void logException(Exception exception) {
        loggedExceptions.add(exception);
    }
}
