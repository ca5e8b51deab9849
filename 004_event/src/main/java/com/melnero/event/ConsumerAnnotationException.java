/*
 * Unchecked exception that EventBus throws when registering a consumer whose public methods fail
 * the @EventConsumer rules. Each constructor passes its arguments straight to RuntimeException, so
 * the message names the offending method or consumer.
 */
package com.melnero.event;

@SuppressWarnings("serial")
public class ConsumerAnnotationException extends RuntimeException
{

    public ConsumerAnnotationException()
    {
        super();
    }

    public ConsumerAnnotationException(String message)
    {
        super(message);
    }

    public ConsumerAnnotationException(Throwable cause)
    {
        super(cause);
    }

    public ConsumerAnnotationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConsumerAnnotationException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
