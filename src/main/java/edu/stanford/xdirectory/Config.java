package edu.stanford.xdirectory;

/**
 * Class containing environmental configuration values.
 */
public class Config {
	/**
	 * Prefix for property keys read elsewhere, such as PKGNAME + ".log4jProp" and PKGNAME +
	 * ".DNString".
	 */
	static String PKGNAME = "edu.stanford.xdirectory";

	/** E-mail server host name. **/
	public static String mail_host;
	/** Sender e-mail address. **/
	public static String mail_from;
	/** Recipient e-mail address. **/
	public static String mail_to;
	/** Topic of e-mail notices. **/
	public static String mail_topic;
}
