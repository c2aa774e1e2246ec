/*
 * Entry point that only prints a fixed banner line to standard output.
 */
package net.za.pwnconsulting.javaconfig;

/***
 * Placeholder class for javaConfig
 */
public class JavaConfigMain
{
    /**
     * Command-line arguments are ignored.
     */
    public static void main(String[] pArgs)
    {
        System.out.println("JavaConfig v1.1.160. Copyright (c) 2003, 2009 Example Labs.");
    }
}
