/*
 * Groups a login, a password and a token; the constructor stores all three as given, without
 * checks.
 */
package ru.welsavik.alcochecker.data.model.feedback;

public class Credentials {
    public String login;
    public String password;
    public String token;

    public Credentials(String login, String password, String token) {
        this.login = login;
        this.password = password;
        this.token = token;
    }
}
