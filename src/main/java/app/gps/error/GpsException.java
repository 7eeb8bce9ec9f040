/*
 * Checked exception that carries only a message, passed to Exception.
 */
package app.gps.error;

public class GpsException extends Exception
{
	public GpsException(String s)
	{
		super(s);
	}
}
