package app.chat;

/**
 * An exception that is thrown when an invalid Dns name, class, or time to live
 * is received.
 */
public final class InvalidDnsException extends IllegalArgumentException
{

    /**
     * Creates an InvalidDNSException with the given invalid class value.
     */
    public InvalidDnsException(int xclass)
    {
        // Reports a DNS class value that is out of range.
        super("Invalid DNS class: " + xclass);
    }

    /**
     * Creates an InvalidDNSException with the given invalid time to live value.
     */
    public InvalidDnsException(long value)
    {
        // Reports a time to live that is out of range.
        super("Invalid DNS TTL: " + value);
    }

    /**
     * Creates an InvalidDNSException when a name isn't absolute.
     */
    public InvalidDnsException(DomainName name)
    {
        // Reports a name that is not absolute, quoting the name's own string form.
        super("'" + name+ "' is not an absolute name");
    }

}
