/*
 * Wraps another NumberFormat and sends formatting and parsing to it while holding a private lock,
 * so calls made through the same wrapper never run the wrapped formatter at the same time.
 */
package com.evbetix.yinyangapp.utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class NumberFormatTS extends NumberFormat
{
    private Object sync = new Object();
    private NumberFormat nf;
    public NumberFormatTS(NumberFormat nf)
    {
        this.nf = nf;
    }

    @Override
    public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition)
    {
        synchronized (sync)
        {
            return nf.format(v, stringBuffer, fieldPosition);
        }
    }

    @Override
    public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition)
    {
        synchronized (sync)
        {
            return nf.format(l, stringBuffer, fieldPosition);
        }
    }

    @Override
    public Number parse(String s, ParsePosition parsePosition)
    {
        synchronized (sync) {
            return nf.parse(s, parsePosition);
        }
    }
    //Thread safe parse and format, for convenience
    @Override
    public Number parse(String numstr) throws ParseException {
        synchronized (sync) {
            return nf.parse(numstr);
        }
    }
    /**
     * Sets both the wrapper's inherited setting, which its own getters read, and the wrapped
     * formatter's setting, which controls the output.
     */
    @Override
    public void setMaximumFractionDigits(int newValue) {
        super.setMaximumFractionDigits(newValue);
        synchronized (sync) {
            nf.setMaximumFractionDigits(newValue);
        }
    }
    /**
     * Formats any Number with a single locked call to the wrapped formatter's format(Object).
     */
    public String formatTS(Number n) {
        synchronized (sync) {
            return nf.format(n);
        }
    }
}
