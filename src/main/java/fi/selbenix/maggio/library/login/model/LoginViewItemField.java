package fi.selbenix.maggio.library.login.model;

/**
 * This class represents a field that presents input value in login settings that has a known name
 * that can be understood by implementing library and presenting a label.
 **/
public class LoginViewItemField {
    public String name;
    public String label;

    /**
     * Fixed names that the client code looks for. The basic configuration uses username and
     * password.
     */
    public final static String FIELD_USERNAME = "username";
    public final static String FIELD_PASSWORD = "password";
    public final static String FIELD_EMAIL = "email";

    @Override
    public String toString() {
        return "LoginViewItemField{" +
               "name='" + name + '\'' +
               ", label='" + label + '\'' +
               '}';
    }

}
