package fi.selbenix.maggio.library.login.model;

/**
 * This class represents a button in login settings that defines what action and how it should be
 * presented to the user.
 */
public class LoginViewItemButton {
    public String action;
    public String name;
    public String label;

    /**
     * Accepts fewer values than LoginViewItem.getType: only register, forgot_password and sign_in,
     * and everything else is INVALID. A null action throws.
     */
    public LoginViewItem.Type getType() {
        if (action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if (action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if (action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        } else {
            return LoginViewItem.Type.INVALID;
        }
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
               "action='" + action + '\'' +
               ", name='" + name + '\'' +
               ", label='" + label + '\'' +
               '}';
    }

}
