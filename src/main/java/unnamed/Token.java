/*
 * Wraps a text value, with equality and hash code taken from that text. Null text is allowed and
 * equals only another null text. The getClass comparison means an instance of a subclass never
 * equals a plain Token.
 */
package unnamed;

public class Token
{
    private String text;

    public Token(String t)
    {
        text = t;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Token token = (Token) o;

        if (text != null)
        {
            return text.equals(token.text);
        }

        return token.text == null;
    }

    @Override
    public int hashCode()
    {
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return text;
    }

    public static String getText(Token token) {
        return token.text;
    }
}
