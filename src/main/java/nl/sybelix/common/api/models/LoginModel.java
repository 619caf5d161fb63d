/*
 * Carries the outcome of a login or account request. Status holds a STATUS_ code: 1 is success, 2
 * a possible duplicate, 3 to 10 specific failures, and 99 a general error. Identity fields and
 * separate boolean flags sit alongside it.
 */
package nl.sybelix.common.api.models;

public class LoginModel {
    public static final int STATUS_READONLY = 3;
    public static final int STATUS_FACEBOOK_ERROR = 4;
    public static final int STATUS_INVALID_NAME = 5;
    public static final int STATUS_INVALID_EMAIL = 6;
    public static final int STATUS_INVALID_PASSWORD = 7;
    public static final int STATUS_INVALID_USERNAME = 8;
    public static final int STATUS_INVALID_CREDENTIALS = 9;
    public static final int STATUS_SHORT_PASSWORD = 10;
    public static final int STATUS_ERROR = 99;
	public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_POSSIBLE_DUPLICATE = 2;
	/**
	 * The boolean flags below are independent fields; nothing here derives them from Status.
	 */
	public int Status;
	public String ErrorMessage;
	public AccountStatusModel AccountStatus;
	public String UserName;
	public String UserGuid;
	public String Naam;
    public String DefaultTheme;
	public boolean IsNewUser;
	public boolean IsPossibleDuplicate;
	public boolean IsOk;
	public boolean IsLoggedIn;
}
