/*
 * Parameter base that carries a BaseConnection reference, null until set; subclasses implement
 * createConnection.
 */
package com.ralridex.tbd.lib.common;

public abstract class BaseConnectionParams {

    protected BaseConnection connection;

    public BaseConnection getConnection() {
        return connection;
    }

    public void setConnection(BaseConnection connection)
    {
        this.connection = connection;
    }

    public abstract void createConnection();
}
