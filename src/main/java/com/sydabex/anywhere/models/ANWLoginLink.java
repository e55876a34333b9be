/*
 * A mutable record of one stored login, the server it belongs to and its row id; the empty
 * constructor leaves the id 0 and both strings null until the setters fill them, and no setter
 * checks its value.
 */
package com.sydabex.anywhere.models;

/**
 * A row of the LoginLink table: a login and the server it belongs to.
 */
public class ANWLoginLink {

    private int _id;
    private String _login;
    private String _server;

    public ANWLoginLink() {
    }

    public ANWLoginLink(int id, String login, String server) {
        _id = id;
        _login = login;
        _server = server;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int id) {
        _id = id;
    }

    public String get_login() {
        return _login;
    }

    public void set_login(String login) {
        _login = login;
    }

    public String get_server() {
        return _server;
    }

    public void set_server(String server) {
        _server = server;
    }
}
