/*
 * Prints a fixed version string to standard output when run.
 */
package air.com.superplanet.luna;

public class GetVersionCode {
	public static void main(String[] args) 
	{
		System.out.println("1.8.0");
	}
}
