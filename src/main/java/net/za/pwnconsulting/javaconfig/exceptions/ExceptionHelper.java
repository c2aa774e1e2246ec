package net.za.pwnconsulting.javaconfig.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions
 */
public class ExceptionHelper {

    private ExceptionHelper() {}

    /**
     * The full stack trace of the throwable, its causes included, as text
     */
    public static String getFullStackTrace(Throwable pThrowable) {
        StringWriter vWriter = new StringWriter();
        pThrowable.printStackTrace(new PrintWriter(vWriter));
        return vWriter.toString();
    }
}
