/*
 * Wraps another DateFormat and sends every format and parse call to it while holding one private
 * lock, so calls made through the same wrapper never use the wrapped formatter at the same time.
 * The inherited format(Date) goes through the locked three-argument format, so it is serialized as
 * well.
 */
package com.evbetix.yinyangapp.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public class DateFormatTS extends DateFormat
{
    /**
     * This is the one lock shared by all four delegating methods; because it is private, no
     * outside code can hold it.
     */
    private Object sync = new Object();
    private DateFormat df;
    public DateFormatTS(DateFormat df)
    {
        this.df = df;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer stringBuffer, FieldPosition fieldPosition)
    {
        synchronized (sync)
        {
            return df.format(date, stringBuffer, fieldPosition);
        }
    }

    @Override
    public Date parse(String s, ParsePosition parsePosition)
    {
        synchronized (sync)
        {
            return df.parse(s, parsePosition);
        }
    }
    //Thread safe parse and format, for convenience
    @Override
    public Date parse(String s) throws ParseException
    {
        synchronized (sync)
        {
            return df.parse(s);
        }
    }
    /**
     * Takes the lock once and calls the wrapped formatter's format(Date) directly, giving the same
     * text as the inherited format(Date).
     */
    public String formatTS(Date d)
    {
        synchronized (sync)
        {
            return df.format(d);
        }
    }
}
