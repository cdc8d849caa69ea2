/*
 * Plain mutable holder pairing a text string with an integer code.
 */
package com.brilaro.PhotoMemes.engine;

public class DataHolder
{
    public String	text;
    public int	code;
}
